/*
 * Failure categories that a ResolutionProblem can record.
 */
package guru.interlis.compiler;

public enum ResolutionReason {
  NOT_FOUND,
  AMBIGUOUS,
  OFFLINE,
  ACCESS_DENIED,
  IO_FAILURE,
  INVALID_SOURCE,
  VERSION_MISMATCH,
  STALE_SOURCE,
  BUDGET_EXCEEDED
}
