/*
 * Type descriptor for a blackbox, holding its id, origin and kind; all are required, and kind is
 * always BLACKBOX.
 */
package guru.interlis.model;

import java.util.Objects;

public record BlackboxType(TypeId id, Origin origin, BlackboxKind blackboxKind) implements TypeDescriptor {
  public BlackboxType { Objects.requireNonNull(id,"id"); Objects.requireNonNull(origin,"origin"); Objects.requireNonNull(blackboxKind,"blackboxKind"); }
  @Override public TypeKind kind(){return TypeKind.BLACKBOX;}
}
