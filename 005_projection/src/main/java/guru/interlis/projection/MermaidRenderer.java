/*
 * Turns a diagram document into Mermaid classDiagram text. Every node becomes a class block
 * listing its members. Then every edge whose two ends are both nodes becomes one relation line.
 * Names come from GraphTextFormatter.safeNames and all text goes through mermaidEscape, so the
 * output depends only on the document's contents and order.
 */
package guru.interlis.projection;

import java.util.Map;
import java.util.Objects;

/** Deterministic Mermaid class graph. */
public final class MermaidRenderer {

  public String render(DiagramDocument document) {
    Objects.requireNonNull(document, "document");
    Map<String, String> names = GraphTextFormatter.safeNames(document);
    StringBuilder out = new StringBuilder("classDiagram\n");
    for (DiagramNode node : document.nodes()) {
      String name = names.get(node.id());
      // The label goes in a quoted bracket, so the class name stays a plain generated identifier
      // while the shown text may hold any characters.
      out.append("  class ").append(name).append("[\"")
          .append(GraphTextFormatter.mermaidEscape(node.label())).append("\"] {\n");
      for (DiagramCompartment compartment : node.compartments())
        for (DiagramMember member : compartment.members())
          out.append("    ")
              .append(GraphTextFormatter.mermaidEscape(GraphTextFormatter.memberLine(member, false)))
              .append('\n');
      out.append("  }\n");
    }
    for (DiagramEdge edge : document.edges()) {
      String source = names.get(edge.source().elementId());
      String target = names.get(edge.target().elementId());
      // Edges that end on containers or on unknown elements have no generated name and are skipped
      // without a notice.
      if (source == null || target == null) continue;
      // Inheritance points from source to target. Associations put an end label on each side of
      // the connector and always append the edge label after a colon, even when it is blank. Other
      // edges get a plain arrow, with a label only when it is not blank.
      if (edge.kind() == DiagramEdge.EdgeKind.INHERITANCE)
        out.append("  ").append(source).append(" --|> ").append(target).append('\n');
      else if (edge.kind() == DiagramEdge.EdgeKind.ASSOCIATION)
        out.append("  ").append(source).append(" \"")
            .append(GraphTextFormatter.mermaidEscape(GraphTextFormatter.endLabel(edge.sourceEnd())))
            .append("\" ").append(GraphTextFormatter.connector(edge)).append(" \"")
            .append(GraphTextFormatter.mermaidEscape(GraphTextFormatter.endLabel(edge.targetEnd())))
            .append("\" ").append(target).append(" : ")
            .append(GraphTextFormatter.mermaidEscape(edge.label())).append('\n');
      else {
        out.append("  ").append(source).append(" --> ").append(target);
        if (!edge.label().isBlank())
          out.append(" : ").append(GraphTextFormatter.mermaidEscape(edge.label()));
        out.append('\n');
      }
    }
    return out.toString();
  }
}
