/*
 * Broad token categories, with EOF for the end of input and OTHER for tokens that fit no other
 * category.
 */
package guru.interlis.syntax;

public enum TokenKind {
  KEYWORD,
  IDENTIFIER,
  NUMBER,
  STRING,
  PUNCTUATION,
  EOF,
  OTHER
}
