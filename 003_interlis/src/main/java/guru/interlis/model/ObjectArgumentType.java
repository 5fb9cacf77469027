/*
 * Describes an OBJECT or OBJECTS type with an optional base class and the ids of its restrictions,
 * which are copied to an unmodifiable list.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** OBJECT or OBJECTS parameter/attribute type. */
public record ObjectArgumentType(TypeId id, Origin origin, Optional<SymbolId> base,
        List<SymbolId> restrictions, boolean objects) implements TypeDescriptor {
    public ObjectArgumentType {
        Objects.requireNonNull(id, "id"); Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(base, "base"); restrictions = List.copyOf(restrictions);
    }
    /**
     * The objects flag picks the kind: true means OBJECTS and gives OBJECT_SET, and false gives
     * OBJECT_ARGUMENT.
     */
    @Override public TypeKind kind() { return objects ? TypeKind.OBJECT_SET : TypeKind.OBJECT_ARGUMENT; }
}
