/*
 * Type descriptor of kind FORMATTED for a textual or temporal format. It holds a format name, an
 * optional predefined temporal kind, an optional base domain and structure, an optional minimum
 * and maximum as strings, and a list of parts. Each Part may refer to an attribute with an
 * optional width and format, and carries a literal string and its own origin.
 */
package guru.interlis.model;

import java.math.BigInteger;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Formatted textual or temporal type after source FORMAT resolution. */
public record FormattedType(
    TypeId id,
    Origin origin,
    String formatName,
    Optional<TemporalKind> predefined,
    Optional<SymbolId> baseDomain,
    Optional<SymbolId> structure,
    List<FormattedType.Part> parts,
    Optional<String> minimum,
    Optional<String> maximum)
    implements TypeDescriptor {
  public record Part(
      Optional<SymbolId> attribute,
      Optional<BigInteger> width,
      Optional<SymbolId> format,
      String literal,
      Origin origin) {
    public Part {
      Objects.requireNonNull(attribute);
      Objects.requireNonNull(width);
      Objects.requireNonNull(format);
      Objects.requireNonNull(literal);
      Objects.requireNonNull(origin);
    }
  }

  public FormattedType {
    Objects.requireNonNull(id);
    Objects.requireNonNull(origin);
    Objects.requireNonNull(formatName);
    Objects.requireNonNull(predefined);
    Objects.requireNonNull(baseDomain);
    Objects.requireNonNull(structure);
    // Parts has no named null message; List.copyOf throws on a null list or on a null part.
    parts = List.copyOf(parts);
    Objects.requireNonNull(minimum);
    Objects.requireNonNull(maximum);
  }

  @Override
  public TypeKind kind() {
    return TypeKind.FORMATTED;
  }
}
