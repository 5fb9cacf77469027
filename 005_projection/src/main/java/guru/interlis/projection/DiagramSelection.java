/*
 * Holds the requested root symbols as an unmodifiable copy, and throws when the list is null,
 * holds a null entry or is empty.
 */
package guru.interlis.projection;

import guru.interlis.model.SymbolRef;

import java.util.List;
import java.util.Objects;

/** Root symbols requested by the user. An accepted selection is copied and always non-empty. */
public record DiagramSelection(List<SymbolRef> symbols) {
  public DiagramSelection {
    symbols = List.copyOf(Objects.requireNonNull(symbols, "symbols"));
    if (symbols.isEmpty()) {
      throw new IllegalArgumentException("diagram selection must not be empty");
    }
  }
}
