/*
 * Typed expression node that applies a BinaryOperator to a left and a right operand referenced by
 * id.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record BinaryExpression(
  ExpressionId id,
  TypeId typeId,
  ExpressionTypeState typeState,
  SourceRange range,
  List<ExpressionId> children,
  BinaryOperator operator,
  ExpressionId left,
  ExpressionId right
) implements TypedExpression {
  public BinaryExpression {
    Objects.requireNonNull(id,"id");
    Objects.requireNonNull(typeId,"typeId");
    Objects.requireNonNull(typeState,"typeState");
    Objects.requireNonNull(range,"range");
    children=List.copyOf(Objects.requireNonNull(children,"children"));
    Objects.requireNonNull(operator,"operator");
    Objects.requireNonNull(left,"left");
    Objects.requireNonNull(right,"right");
    // Keeps the generic children list consistent with left and right. With left a and right b,
    // children [b, a] or [a] are rejected.
    if(!children.equals(List.of(left,right))) throw new IllegalArgumentException("binary children must be [left, right]");
  }
}
