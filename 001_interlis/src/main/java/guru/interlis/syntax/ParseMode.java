/*
 * Two parsing modes a parse request can select: STRICT or EDITOR.
 */
package guru.interlis.syntax;

/** INTERLIS source parsing mode. */
public enum ParseMode {
  STRICT,
  EDITOR
}
