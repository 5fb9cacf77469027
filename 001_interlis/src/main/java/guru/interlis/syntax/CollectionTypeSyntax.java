/*
 * Type node for a collection: its kind and cardinality are plain model values, and the element
 * type is a nested type node that must be present.
 */
package guru.interlis.syntax;

import guru.interlis.model.Cardinality;
import guru.interlis.model.CollectionKind;
import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record CollectionTypeSyntax(SyntaxNodeId id, SourceRange range,
        CollectionKind collectionKind, Cardinality cardinality, TypeSyntax elementType) implements TypeSyntax {
    public CollectionTypeSyntax { Objects.requireNonNull(id, "id"); Objects.requireNonNull(range, "range");
        Objects.requireNonNull(collectionKind, "collectionKind");
        Objects.requireNonNull(cardinality, "cardinality"); Objects.requireNonNull(elementType, "elementType"); }
    @Override public SyntaxKind kind() { return SyntaxKind.TYPE_COLLECTION; }
    /**
     * The element type is the sole child; kind and cardinality are not syntax nodes and stay out
     * of traversals.
     */
    @Override public List<SyntaxNode> children() { return List.of(elementType); } }
