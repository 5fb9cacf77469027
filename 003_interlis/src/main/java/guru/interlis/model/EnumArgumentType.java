/*
 * Type descriptor of kind ENUM_ARGUMENT for a function parameter, with a tree-values flag; only id
 * and origin are null-checked.
 */
package guru.interlis.model;

import java.util.Objects;

/** Enumeration element reference type for a function parameter. */
public record EnumArgumentType(TypeId id, Origin origin, boolean treeValues) implements TypeDescriptor {
  public EnumArgumentType {
    Objects.requireNonNull(id);
    Objects.requireNonNull(origin);
  }

  @Override
  public TypeKind kind() {
    return TypeKind.ENUM_ARGUMENT;
  }
}
