/*
 * Describes a type that is not yet complete, keeping its id, origin and a required PendingReason;
 * kind() always reports TypeKind.PENDING regardless of the reason.
 */
package guru.interlis.model;

import java.util.Objects;

/**
 * Noch unvollstaendiger Typ mit klarem Neuversuch-Grund.
 */
public record PendingType(TypeId id, Origin origin, PendingReason reason) implements TypeDescriptor {
    public PendingType {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(reason, "reason");
    }

    @Override
    public TypeKind kind() {
        return TypeKind.PENDING;
    }
}
