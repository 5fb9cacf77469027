package guru.interlis.projection;

/** Source material used for a projection. */
public enum InputKind {
  /** Parser and checker accepted the model. */
  CHECKED_SCHEMA,
  /** Error-tolerant structural fallback. Use only results whose values are sourced. */
  ANALYSIS
}
