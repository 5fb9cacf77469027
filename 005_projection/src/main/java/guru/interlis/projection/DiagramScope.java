package guru.interlis.projection;

/** Selection expansion strategy used by {@link DiagramOptions}. */
public enum DiagramScope {
  /** Only the requested symbols are present. */
  SELECTED,
  /** Requested symbols plus bounded source dependencies. */
  WITH_DEPENDENCIES,
  /** Requested symbols plus a bounded semantic neighbourhood. */
  NEIGHBOURHOOD
}
