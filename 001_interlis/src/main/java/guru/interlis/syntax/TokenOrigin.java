/*
 * Marks whether a token was read from the source or inserted.
 */
package guru.interlis.syntax;

public enum TokenOrigin {
  SOURCE,
  INSERTED
}
