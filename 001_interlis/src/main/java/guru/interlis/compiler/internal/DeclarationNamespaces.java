/*
 * A holder class that cannot be instantiated and defines the fixed group of symbol kinds that
 * count as type declarations.
 */
package guru.interlis.compiler.internal;

import guru.interlis.model.SymbolKind;

import java.util.Set;

public final class DeclarationNamespaces {
  private DeclarationNamespaces() {}

  /**
   * This is an immutable set meant for membership tests, and its iteration order is unspecified.
   */
  public static final Set<SymbolKind> TYPE_KINDS =
      Set.of(
          SymbolKind.TOPIC,
          SymbolKind.CLASS,
          SymbolKind.STRUCTURE,
          SymbolKind.ASSOCIATION,
          SymbolKind.VIEW,
          SymbolKind.GRAPHIC,
          SymbolKind.DOMAIN,
          SymbolKind.UNIT,
          SymbolKind.FUNCTION,
          SymbolKind.LINE_FORM,
          SymbolKind.METADATA_BASKET);
}
