/*
 * Constraint definition whose only content is the non-null id of its boolean condition expression.
 */
package guru.interlis.model;

import java.util.Objects;

/** Boolean domain rule over the attribute carrying the complete domain. */
public record DomainConstraint(ExpressionId condition) implements ConstraintDefinition {

  public DomainConstraint {
    Objects.requireNonNull(condition, "condition");
  }
}
