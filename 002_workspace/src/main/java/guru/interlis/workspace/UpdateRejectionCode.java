/*
 * Classifies why a mutation was rejected, so callers can branch on the code instead of parsing the
 * message text.
 */
package guru.interlis.workspace;

/** Stable update rejection classification. */
public enum UpdateRejectionCode {
    SOURCE_ALREADY_PRESENT,
    SOURCE_MISSING,
    VERSION_CONFLICT,
    INVALID_EDIT,
    SOURCE_LIMIT_EXCEEDED,
    REVISION_EXHAUSTED,
    WORKSPACE_CLOSED,
    INVALID_CONFIGURATION
}
