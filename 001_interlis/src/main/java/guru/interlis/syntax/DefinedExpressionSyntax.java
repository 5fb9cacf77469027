/*
 * Expression node wrapping exactly one required operand expression, which is its only child; the
 * wrapper adds nothing but its own id, range and kind.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record DefinedExpressionSyntax(
        SyntaxNodeId id, SourceRange range, ExpressionSyntax operand) implements ExpressionSyntax {
    public DefinedExpressionSyntax { Objects.requireNonNull(id, "id"); Objects.requireNonNull(range, "range");
        Objects.requireNonNull(operand, "operand"); }
    @Override public SyntaxKind kind() { return SyntaxKind.EXPRESSION_DEFINED; }
    @Override public List<SyntaxNode> children() { return List.of(operand); }
}
