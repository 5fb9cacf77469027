/*
 * Records a symbol whose construct has no dedicated model type, keeping a feature id and a
 * construct label.
 */
package guru.interlis.model;

import java.util.Objects;

public record UnsupportedSymbol(SymbolHeader header, String featureId, String construct) implements Symbol {
  public UnsupportedSymbol {Objects.requireNonNull(header,"header"); Objects.requireNonNull(featureId,"featureId");
    // The header must have kind UNSUPPORTED so this record is never mistaken for a regular symbol
    // kind.
    Objects.requireNonNull(construct,"construct");if(header.kind()!=SymbolKind.UNSUPPORTED)
      throw new IllegalArgumentException("UnsupportedSymbol needs UNSUPPORTED header");}
}
