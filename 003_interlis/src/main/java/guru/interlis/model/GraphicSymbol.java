/*
 * Holds a graphic symbol's header, its optional base graphic and basis, and lists of selection
 * expressions, rules and effective rules. The header and both Optionals must be non-null.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Graphic symbol header. */
public record GraphicSymbol(SymbolHeader header, Optional<SymbolId> baseGraphic, Optional<SymbolId> basis,
        List<ExpressionId> selections, List<SymbolId> rules, List<SymbolId> effectiveRules) implements Symbol {
    public GraphicSymbol {
        Objects.requireNonNull(header);
        Objects.requireNonNull(baseGraphic);
        Objects.requireNonNull(basis);
        // Each list is copied into an unmodifiable list, so later changes to the caller's lists
        // are not seen. A null list or null element throws.
        selections = List.copyOf(selections);
        rules = List.copyOf(rules);
        effectiveRules = List.copyOf(effectiveRules);
    }
}
