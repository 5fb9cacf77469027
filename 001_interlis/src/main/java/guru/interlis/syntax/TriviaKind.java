/*
 * Kinds of span that are not tokens: documentation comments, other comments and whitespace gaps.
 */
package guru.interlis.syntax;

public enum TriviaKind {
  DOCUMENTATION_COMMENT,
  COMMENT,
  WHITESPACE_GAP
}
