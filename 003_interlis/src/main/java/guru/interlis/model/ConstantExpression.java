/*
 * Typed expression node that refers to a constant by name.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record ConstantExpression(
  ExpressionId id,
  TypeId typeId,
  ExpressionTypeState typeState,
  SourceRange range,
  List<ExpressionId> children,
  String constantName
) implements TypedExpression {
  public ConstantExpression {
    Objects.requireNonNull(id,"id");
    Objects.requireNonNull(typeId,"typeId");
    Objects.requireNonNull(typeState,"typeState");
    Objects.requireNonNull(range,"range");
    children=List.copyOf(Objects.requireNonNull(children,"children"));
    // Only non-null is required; the name is not checked any further, and children are not tied to
    // the name.
    Objects.requireNonNull(constantName,"constantName");
  }
}
