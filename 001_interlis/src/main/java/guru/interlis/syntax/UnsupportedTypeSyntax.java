/*
 * Stands in for a type construct the parser does not support, keeping its source range and the
 * featureId and construct strings. This lets the enclosing declaration keep a type while marking
 * the gap.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

/// A synthetic placeholder for an unsupported type construct.
public record UnsupportedTypeSyntax(
        SyntaxNodeId id,
        SourceRange range,
        String featureId,
        String construct
) implements TypeSyntax {
    /// Creates a non-null placeholder type.
    public UnsupportedTypeSyntax {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(range, "range");
        Objects.requireNonNull(featureId, "featureId");
        Objects.requireNonNull(construct, "construct");
    }

    @Override
    public SyntaxKind kind() {
        return SyntaxKind.TYPE_UNSUPPORTED;
    }

    @Override
    public List<SyntaxNode> children() {
        // A placeholder holds no nested syntax, so tree walks stop here.
        return List.of();
    }

    @Override
    public boolean synthetic() {
        // Always true, so consumers can tell this node apart from types backed by parsed source.
        return true;
    }
}
