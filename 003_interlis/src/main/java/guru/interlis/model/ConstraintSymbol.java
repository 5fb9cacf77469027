/*
 * Symbol for a constraint, holding its definition and an optional target symbol.
 */
package guru.interlis.model;

import java.util.Objects;
import java.util.Optional;

public record ConstraintSymbol(SymbolHeader header, ConstraintDefinition definition,
  Optional<SymbolId> target) implements Symbol {
  /**
   * The header must have kind CONSTRAINT, or IllegalArgumentException is thrown.
   */
  public ConstraintSymbol { Objects.requireNonNull(header,"header"); Objects.requireNonNull(definition,"definition"); target=Objects.requireNonNull(target,"target"); if(header.kind()!=SymbolKind.CONSTRAINT) throw new IllegalArgumentException("ConstraintSymbol needs CONSTRAINT header"); }
}
