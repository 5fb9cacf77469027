/*
 * Two-valued outcome of an admissibility computation: allowed or disallowed.
 */
package guru.interlis.model;

/**
 * Diskrete Entscheidung einer Zulaessigkeitsberechnung.
 */
public enum RelationDecision {
    ALLOWED,
    DISALLOWED
}
