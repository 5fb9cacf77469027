/*
 * Holds a resolved SET CONSTRAINT with an optional name, a GLOBAL or BASKET scope, an optional
 * WHERE filter expression and the condition expression id.
 */
package guru.interlis.model;

import java.util.Objects;
import java.util.Optional;

/**
 * Mit implizitem Kontext und optionalem Filter aufgeloeste {@code SET CONSTRAINT}.
 *
 * @param name optionaler Name
 * @param scope GLOBAL oder BASKET
 * @param where optionale Eingangsfilterung
 * @param condition Symbolreferenzen tragender logischer Ausdruck
 */
public record SetConstraint(
        Optional<String> name,
        SetConstraintScope scope,
        Optional<ExpressionId> where,
        ExpressionId condition) implements ConstraintDefinition {
    /**
     * Identifiziert den spezifizierten Erfassungsumfang des {@code SET CONSTRAINT}.
     */
    public enum SetConstraintScope {
        /** Erfasst alle Klassen unabhaengig vom Basket. */
        GLOBAL,
        /** Erfasst Klassen innerhalb eines jeweiligen Baskets einzeln. */
        BASKET
    }

    /** Erstellt ein validiertes Mengenconstraint-Objekt. */
    public SetConstraint {
        // name and where must be Optional objects, never null; an unnamed constraint or one
        // without filter passes Optional.empty().
        name = Objects.requireNonNull(name, "name");
        Objects.requireNonNull(scope, "scope");
        where = Objects.requireNonNull(where, "where");
        // The condition is always required, unlike the name and the filter.
        Objects.requireNonNull(condition, "condition");
    }
}
