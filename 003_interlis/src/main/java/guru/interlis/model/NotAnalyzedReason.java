/*
 * Lists why an executable construct carries no analysis metadata, from not requested to budget or
 * selection limits.
 */
package guru.interlis.model;

/** Reason why an executable construct did not receive analysis metadata. */
public enum NotAnalyzedReason {
    NOT_REQUESTED, PENDING, CANCELLED, BUDGET_EXCEEDED, MISSING_IMPLEMENTATION, OUTSIDE_SELECTION
}
