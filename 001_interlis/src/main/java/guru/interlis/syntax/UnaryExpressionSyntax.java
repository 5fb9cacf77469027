/*
 * Expression node that applies a unary operator to one operand. The operand is its only child,
 * while the operator is a field and not a node.
 */
package guru.interlis.syntax;

import guru.interlis.model.UnaryOperator;
import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record UnaryExpressionSyntax(SyntaxNodeId id, SourceRange range, UnaryOperator operator,
    ExpressionSyntax operand) implements ExpressionSyntax {
  public UnaryExpressionSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(operator, "operator");
    Objects.requireNonNull(operand, "operand");
  }

  @Override public SyntaxKind kind() { return SyntaxKind.EXPRESSION_UNARY; }
  @Override public List<SyntaxNode> children() { return List.of(operand); }
}
