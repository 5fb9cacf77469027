/*
 * Lists the fixed reasons a projection notice can report as its code.
 */
package guru.interlis.projection;

/** Stable machine-readable reason for a projection notice. */
public enum ProjectionNoticeCode {
  UNSUPPORTED_PRESENTATION,
  UNRESOLVED_TARGET,
  PROJECTION_LIMIT_REACHED,
  STALE_SELECTION,
  MISSING_MEMBER
}
