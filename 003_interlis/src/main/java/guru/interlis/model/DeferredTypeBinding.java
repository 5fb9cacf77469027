/*
 * Type descriptor of kind DEFERRED that holds a binding by its id, its origin and a condition
 * string, all of which must be non-null.
 */
package guru.interlis.model;

import java.util.Objects;

/** Conditional PNAME binding deferred until the parameter has a concrete target. */
public record DeferredTypeBinding(TypeId id, Origin origin, String condition) implements TypeDescriptor {

  public DeferredTypeBinding {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(origin, "origin");
    Objects.requireNonNull(condition, "condition");
  }

  @Override
  public TypeKind kind() {
    return TypeKind.DEFERRED;
  }
}
