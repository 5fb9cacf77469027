/*
 * Holds a mandatory constraint as an optional name and the id of its condition expression. An
 * unnamed constraint uses Optional.empty(), never null.
 */
package guru.interlis.model;

import java.util.Objects;
import java.util.Optional;

/** Mandatory-condition constraint. */
public record MandatoryConstraint(Optional<String> name, ExpressionId condition) implements ConstraintDefinition {
    public MandatoryConstraint {
        name = Objects.requireNonNull(name, "name");
        Objects.requireNonNull(condition, "condition");
    }
}
