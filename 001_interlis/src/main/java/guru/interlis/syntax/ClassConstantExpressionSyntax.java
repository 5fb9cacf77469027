/*
 * Expression node that refers to a class through a single required name node, which is also its
 * only child; id and range must be non-null too.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record ClassConstantExpressionSyntax(SyntaxNodeId id, SourceRange range,
        NameSyntax target) implements ExpressionSyntax {
    public ClassConstantExpressionSyntax { Objects.requireNonNull(id, "id"); Objects.requireNonNull(range, "range");
        Objects.requireNonNull(target, "target"); }
    @Override public SyntaxKind kind() { return SyntaxKind.EXPRESSION_CLASS_CONSTANT; }
    @Override public List<SyntaxNode> children() { return List.of(target); }
}
