/*
 * Symbol for a context. Each mapping links a generic domain to its alternative symbols and a
 * source range.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record ContextSymbol(SymbolHeader header, List<ContextSymbol.Mapping> mappings) implements Symbol {
  /**
   * Mappings are copied, and a header kind other than CONTEXT throws IllegalArgumentException.
   */
  public ContextSymbol { Objects.requireNonNull(header); mappings=List.copyOf(mappings); if(header.kind()!=SymbolKind.CONTEXT) throw new IllegalArgumentException("CONTEXT header required"); }
  /**
   * The alternatives list is copied; it may be empty.
   */
  public record Mapping(SymbolId genericDomain, List<SymbolId> alternatives, SourceRange range){ public Mapping { Objects.requireNonNull(genericDomain); alternatives=List.copyOf(alternatives); Objects.requireNonNull(range); } }
}
