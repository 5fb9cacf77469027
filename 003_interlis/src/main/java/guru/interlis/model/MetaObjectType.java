/*
 * Describes a META-OBJECT type with an optional target symbol. kind() always reports METAOBJECT,
 * whether or not a target is present.
 */
package guru.interlis.model;

import java.util.Objects;
import java.util.Optional;

/** META-OBJECT declaration type. */
public record MetaObjectType(TypeId id, Origin origin, Optional<SymbolId> target) implements TypeDescriptor {
    public MetaObjectType {
        Objects.requireNonNull(id); Objects.requireNonNull(origin); Objects.requireNonNull(target);
    }
    @Override public TypeKind kind() { return TypeKind.METAOBJECT; }
}
