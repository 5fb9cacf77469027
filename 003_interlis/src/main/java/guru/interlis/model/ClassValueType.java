/*
 * Type descriptor for class or structure values. The restrictions list is copied, and kind is
 * always CLASS_VALUE.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;

public record ClassValueType(TypeId id, Origin origin, boolean structureValue, List<SymbolId> restrictions) implements TypeDescriptor {
  public ClassValueType { Objects.requireNonNull(id,"id"); Objects.requireNonNull(origin,"origin"); restrictions=List.copyOf(Objects.requireNonNull(restrictions,"restrictions")); }
  @Override public TypeKind kind(){return TypeKind.CLASS_VALUE;}
}
