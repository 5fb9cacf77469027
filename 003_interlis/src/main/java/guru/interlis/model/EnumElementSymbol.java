/*
 * Symbol for a single enumeration element, identified by its name path and ordinal.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;

/** Concrete enumeration element addressable by functions and drawing rules. */
public record EnumElementSymbol(SymbolHeader header, List<String> path, int ordinal)
    implements Symbol {

  public EnumElementSymbol {
    Objects.requireNonNull(header, "header");
    path = List.copyOf(Objects.requireNonNull(path, "path"));
    // An empty path or a negative ordinal throws (for example, ordinal -1), and the header must be
    // of kind ENUM_ELEMENT.
    if (path.isEmpty() || ordinal < 0)
      throw new IllegalArgumentException("enum element needs path and non-negative ordinal");
    if (header.kind() != SymbolKind.ENUM_ELEMENT)
      throw new IllegalArgumentException("EnumElementSymbol needs ENUM_ELEMENT header");
  }
}
