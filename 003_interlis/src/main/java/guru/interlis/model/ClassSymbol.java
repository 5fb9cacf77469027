/*
 * Symbol for a class, holding an optional base type and the ids of its members and constraints.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record ClassSymbol(SymbolHeader header, Optional<SymbolId> baseType,
  List<SymbolId> members, List<SymbolId> constraints) implements Symbol {
  /**
   * Lists are copied, and the header must have kind CLASS, or IllegalArgumentException is thrown.
   */
  public ClassSymbol { Objects.requireNonNull(header,"header"); baseType=Objects.requireNonNull(baseType,"baseType"); members=List.copyOf(Objects.requireNonNull(members,"members")); constraints=List.copyOf(Objects.requireNonNull(constraints,"constraints")); if(header.kind()!=SymbolKind.CLASS) throw new IllegalArgumentException("ClassSymbol needs CLASS header"); }
}
