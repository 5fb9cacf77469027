/*
 * The ordered list of phases a run can pass through, used to tag phase events and diagnostics.
 */
package guru.interlis.diagnostics;

/** Enumerates the diagnostic phases. */
public enum Phase {
    SOURCE_RESOLUTION,
    LEXING,
    PARSING,
    DECLARATION_INDEXING,
    BINDING,
    TYPE_CHECKING,
    SEMANTIC_CHECKING,
    PROJECTION,
    TRANSFER,
    VALIDATION,
    DB_MAPPING,
    DB_EXECUTION,
    INFRASTRUCTURE,
}
