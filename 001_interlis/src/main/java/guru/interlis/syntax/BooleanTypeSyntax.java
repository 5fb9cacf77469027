/*
 * Leaf type node with no payload beyond id and range; both must be non-null and it never reports
 * children.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record BooleanTypeSyntax(SyntaxNodeId id, SourceRange range) implements TypeSyntax {
    public BooleanTypeSyntax { Objects.requireNonNull(id, "id"); Objects.requireNonNull(range, "range"); }
    @Override public SyntaxKind kind() { return SyntaxKind.TYPE_BOOLEAN; }
    @Override public List<SyntaxNode> children() { return List.of(); } }
