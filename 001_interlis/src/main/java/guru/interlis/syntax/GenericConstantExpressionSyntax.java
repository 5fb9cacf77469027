/*
 * Represents a generic constant in an expression by its name string only. It is a leaf node with
 * no children, and the id, range and name must be non-null.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record GenericConstantExpressionSyntax(SyntaxNodeId id, SourceRange range, String name)
    implements ExpressionSyntax {
  public GenericConstantExpressionSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(name, "name");
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.EXPRESSION_GENERIC_CONSTANT;
  }

  @Override
  public List<SyntaxNode> children() {
    return List.of();
  }
}
