/*
 * Wraps a non-blank symbol identity string; the value is kept exactly as given.
 */
package guru.interlis.model;

import java.util.Objects;

/** Stabile Symbol-Identitaet innerhalb eines Snapshots. */
public record SymbolId(String value) {
    public SymbolId {
        Objects.requireNonNull(value, "value");
        if (value.isBlank()) {
            throw new IllegalArgumentException("SymbolId must not be blank");
        }
    }
}
