/*
 * Describes an OID type by its family and an optional value type id. kind() always reports OID,
 * whatever oidKind is.
 */
package guru.interlis.model;

import java.util.Objects;
import java.util.Optional;

/** OID type and its optional value type. */
public record OidType(TypeId id, Origin origin, OidKind oidKind, Optional<TypeId> valueType) implements TypeDescriptor {
    public OidType {
        Objects.requireNonNull(id, "id"); Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(oidKind, "oidKind"); Objects.requireNonNull(valueType, "valueType");
    }
    @Override public TypeKind kind() { return TypeKind.OID; }
}
