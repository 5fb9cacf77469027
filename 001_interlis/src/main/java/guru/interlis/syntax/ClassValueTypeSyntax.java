/*
 * Type node for a class or structure value, marked by the structureValue flag and restricted by a
 * frozen list of name nodes.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record ClassValueTypeSyntax(SyntaxNodeId id, SourceRange range,
        boolean structureValue, List<NameSyntax> restrictions) implements TypeSyntax {
    public ClassValueTypeSyntax { Objects.requireNonNull(id, "id"); Objects.requireNonNull(range, "range");
        restrictions = List.copyOf(Objects.requireNonNull(restrictions, "restrictions")); }
    @Override public SyntaxKind kind() { return SyntaxKind.TYPE_CLASS_VALUE; }
    /**
     * Only the restrictions are children; the structureValue flag is data, and an unrestricted
     * type has no children.
     */
    @Override public List<SyntaxNode> children() { return List.copyOf(restrictions); }
}
