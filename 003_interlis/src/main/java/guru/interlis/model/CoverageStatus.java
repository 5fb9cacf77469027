/*
 * Enumerates the states an analysis layer's coverage can end in, from complete to budget exceeded.
 */
package guru.interlis.model;

/** Completeness of an analysis layer's coverage. */
public enum CoverageStatus {
  COMPLETE,
  BLOCKED_BY_ERROR,
  NOT_IMPLEMENTED,
  NOT_REQUESTED,
  CANCELLED,
  BUDGET_EXCEEDED
}
