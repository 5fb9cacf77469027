/*
 * Lists the kinds of source fragment that can be parsed on their own.
 */
package guru.interlis.syntax;

/** Kind of source fragment. */
public enum FragmentKind {
  EXPRESSION,
  OBJECT_PATH,
  ATTRIBUTE_DECLARATION
}
