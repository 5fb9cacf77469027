/*
 * Expression node naming an attribute, optionally qualified by a viewable name; both name nodes
 * are its only children.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record AttributeConstantExpressionSyntax(
        SyntaxNodeId id, SourceRange range, Optional<NameSyntax> viewable, NameSyntax attribute) implements ExpressionSyntax {
    public AttributeConstantExpressionSyntax { Objects.requireNonNull(id); Objects.requireNonNull(range); Objects.requireNonNull(viewable); Objects.requireNonNull(attribute); }
    @Override public SyntaxKind kind() { return SyntaxKind.EXPRESSION_ATTRIBUTE_CONSTANT; }
    /**
     * With a viewable the children are the viewable and then the attribute; without one there is
     * just the attribute, so the attribute is always last.
     */
    @Override public List<SyntaxNode> children() { return viewable.isPresent() ? List.of(viewable.orElseThrow(), attribute) : List.of(attribute); }
}
