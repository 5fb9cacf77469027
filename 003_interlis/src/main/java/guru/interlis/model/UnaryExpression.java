/*
 * A typed expression node that applies NOT or NEGATE to a single operand, which it references by
 * id.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record UnaryExpression(
        ExpressionId id, TypeId typeId, ExpressionTypeState typeState, SourceRange range,
        List<ExpressionId> children, UnaryOperator operator, ExpressionId operand) implements TypedExpression {
  public UnaryExpression {
    Objects.requireNonNull(id,"id"); Objects.requireNonNull(typeId,"typeId"); Objects.requireNonNull(typeState,"typeState");
    Objects.requireNonNull(range,"range"); children=List.copyOf(Objects.requireNonNull(children,"children"));
    Objects.requireNonNull(operator,"operator"); Objects.requireNonNull(operand,"operand");
    // The generic children list must hold exactly the operand. That way, code walking children()
    // and code reading operand() reach the same node. For example, operand e7 needs children [e7],
    // while [] or [e7, e8] throws.
    if(!children.equals(List.of(operand))) throw new IllegalArgumentException("unary children must be [operand]");
  }
}
