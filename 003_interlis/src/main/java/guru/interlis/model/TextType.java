/*
 * Describes a text or name type with its text kind and an optional maximum length; kind() always
 * reports TypeKind.TEXT.
 */
package guru.interlis.model;

import java.util.Objects;
import java.util.OptionalInt;

/**
 * INTERLIS text and name type.
 */
public record TextType(TypeId id, Origin origin, TextKind textKind, OptionalInt maxLength) implements TypeDescriptor {
    public TextType {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(textKind, "textKind");
        Objects.requireNonNull(maxLength, "maxLength");
        // An absent length means no declared limit; a present length must be at least 0, so 0 is
        // accepted and -1 throws.
        if (maxLength.isPresent() && maxLength.getAsInt() < 0) {
            throw new IllegalArgumentException("maxLength must be non-negative");
        }
    }

    @Override
    public TypeKind kind() {
        return TypeKind.TEXT;
    }
}
