/*
 * Two rules for choosing among syntax nodes that cover one offset: smallest or largest.
 */
package guru.interlis.syntax;

/** Rule used when several syntax nodes cover an offset. */
public enum NodeSelection {
  SMALLEST,
  LARGEST
}
