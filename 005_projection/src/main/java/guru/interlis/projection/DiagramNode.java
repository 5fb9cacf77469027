/*
 * Describes one box of a diagram: its kind, the container it sits in, its label and qualified
 * name, how completely it resolved, the symbol it was drawn from, its member compartments, an
 * optional anchor and the declaration modifiers. Lists and sets are copied.
 */
package guru.interlis.projection;

import guru.interlis.model.Modifier;
import guru.interlis.model.SymbolRef;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** A node of a diagram document. */
public record DiagramNode(
    String id,
    DiagramNodeKind kind,
    String containerId,
    String label,
    String qualifiedName,
    DiagramNodeStatus status,
    Optional<SymbolRef> symbol,
    List<DiagramCompartment> compartments,
    Optional<SourceAnchor> anchor,
    Set<Modifier> modifiers) {

  public DiagramNode {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(kind, "kind");
    Objects.requireNonNull(containerId, "containerId");
    Objects.requireNonNull(label, "label");
    Objects.requireNonNull(qualifiedName, "qualifiedName");
    Objects.requireNonNull(status, "status");
    symbol = Objects.requireNonNull(symbol, "symbol");
    compartments = List.copyOf(Objects.requireNonNull(compartments, "compartments"));
    anchor = Objects.requireNonNull(anchor, "anchor");
    modifiers = Set.copyOf(Objects.requireNonNull(modifiers, "modifiers"));
  }
}
