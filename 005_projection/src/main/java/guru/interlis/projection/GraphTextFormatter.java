/*
 * Provides the text pieces both text renderers share: generated node names, two escaping schemes,
 * role-end labels, aggregation connectors and member lines.
 */
package guru.interlis.projection;

import guru.interlis.model.CardinalityUpper;
import guru.interlis.model.RoleAggregation;

import java.util.HashMap;
import java.util.Map;

/** Shared naming, escaping and label helpers for the PlantUML and Mermaid renderers. */
final class GraphTextFormatter {
  private GraphTextFormatter() {}

  /**
   * Names follow node order as N1, N2 and so on, so output stays stable for a given node list
   * whatever characters the ids hold. Ids missing from this map, such as container ids, make the
   * renderers drop the edge.
   */
  static Map<String, String> safeNames(DiagramDocument document) {
    Map<String, String> names = new HashMap<>();
    int index = 1;
    for (DiagramNode node : document.nodes()) names.put(node.id(), "N" + index++);
    return names;
  }

  static String escape(String value) {
    // Backslashes are doubled first; doing this later would also double the backslashes just added
    // for quotes and line breaks.
    return value.replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r");
  }

  /**
   * Mermaid labels here cannot span lines, so line breaks become spaces, while quotes and braces
   * become entity codes.
   */
  static String mermaidEscape(String value) {
    return value.replace("\"", "#quot;")
        .replace("\n", " ")
        .replace("\r", " ")
        .replace("{", "#123;")
        .replace("}", "#125;");
  }

  static String endLabel(DiagramEdgeEnd end) {
    // Equal bounds collapse to one value, so 1..1 prints as 1, while 0 with an unbounded upper
    // prints as 0..*. The equality test compares the two bounds as text.
    String cardinality =
        end.cardinality()
            .map(
                value -> {
                  String upper =
                      value.upper() instanceof CardinalityUpper.Finite finite
                          ? finite.value().toString()
                          : "*";
                  return value.lower().toString().equals(upper)
                      ? upper
                      : value.lower() + ".." + upper;
                })
            .orElse("");
    // With neither a role nor a cardinality the result is empty; with only one of them, strip
    // removes the spare space.
    return (end.roleName().orElse("") + " " + cardinality).strip();
  }

  /**
   * For example, a composition source end and a plain target end give *--, and an aggregation
   * target end gives --o.
   */
  static String connector(DiagramEdge edge) {
    String sourceEnd = marker(edge.sourceEnd().aggregation());
    String targetEnd = marker(edge.targetEnd().aggregation());
    return sourceEnd + "--" + targetEnd;
  }

  private static String marker(RoleAggregation value) {
    return switch (value) {
      case NONE -> "";
      case AGGREGATION -> "o";
      case COMPOSITION -> "*";
    };
  }

  static String memberLine(DiagramMember member, boolean plantUml) {
    String type = member.typeLabel().orElse("");
    String cardinality = member.cardinality().map(c -> " " + c).orElse("");
    String suffix = type.isEmpty() ? "" : (plantUml ? " : " : " : ") + type;
    // For example, a line may read name : Text 0..1 {inherited}: the type part appears only when a
    // type label exists, and the marker only for inherited members.
    return member.label() + suffix + cardinality + (member.inherited() ? " {inherited}" : "");
  }
}
