/*
 * Leaf type node that records one alignment kind with its id and source range; every component is
 * required, and it reports no children, so tree walks stop here.
 */
package guru.interlis.syntax;

import guru.interlis.model.AlignmentKind;
import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record AlignmentTypeSyntax(SyntaxNodeId id, SourceRange range,
        AlignmentKind alignment) implements TypeSyntax {
    public AlignmentTypeSyntax {
        Objects.requireNonNull(id, "id"); Objects.requireNonNull(range, "range");
        Objects.requireNonNull(alignment, "alignment");
    }
    @Override public SyntaxKind kind() { return SyntaxKind.TYPE_ALIGNMENT; }
    @Override public List<SyntaxNode> children() { return List.of(); }
}
