/*
 * Rewrites the projection state so that each plain binary association becomes one edge. An
 * association node qualifies when its symbol has exactly two roles, each role reached the diagram
 * as exactly one ASSOCIATION_ROLE edge, the node shows nothing but its roles, and no other edge
 * starts or ends at it. The node and both role edges are then replaced by one ASSOCIATION edge,
 * placed where the first role edge was, running from the first role's target to the second's; each
 * end keeps the role decoration the role edge carried on its target end. Anything else keeps the
 * entity form, and the pass adds no notices.
 */
package guru.interlis.projection;

import guru.interlis.execution.CancellationToken;
import guru.interlis.model.AssociationSymbol;
import guru.interlis.model.SemanticGraph;

import java.util.List;
import java.util.Map;

/** Collapses binary associations of a finished projection into single edges, in place. */
final class CompactAssociationProjection {
  private CompactAssociationProjection() {}

  static void apply(
      SemanticGraph graph,
      Map<String, DiagramNode> nodes,
      List<DiagramEdge> edges,
      CancellationToken token) {
    for (DiagramNode node : List.copyOf(nodes.values())) {
      token.throwIfCancellationRequested();
      if (node.kind() != DiagramNodeKind.ASSOCIATION || node.symbol().isEmpty()) continue;
      if (!(graph.symbol(node.symbol().orElseThrow().symbol()).orElse(null)
              instanceof AssociationSymbol association)
          || association.roles().size() != 2
          || !node.compartments().stream()
              .allMatch(c -> c.kind() == DiagramCompartment.CompartmentKind.ROLES)) continue;
      // Slot i holds the single role edge of the i-th declared role; a second edge for the same
      // role (a role with several targets) or any other edge touching the node disqualifies it.
      DiagramEdge[] roles = new DiagramEdge[2];
      boolean eligible = true;
      for (DiagramEdge edge : edges) {
        boolean from = edge.source().elementId().equals(node.id());
        if (!from && !edge.target().elementId().equals(node.id())) continue;
        int role = from && edge.kind() == DiagramEdge.EdgeKind.ASSOCIATION_ROLE
            ? edge.origin().map(origin -> association.roles().indexOf(origin.symbol())).orElse(-1)
            : -1;
        if (role < 0 || roles[role] != null) {
          eligible = false;
          break;
        }
        roles[role] = edge;
      }
      if (!eligible || roles[0] == null || roles[1] == null) continue;
      int position = Math.min(edges.indexOf(roles[0]), edges.indexOf(roles[1]));
      edges.remove(roles[0]);
      edges.remove(roles[1]);
      edges.add(position, new DiagramEdge("edge-compact-" + node.id(),
          DiagramEdge.EdgeKind.ASSOCIATION, roles[0].target(), roles[1].target(), node.symbol(),
          roles[0].targetEnd(), roles[1].targetEnd(), node.label(), node.anchor()));
      nodes.remove(node.id());
    }
  }
}
