/*
 * Locates a symbol's definition by its whole declaration range, the narrower name range and its
 * origin; every component must be non-null.
 */
package guru.interlis.compiler.query;

import guru.interlis.model.Origin;
import guru.interlis.model.SymbolRef;
import guru.interlis.source.SourceRange;

import java.util.Objects;

public record DefinitionTarget(
    SymbolRef symbol, SourceRange declarationRange, SourceRange nameRange, Origin origin) {
  public DefinitionTarget {
    Objects.requireNonNull(symbol, "symbol");
    Objects.requireNonNull(declarationRange, "declarationRange");
    Objects.requireNonNull(nameRange, "nameRange");
    Objects.requireNonNull(origin, "origin");
  }
}
