package guru.interlis.compiler;

/**
 * Warning reporting policy.
 */
public enum WarningPolicy {

    /**
     * Warnings are allowed.
     */
    ALLOW_WARNINGS,

    /**
     * Warnings are rejected.
     */
    REJECT_WARNINGS
}
