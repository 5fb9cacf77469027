package guru.interlis.projection;

/** Label selection for rendered text. Canonical names remain stable and copyable. */
public enum LabelPolicy {
  /** Language-stripped INTERLIS model/member names. */
  CANONICAL,
  /** TRANSLATE FROM/TO value, otherwise the canonical name. */
  TRANSLATED
}
