/*
 * Type node for an attribute path whose OF source is either an owner class expression or an
 * argument name, followed by restriction types.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record AttributePathTypeSyntax(
        SyntaxNodeId id, SourceRange range, Optional<ExpressionSyntax> ownerClass,
        Optional<NameSyntax> argument, List<TypeSyntax> restrictions) implements TypeSyntax {
    public AttributePathTypeSyntax { Objects.requireNonNull(id); Objects.requireNonNull(range);
        Objects.requireNonNull(ownerClass); Objects.requireNonNull(argument); restrictions = List.copyOf(restrictions);
        // At most one OF source may be given: both empty is accepted, while an owner class
        // together with an argument throws IllegalArgumentException.
        if (ownerClass.isPresent() && argument.isPresent()) throw new IllegalArgumentException("two OF sources"); }
    @Override public SyntaxKind kind() { return SyntaxKind.TYPE_ATTRIBUTE_PATH; }
    /**
     * The single OF source, if any, comes before the restrictions, which keep their declared
     * order.
     */
    @Override public List<SyntaxNode> children() {
        List<SyntaxNode> nodes = new ArrayList<>(); ownerClass.ifPresent(nodes::add); argument.ifPresent(nodes::add);
        nodes.addAll(restrictions); return List.copyOf(nodes);
    }
}
