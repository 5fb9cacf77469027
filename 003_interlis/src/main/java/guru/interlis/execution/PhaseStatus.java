/*
 * The three ways a single phase can end.
 */
package guru.interlis.execution;

/** Outcome of a single phase. */
public enum PhaseStatus {
    SUCCEEDED,
    FAILED,
    CANCELLED,
}
