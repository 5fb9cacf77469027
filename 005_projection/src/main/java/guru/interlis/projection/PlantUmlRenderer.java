/*
 * Builds PlantUML text between @startuml and @enduml. Each node becomes a class, declared by its
 * escaped label with a generated alias, listing its members, followed by one line per edge whose
 * two ends are both nodes. It shares the generated names and member lines with the Mermaid
 * renderer but uses PlantUML escaping.
 */
package guru.interlis.projection;

import java.util.Map;
import java.util.Objects;

/** Deterministic PlantUML class graph for {@link DiagramDocument}; no diagram file is written. */
public final class PlantUmlRenderer {

  /** Renders the document; edges whose endpoints are not nodes are skipped. */
  public String render(DiagramDocument document) {
    Objects.requireNonNull(document, "document");
    Map<String, String> names = GraphTextFormatter.safeNames(document);
    StringBuilder out = new StringBuilder("@startuml\n");
    for (DiagramNode node : document.nodes()) {
      String name = names.get(node.id());
      // Declaring the quoted label with an alias lets edge lines refer to the short name, whatever
      // characters the label contains.
      out.append("class \"").append(GraphTextFormatter.escape(node.label())).append("\" as ")
          .append(name).append(" {\n");
      for (DiagramCompartment compartment : node.compartments())
        for (DiagramMember member : compartment.members())
          out.append("  ")
              .append(GraphTextFormatter.escape(GraphTextFormatter.memberLine(member, true)))
              .append('\n');
      out.append("}\n");
    }
    for (DiagramEdge edge : document.edges()) {
      String source = names.get(edge.source().elementId());
      String target = names.get(edge.target().elementId());
      if (source == null || target == null) continue;
      // Writing target <|-- source draws the source as the subclass of the target. Association and
      // plain edges follow the same rules as the Mermaid output.
      if (edge.kind() == DiagramEdge.EdgeKind.INHERITANCE)
        out.append(target).append(" <|-- ").append(source).append('\n');
      else if (edge.kind() == DiagramEdge.EdgeKind.ASSOCIATION)
        out.append("").append(source).append(" \"")
            .append(GraphTextFormatter.escape(GraphTextFormatter.endLabel(edge.sourceEnd())))
            .append("\" ").append(GraphTextFormatter.connector(edge)).append(" \"")
            .append(GraphTextFormatter.escape(GraphTextFormatter.endLabel(edge.targetEnd())))
            .append("\" ").append(target).append(" : ")
            .append(GraphTextFormatter.escape(edge.label())).append('\n');
      else {
        out.append(source).append(" --> ").append(target);
        if (!edge.label().isBlank())
          out.append(" : ").append(GraphTextFormatter.escape(edge.label()));
        out.append('\n');
      }
    }
    // The closing tag is always appended, even for a document with no nodes or edges.
    return out.append("@enduml\n").toString();
  }
}
