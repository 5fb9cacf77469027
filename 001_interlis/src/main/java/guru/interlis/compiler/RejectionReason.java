/*
 * Reasons a compilation is rejected; RejectionSummary orders its reasons by this declaration
 * order.
 */
package guru.interlis.compiler;

public enum RejectionReason {
  SOURCE_ERRORS,
  WARNINGS_REJECTED,
  MISSING_INPUT,
  AMBIGUOUS_INPUT,
  ENVIRONMENT_FAILURE,
  INCOMPLETE_SUPPORT
}
