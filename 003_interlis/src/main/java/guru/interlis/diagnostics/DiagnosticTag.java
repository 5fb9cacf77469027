/*
 * UI tags that can be attached to a diagnostic regardless of its severity.
 */
package guru.interlis.diagnostics;

/** UI tags that are orthogonal to severity. */
public enum DiagnosticTag {
    RECOVERY_ARTIFACT,
    DEPRECATED,
    UNNECESSARY,
}
