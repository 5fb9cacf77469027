/*
 * Wraps a type identifier string that must be non-null and contain a non-whitespace character;
 * e.g. a value of " " throws IllegalArgumentException.
 */
package guru.interlis.model;

import java.util.Objects;

/**
 * Identifies one semantic type inside a snapshot.
 *
 * @param value non-blank type identifier
 */
public record TypeId(String value) {
    public TypeId {
        Objects.requireNonNull(value, "value");
        if (value.isBlank()) {
            throw new IllegalArgumentException("TypeId must not be blank");
        }
    }
}
