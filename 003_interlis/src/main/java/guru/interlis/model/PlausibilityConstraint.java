/*
 * Holds a resolved PLAUSIBILITY constraint: an optional name, a percentage, a comparison direction
 * and the id of the condition expression.
 */
package guru.interlis.model;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Optional;

/**
 * Mit Prozentwert aufgeloeste {@code PLAUSIBILITY}-Zusicherung.
 *
 * <p>{@code condition} ist das logische Ergebnis des impliziten
 * {@code ANYCLASS}/{@code ALL OF}-Kontexts.</p>
 *
 * @param name optionaler Name
 * @param percentage numerischer Prozentwert
 * @param direction absoluter Fehler oder Unter-/Ueberschreitung
 * @param condition Symbolreferenzen tragender logischer Ausdruck
 */
public record PlausibilityConstraint(
        Optional<String> name,
        BigDecimal percentage,
        BinaryOperator direction,
        ExpressionId condition) implements ConstraintDefinition {
    /** Erstellt ein validiertes Plausibilitaetsobjekt. */
    public PlausibilityConstraint {
        // The Optional itself must be present even without a name; an unnamed constraint passes
        // Optional.empty(), not null.
        name = Objects.requireNonNull(name, "name");
        // No range check is made here; any non-null BigDecimal percentage is kept as given.
        Objects.requireNonNull(percentage, "percentage");
        Objects.requireNonNull(direction, "direction");
        Objects.requireNonNull(condition, "condition");
    }
}
