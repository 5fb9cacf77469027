package guru.interlis.projection;

/** Completeness of one node after validation and counterpart resolution. */
public enum DiagramNodeStatus {
  /** Every requested symbol and counterpart resolved unambiguously. */
  RESOLVED,
  /** Useful source or analysis data exists but a target is missing or ambiguous. */
  PARTIAL,
  /** No valid source symbol can provide reliable content. */
  UNRESOLVED
}
