/*
 * Root node for a parsed document, holding its models in a frozen list.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public record DocumentSyntax(SyntaxNodeId id, SourceRange range,
        List<ModelSyntax> models) implements SyntaxNode {
    public DocumentSyntax { Objects.requireNonNull(id, "id"); Objects.requireNonNull(range, "range");
        models = List.copyOf(Objects.requireNonNull(models, "models")); }
    @Override public SyntaxKind kind() { return SyntaxKind.DOCUMENT; }
    /**
     * The models are the only children; each call returns a new mutable list, so editing it leaves
     * the models unchanged.
     */
    @Override public List<SyntaxNode> children() { return new ArrayList<>(models); }
}
