/*
 * Represents an enumeration argument type as a leaf node that carries only the treeValues flag.
 * The id and range must be non-null, and the node has no children.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record EnumArgumentTypeSyntax(SyntaxNodeId id, SourceRange range, boolean treeValues)
    implements TypeSyntax {
  public EnumArgumentTypeSyntax {
    Objects.requireNonNull(id);
    Objects.requireNonNull(range);
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.TYPE_ENUM_ARGUMENT;
  }

  @Override
  public List<SyntaxNode> children() {
    return List.of();
  }
}
