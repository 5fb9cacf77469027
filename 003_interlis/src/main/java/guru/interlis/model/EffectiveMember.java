/*
 * Describes one member as seen from a class or structure: the symbol that declares it, the owner
 * that exposes it, the inheritance path between them, its position and whether it is overridden.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;

/** Effective member exposed by a class/structure after inheritance and overriding. */
public record EffectiveMember(
    SymbolId declaredSymbol,
    SymbolId effectiveOwner,
    List<SymbolId> inheritancePath,
    int position,
    EffectiveMemberOrigin origin,
    boolean overridden) {

  public EffectiveMember {
    Objects.requireNonNull(declaredSymbol, "declaredSymbol");
    Objects.requireNonNull(effectiveOwner, "effectiveOwner");
    inheritancePath = List.copyOf(Objects.requireNonNull(inheritancePath, "inheritancePath"));
    // Only negative positions are rejected; no upper bound is checked here.
    if (position < 0) throw new IllegalArgumentException("position must be non-negative");
    Objects.requireNonNull(origin, "origin");
  }
}
