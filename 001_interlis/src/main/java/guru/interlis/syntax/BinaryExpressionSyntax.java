/*
 * Expression node that applies one binary operator to two required operands; the operator itself
 * is data and not a child node.
 */
package guru.interlis.syntax;

import guru.interlis.model.BinaryOperator;
import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record BinaryExpressionSyntax(
        SyntaxNodeId id, SourceRange range, BinaryOperator operator,
        ExpressionSyntax left, ExpressionSyntax right) implements ExpressionSyntax {
    public BinaryExpressionSyntax { Objects.requireNonNull(id, "id"); Objects.requireNonNull(range, "range");
        Objects.requireNonNull(operator, "operator");
        Objects.requireNonNull(left, "left"); Objects.requireNonNull(right, "right"); }
    @Override public SyntaxKind kind() { return SyntaxKind.EXPRESSION_BINARY; }
    /**
     * Left is always index 0 and right index 1, so walkers can tell the operands apart by
     * position.
     */
    @Override public List<SyntaxNode> children() { return List.of(left, right); }
}
