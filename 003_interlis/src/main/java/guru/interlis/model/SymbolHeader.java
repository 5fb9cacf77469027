/*
 * Holds the metadata every symbol shares and validates it once on construction, so the Symbol
 * default methods and the symbol records can rely on non-null, immutable values.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Gemeinsame Symbolmetadaten.
 */
public record SymbolHeader(
        SymbolId id,
        SymbolKind kind,
        DeclaredName name,
        Optional<SymbolId> owner,
        int declarationOrder,
        Origin origin,
        Optional<SourceRange> nameRange,
        LanguageVersion languageVersion,
        Documentation documentation,
        MetaAttributeSet metaAttributes,
        Set<Modifier> modifiers,
        List<OidRule> oidRules) {
    /** Erstellt einen validierten Symbolkopf. */
    public SymbolHeader {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(name, "name");
        owner = Objects.requireNonNull(owner, "owner");
        // declarationOrder 0 is allowed; only negative orders are rejected.
        if (declarationOrder < 0) {
            throw new IllegalArgumentException("declarationOrder must be non-negative");
        }
        Objects.requireNonNull(origin, "origin");
        nameRange = Objects.requireNonNull(nameRange, "nameRange");
        Objects.requireNonNull(languageVersion, "languageVersion");
        Objects.requireNonNull(documentation, "documentation");
        Objects.requireNonNull(metaAttributes, "metaAttributes");
        // Set.copyOf drops duplicates and throws on null elements; the resulting set's iteration
        // order is unspecified, while has only tests membership and does not depend on it.
        modifiers = Set.copyOf(Objects.requireNonNull(modifiers, "modifiers"));
        oidRules = List.copyOf(Objects.requireNonNull(oidRules, "oidRules"));
        // Rejects a symbol named as its own owner, e.g. id X with owner Optional.of(X); longer
        // ownership cycles are not checked in this constructor.
        if (owner.filter(id::equals).isPresent()) {
            throw new IllegalArgumentException("symbol cannot own itself");
        }
    }

    /** Prueft, ob ein Modifikator deklariert wurde. */
    public boolean has(Modifier modifier) {
        // Tests membership in the copied set; a null modifier may throw NullPointerException,
        // since sets from Set.copyOf reject null queries.
        return modifiers.contains(modifier);
    }
}
