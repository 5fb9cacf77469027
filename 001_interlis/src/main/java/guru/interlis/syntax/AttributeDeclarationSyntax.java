/*
 * Describes one attribute declaration: a name with an optional name range, five boolean flags,
 * modifiers, a required type and zero or more derivation expressions. Its children are the type
 * followed by the derivations.
 */
package guru.interlis.syntax;

import guru.interlis.model.Modifier;
import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public record AttributeDeclarationSyntax(SyntaxNodeId id, SourceRange range, String name,
        Optional<SourceRange> nameRange, boolean mandatory, boolean transientAttribute,
        boolean assigned, boolean continuous, boolean subdivision,
        Set<Modifier> modifiers,
        TypeSyntax type, List<ExpressionSyntax> derivations) implements DeclarationSyntax {
    public AttributeDeclarationSyntax { Objects.requireNonNull(id, "id");
        Objects.requireNonNull(range, "range");
        Objects.requireNonNull(name, "name");
        nameRange = Objects.requireNonNull(nameRange, "nameRange");
        modifiers = Set.copyOf(Objects.requireNonNull(modifiers, "modifiers"));
        // List.copyOf throws a NullPointerException on a null derivations list or on null
        // elements, so no separate null check is needed here.
        Objects.requireNonNull(type, "type"); derivations = List.copyOf(derivations); }
    @Override public SyntaxKind kind() { return SyntaxKind.ATTRIBUTE; }
    /**
     * The type is always the first child, so a walker can find it at index zero; the returned list
     * is immutable.
     */
    @Override public List<SyntaxNode> children() { ArrayList<SyntaxNode> result = new ArrayList<>();
        result.add(type); result.addAll(derivations); return List.copyOf(result); }
}
