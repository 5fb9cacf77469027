/*
 * Describes a frame that holds nodes: a model or a topic, with an optional parent frame, its label
 * and qualified name, and the symbol and anchor it was drawn from when there is one.
 */
package guru.interlis.projection;

import guru.interlis.model.SymbolRef;

import java.util.Objects;
import java.util.Optional;

/** A model or topic frame of a diagram document. */
public record DiagramContainer(
    String id,
    ContainerKind kind,
    Optional<String> parentId,
    String label,
    String qualifiedName,
    Optional<SymbolRef> symbol,
    Optional<SourceAnchor> anchor) {

  public DiagramContainer {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(kind, "kind");
    parentId = Objects.requireNonNull(parentId, "parentId");
    Objects.requireNonNull(label, "label");
    Objects.requireNonNull(qualifiedName, "qualifiedName");
    symbol = Objects.requireNonNull(symbol, "symbol");
    anchor = Objects.requireNonNull(anchor, "anchor");
  }

  /** What a container frames. */
  public enum ContainerKind {
    MODEL,
    TOPIC
  }
}
