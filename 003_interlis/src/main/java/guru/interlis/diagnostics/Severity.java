/*
 * The severity levels that every diagnostic's severity is mapped to.
 */
package guru.interlis.diagnostics;

/** Enumerates normalized diagnostic severities. */
public enum Severity {
    ERROR,
    WARNING,
    INFO,
    HINT,
}
