/*
 * Represents a formatted type: an optional base name, two flags, a list of parts, and optional
 * minimum and maximum values kept as unparsed strings. Each part may reference an attribute with a
 * width and a format name, and carries literal text. children() collects the base and the names
 * inside the parts; widths, literals and bounds are not nodes.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Formatted base type. */
public record FormattedTypeSyntax(
    SyntaxNodeId id,
    SourceRange range,
    Optional<NameSyntax> base,
    boolean basedOnStructure,
    boolean inheritance,
    List<FormattedTypeSyntax.Part> parts,
    Optional<String> minimum,
    Optional<String> maximum)
    implements TypeSyntax {
  public FormattedTypeSyntax {
    Objects.requireNonNull(id);
    Objects.requireNonNull(range);
    Objects.requireNonNull(base);
    // List.copyOf throws on a null list or a null part, so no separate null check is needed.
    parts = List.copyOf(parts);
    Objects.requireNonNull(minimum);
    Objects.requireNonNull(maximum);
  }

  public record Part(
      Optional<NameSyntax> attribute,
      Optional<BigInteger> width,
      Optional<NameSyntax> format,
      String literal,
      SourceRange range) {
    public Part {
      Objects.requireNonNull(attribute);
      Objects.requireNonNull(width);
      Objects.requireNonNull(format);
      Objects.requireNonNull(literal);
      Objects.requireNonNull(range);
    }
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.TYPE_FORMATTED;
  }

  @Override
  public List<SyntaxNode> children() {
    List<SyntaxNode> result = new ArrayList<>();
    base.ifPresent(result::add);
    for (var part : parts) {
      part.attribute().ifPresent(result::add);
      part.format().ifPresent(result::add);
    }
    return List.copyOf(result);
  }
}
