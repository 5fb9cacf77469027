/*
 * Type descriptor for a collection, holding its kind, its element-count cardinality and its
 * element type id; kind is always COLLECTION.
 */
package guru.interlis.model;

import java.util.Objects;

public record CollectionType(TypeId id, Origin origin, CollectionKind collectionKind, Cardinality cardinality, TypeId elementType) implements TypeDescriptor {
  public CollectionType { Objects.requireNonNull(id,"id"); Objects.requireNonNull(origin,"origin"); Objects.requireNonNull(collectionKind,"collectionKind"); Objects.requireNonNull(cardinality,"cardinality"); Objects.requireNonNull(elementType,"elementType"); }
  @Override public TypeKind kind(){return TypeKind.COLLECTION;}
}
