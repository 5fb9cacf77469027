/*
 * Leaf type node carrying only a blackbox kind besides its id and range; all three are required
 * and it has no children, so tree walks stop here.
 */
package guru.interlis.syntax;

import guru.interlis.model.BlackboxKind;
import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record BlackboxTypeSyntax(SyntaxNodeId id, SourceRange range,
        BlackboxKind blackboxKind) implements TypeSyntax {
    public BlackboxTypeSyntax { Objects.requireNonNull(id, "id"); Objects.requireNonNull(range, "range");
        Objects.requireNonNull(blackboxKind, "blackboxKind"); }
    @Override public SyntaxKind kind() { return SyntaxKind.TYPE_BLACKBOX; }
    @Override public List<SyntaxNode> children() { return List.of(); }
}
