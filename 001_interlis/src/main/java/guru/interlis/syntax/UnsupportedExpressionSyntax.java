/*
 * Stands in for an expression construct the parser does not support, keeping its source range and
 * the featureId and construct strings. This lets an enclosing expression tree stay complete while
 * marking the gap.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

/// A synthetic placeholder for an unsupported expression construct.
public record UnsupportedExpressionSyntax(
        SyntaxNodeId id,
        SourceRange range,
        String featureId,
        String construct
) implements ExpressionSyntax {
    /// Creates a non-null placeholder expression.
    public UnsupportedExpressionSyntax {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(range, "range");
        Objects.requireNonNull(featureId, "featureId");
        Objects.requireNonNull(construct, "construct");
    }

    @Override
    public SyntaxKind kind() {
        return SyntaxKind.EXPRESSION_UNSUPPORTED;
    }

    @Override
    public List<SyntaxNode> children() {
        // A placeholder holds no nested syntax, so tree walks stop here.
        return List.of();
    }

    @Override
    public boolean synthetic() {
        // Always true, so consumers can tell this node apart from expressions backed by parsed
        // source.
        return true;
    }
}
