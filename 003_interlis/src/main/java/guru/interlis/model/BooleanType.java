/*
 * Boolean type descriptor with a required id and origin.
 */
package guru.interlis.model;

import java.util.Objects;

public record BooleanType(TypeId id, Origin origin) implements TypeDescriptor {
  public BooleanType { Objects.requireNonNull(id,"id"); Objects.requireNonNull(origin,"origin"); }
  @Override public TypeKind kind(){return TypeKind.BOOLEAN;}
}
