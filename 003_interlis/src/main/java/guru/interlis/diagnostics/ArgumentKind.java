/*
 * Lists the value kinds a diagnostic argument can be checked against.
 */
package guru.interlis.diagnostics;

/** Structured value type of a diagnostic argument. */
public enum ArgumentKind {
  TEXT,
  IDENTIFIER,
  TOKEN,
  INTEGER,
  DECIMAL,
  TYPE_NAME,
  IDENTIFIER_LIST
}
