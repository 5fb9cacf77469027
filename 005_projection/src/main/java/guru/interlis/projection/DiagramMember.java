/*
 * Describes one row of a node compartment: a parameter, attribute, role, constraint or enumeration
 * value, with its label, optional type label and cardinality text, the symbol that declares it, the
 * node owner it is shown for, whether it is inherited or overrides a base member, and an anchor.
 */
package guru.interlis.projection;

import guru.interlis.model.SymbolId;

import java.util.Objects;
import java.util.Optional;

/** One member row of a diagram node. */
public record DiagramMember(
    String id,
    MemberKind kind,
    String label,
    Optional<String> typeLabel,
    Optional<String> cardinality,
    SymbolId declaredSymbol,
    SymbolId effectiveOwner,
    boolean inherited,
    boolean overridden,
    Optional<SourceAnchor> anchor) {

  public DiagramMember {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(kind, "kind");
    Objects.requireNonNull(label, "label");
    typeLabel = Objects.requireNonNull(typeLabel, "typeLabel");
    cardinality = Objects.requireNonNull(cardinality, "cardinality");
    Objects.requireNonNull(declaredSymbol, "declaredSymbol");
    Objects.requireNonNull(effectiveOwner, "effectiveOwner");
    anchor = Objects.requireNonNull(anchor, "anchor");
  }

  /** What a member row shows. */
  public enum MemberKind {
    PARAMETER,
    ATTRIBUTE,
    ROLE,
    CONSTRAINT,
    ENUM_VALUE
  }
}
