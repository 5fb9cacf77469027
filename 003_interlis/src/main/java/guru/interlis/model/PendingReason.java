/*
 * Lists why a type is still pending; PendingType requires exactly one of these values.
 */
package guru.interlis.model;

/**
 * Grund fuer einen spaeteren Neuversuch.
 */
public enum PendingReason {
    NOT_ANALYZED,
    MISSING_IMPLEMENTATION,
    CANCELLED,
    BUDGET_EXCEEDED
}
