/*
 * Expression node holding a constant as its raw name string, with an optional unit name node.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record ConstantExpressionSyntax(
        SyntaxNodeId id, SourceRange range, String constantName,
        Optional<NameSyntax> unit) implements ExpressionSyntax {
    public ConstantExpressionSyntax { Objects.requireNonNull(id, "id"); Objects.requireNonNull(range, "range");
        Objects.requireNonNull(constantName, "constantName"); unit = Objects.requireNonNull(unit, "unit"); }
    @Override public SyntaxKind kind() { return SyntaxKind.EXPRESSION_CONSTANT; }
    /**
     * The explicit List<SyntaxNode> type witness lets List.of(unit) widen to the node type; with
     * no unit the result is an empty list.
     */
    @Override public List<SyntaxNode> children() { return unit.<List<SyntaxNode>>map(List::of).orElseGet(List::of); }
}
