/*
 * Wraps a non-blank scope identity string.
 */
package guru.interlis.model;

import java.util.Objects;

/**
 * Stabile Scope-Identitaet innerhalb eines Snapshots.
 */
public record ScopeId(String value) {
    public ScopeId {
        Objects.requireNonNull(value, "value");
        if (value.isBlank()) {
            throw new IllegalArgumentException("ScopeId must not be blank");
        }
    }

    /** Erzeugt die owner-basierte Scope-Identitaet fuer ein Symbol. */
    public static ScopeId forOwner(SymbolId owner) {
        // The scope id reuses the owner's SymbolId value unchanged, so an owner symbol and the
        // scope it owns share the same string.
        return new ScopeId(Objects.requireNonNull(owner, "owner").value());
    }
}
