/*
 * Wraps the identity of a non-lexical reference fact as a string that must be non-null and contain
 * at least one non-whitespace character.
 */
package guru.interlis.model;

import java.util.Objects;

/**
 * Stabile Identitaet eines nicht lexikalischen Referenzfakts.
 */
public record ReferenceId(String value) {
    public ReferenceId {
        Objects.requireNonNull(value, "value");
        if (value.isBlank()) {
            throw new IllegalArgumentException("ReferenceId must not be blank");
        }
    }
}
