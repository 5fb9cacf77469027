/*
 * Binds a NUMERIC type id and origin to its range. kind() always reports NUMERIC, and an unbounded
 * side is carried by an empty bound in the range.
 */
package guru.interlis.model;

import java.util.Objects;

/** Built-in or user NUMERIC type. Every missing numeric bound is an explicit state. */
public record NumericType(TypeId id, Origin origin, NumericRange range) implements TypeDescriptor {
    public NumericType { Objects.requireNonNull(id, "id"); Objects.requireNonNull(origin, "origin"); Objects.requireNonNull(range, "range"); }
    @Override public TypeKind kind() { return TypeKind.NUMERIC; }
}
