/*
 * Symbol for an attribute, holding its declared type, modifier flags, an optional overridden
 * symbol and its derivation expressions.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record AttributeSymbol(
  SymbolHeader header, TypeId declaredType, boolean mandatory, boolean transientAttribute, boolean continuous,
  boolean subdivision, Optional<SymbolId> overrides, List<ExpressionId> derivations) implements Symbol {
  /**
   * The derivations list is copied, and the header must have kind ATTRIBUTE, or
   * IllegalArgumentException is thrown.
   */
  public AttributeSymbol { Objects.requireNonNull(header,"header"); derivations=List.copyOf(derivations); Objects.requireNonNull(declaredType,"declaredType"); overrides=Objects.requireNonNull(overrides,"overrides"); if(header.kind()!=SymbolKind.ATTRIBUTE) throw new IllegalArgumentException("AttributeSymbol needs ATTRIBUTE header"); }
}
