/*
 * Leaf expression node that carries only an id and a range, reports EXPRESSION_UNDEFINED and has
 * no children.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record UndefinedExpressionSyntax(SyntaxNodeId id, SourceRange range)
    implements ExpressionSyntax {
  public UndefinedExpressionSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
  }

  @Override public SyntaxKind kind() { return SyntaxKind.EXPRESSION_UNDEFINED; }
  @Override public List<SyntaxNode> children() { return List.of(); }
}
