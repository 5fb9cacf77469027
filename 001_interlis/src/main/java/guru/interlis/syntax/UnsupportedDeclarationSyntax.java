/*
 * Stands in for a declaration construct the parser does not support, keeping its source range and
 * the featureId and construct strings. This lets the declaration sequence stay complete while
 * marking the gap.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

/// A synthetic placeholder for an unsupported declaration construct.
public record UnsupportedDeclarationSyntax(
        SyntaxNodeId id,
        SourceRange range,
        String featureId,
        String construct
) implements DeclarationSyntax {
    /// Creates a non-null placeholder declaration.
    public UnsupportedDeclarationSyntax {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(range, "range");
        Objects.requireNonNull(featureId, "featureId");
        Objects.requireNonNull(construct, "construct");
    }

    @Override
    public SyntaxKind kind() {
        return SyntaxKind.UNSUPPORTED_DECLARATION;
    }

    @Override
    public List<SyntaxNode> children() {
        // A placeholder holds no nested syntax, so tree walks stop here.
        return List.of();
    }

    @Override
    public boolean synthetic() {
        // Always true, so consumers can tell this node apart from declarations backed by parsed
        // source.
        return true;
    }
}
