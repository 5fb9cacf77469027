package guru.interlis.projection;

/** Whether invalid or missing source data prevents a trustworthy complete graph. */
public enum ProjectionCompleteness {
  /** Projection used checked input and all available source content was modelled. */
  COMPLETE,
  /** Useful content was produced, but at least one source detail was omitted. */
  PARTIAL,
  /** A budget or cancellation ended projection before its natural end. */
  LIMITED
}
