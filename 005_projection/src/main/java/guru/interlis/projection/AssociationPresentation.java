/*
 * Offers two ways to draw associations: as nodes of their own with one role edge per role target,
 * or, for binary associations, collapsed into one edge between the two role targets.
 */
package guru.interlis.projection;

/** How associations appear in a projected diagram. */
public enum AssociationPresentation {
  /** Every association is a node with ASSOCIATION_ROLE edges to its role targets. */
  ENTITY,
  /** A plain binary association becomes a single ASSOCIATION edge; others stay entities. */
  COMPACT_BINARY
}
