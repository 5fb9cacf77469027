/*
 * Models a declared association role with one or more OR target alternatives, a cardinality, an
 * aggregation kind and flags; targetRoots merges the effective roots of all alternatives into one
 * list.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Deklarierte Rolle. Der hohle Operator ist als {@code hiding()} modelliert.
 */
public record RoleSymbol(
        SymbolHeader header,
        List<RoleTarget> targets,
        Cardinality cardinality,
        RoleAggregation aggregation,
        boolean ordered,
        boolean external,
        boolean hiding,
        Optional<ExpressionId> derivation) implements Symbol {
    /** Erstellt ein nicht leeres, alternativenfaehiges Rollenmodell. */
    public RoleSymbol {
        Objects.requireNonNull(header, "header");
        // derivation must be an Optional; a role without derivation passes Optional.empty().
        Objects.requireNonNull(derivation);
        targets = List.copyOf(targets);
        // An empty target list is rejected, and each RoleTarget yields at least one root, so
        // targetRoots is never empty.
        if (targets.isEmpty()) {
            throw new IllegalArgumentException("role needs targets");
        }
        Objects.requireNonNull(cardinality, "cardinality");
        Objects.requireNonNull(aggregation, "aggregation");
        // The header's kind must be ROLE, so kind() on this record always reports ROLE.
        if (header.kind() != SymbolKind.ROLE) {
            throw new IllegalArgumentException("RoleSymbol needs ROLE header");
        }
    }

    /** Sammelt alle Ziele aller sequenziellen Alternativen. */
    public List<SymbolId> targetRoots() {
        // distinct keeps the first occurrence in alternative order, e.g. alternatives with roots
        // [A, B] and [B, C] give [A, B, C].
        return targets.stream()
                .flatMap(t -> t.allowedRoots().stream())
                .distinct()
                .toList();
    }
}
