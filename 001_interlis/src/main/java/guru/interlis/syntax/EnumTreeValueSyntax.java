/*
 * Represents an enumeration tree value type that points at a target by name. All three components
 * are required, and the target name is the only child node.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record EnumTreeValueSyntax(SyntaxNodeId id, SourceRange range, NameSyntax target)
    implements TypeSyntax {
  public EnumTreeValueSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(target, "target");
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.TYPE_ENUM_TREE;
  }

  @Override
  public List<SyntaxNode> children() {
    return List.of(target);
  }
}
