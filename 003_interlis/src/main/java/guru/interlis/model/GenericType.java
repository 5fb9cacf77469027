/*
 * Type descriptor for a generic placeholder type, named by the generic domain, constant or
 * pseudo type (such as UNDEFINED or ANYSTRUCTURE) it stands for.
 */
package guru.interlis.model;

import java.util.Objects;

public record GenericType(TypeId id, Origin origin, String name) implements TypeDescriptor {
  public GenericType { Objects.requireNonNull(id,"id"); Objects.requireNonNull(origin,"origin"); Objects.requireNonNull(name,"name"); }
  @Override public TypeKind kind(){return TypeKind.GENERIC;}
}
