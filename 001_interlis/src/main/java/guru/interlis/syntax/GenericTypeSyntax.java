/*
 * Represents a generic type as a name string. It holds no nested nodes, so children() is empty,
 * and all three components must be non-null.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record GenericTypeSyntax(SyntaxNodeId id, SourceRange range, String name)
    implements TypeSyntax {
  public GenericTypeSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(name, "name");
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.TYPE_GENERIC;
  }

  @Override
  public List<SyntaxNode> children() {
    return List.of();
  }
}
