/*
 * Immutable syntax node for an {@code OID} type: an OID kind plus an optional nested value type,
 * which is its only possible child.
 */
package guru.interlis.syntax;

import guru.interlis.model.OidKind;
import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Parsed {@code OID} type expression with an optional value type. */
public record OidTypeSyntax(
    SyntaxNodeId id, SourceRange range, OidKind oidKind, Optional<TypeSyntax> valueType)
    implements TypeSyntax {
  public OidTypeSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(oidKind, "oidKind");
    Objects.requireNonNull(valueType, "valueType");
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.TYPE_OID;
  }

  @Override
  public List<SyntaxNode> children() {
    // Casts the optional value type to SyntaxNode, giving an empty list or a one-element list.
    return valueType.stream().map(SyntaxNode.class::cast).toList();
  }
}
