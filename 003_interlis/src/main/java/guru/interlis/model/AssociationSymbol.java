/*
 * Symbol for an association, holding its optional base and derivation, its cardinality, and the
 * ids of its roles, attributes and constraints.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record AssociationSymbol(SymbolHeader header, Optional<SymbolId> baseAssociation, Cardinality cardinality, List<SymbolId> roles,
  List<SymbolId> attributes, List<SymbolId> constraints, Optional<SymbolId> derivedFrom) implements Symbol {
  /**
   * The three lists are copied, so later changes to the caller's lists have no effect, and nulls
   * are rejected. The header must have kind ASSOCIATION, or IllegalArgumentException is thrown.
   */
  public AssociationSymbol { Objects.requireNonNull(header,"header"); Objects.requireNonNull(derivedFrom); Objects.requireNonNull(baseAssociation,"baseAssociation"); Objects.requireNonNull(cardinality,"cardinality"); roles=List.copyOf(Objects.requireNonNull(roles,"roles")); attributes=List.copyOf(Objects.requireNonNull(attributes,"attributes")); constraints=List.copyOf(Objects.requireNonNull(constraints,"constraints")); if(header.kind()!=SymbolKind.ASSOCIATION) throw new IllegalArgumentException("AssociationSymbol needs ASSOCIATION header"); }
}
