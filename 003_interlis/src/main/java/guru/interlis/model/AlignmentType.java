/*
 * Type descriptor for an alignment, holding its id, origin and direction. All three are required,
 * and kind is always ALIGNMENT.
 */
package guru.interlis.model;

import java.util.Objects;

public record AlignmentType(TypeId id, Origin origin, AlignmentKind alignment) implements TypeDescriptor {
  public AlignmentType { Objects.requireNonNull(id,"id"); Objects.requireNonNull(origin,"origin"); Objects.requireNonNull(alignment,"alignment"); }
  @Override public TypeKind kind(){return TypeKind.ALIGNMENT;}
}
