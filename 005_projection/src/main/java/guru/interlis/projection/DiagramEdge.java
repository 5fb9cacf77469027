/*
 * Describes one relation line between two diagram elements: its kind, both endpoints, the symbol
 * it was drawn from, the decoration of each end, a label that may be blank but never null, and an
 * optional source anchor.
 */
package guru.interlis.projection;

import guru.interlis.model.SymbolRef;

import java.util.Objects;
import java.util.Optional;

/** A directed edge of a diagram document. */
public record DiagramEdge(
    String id,
    EdgeKind kind,
    DiagramEndpoint source,
    DiagramEndpoint target,
    Optional<SymbolRef> origin,
    DiagramEdgeEnd sourceEnd,
    DiagramEdgeEnd targetEnd,
    String label,
    Optional<SourceAnchor> anchor) {

  public DiagramEdge {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(kind, "kind");
    Objects.requireNonNull(source, "source");
    Objects.requireNonNull(target, "target");
    origin = Objects.requireNonNull(origin, "origin");
    Objects.requireNonNull(sourceEnd, "sourceEnd");
    Objects.requireNonNull(targetEnd, "targetEnd");
    Objects.requireNonNull(label, "label");
    anchor = Objects.requireNonNull(anchor, "anchor");
  }

  /** What an edge stands for. */
  public enum EdgeKind {
    /** The source extends the target. */
    INHERITANCE,
    /** A binary association drawn as one edge between its two role targets. */
    ASSOCIATION,
    /** From an association node to the target of one of its roles. */
    ASSOCIATION_ROLE,
    /** A reference attribute or other symbol reference. */
    REFERENCE,
    /** A structure-valued attribute. */
    STRUCTURE_COMPOSITION,
    /** An attribute typed by a domain. */
    DOMAIN_USE,
    /** A model imports another model. */
    MODEL_IMPORT,
    /** A model translates another model. */
    TRANSLATION,
    /** A view is derived from a base. */
    VIEW_DERIVATION
  }
}
