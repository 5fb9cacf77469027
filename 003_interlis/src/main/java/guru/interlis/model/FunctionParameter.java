/*
 * A function parameter's name, its type id and whether a value is mandatory; name and type are
 * required.
 */
package guru.interlis.model;

import java.util.Objects;

/** Typed function parameter. */
public record FunctionParameter(String name, TypeId typeId, boolean mandatory) {
  public FunctionParameter {
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(typeId, "typeId");
  }
}
