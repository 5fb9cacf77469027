/*
 * A typed expression node for an undefined value. Unlike the unary node, it places no rule on how
 * many children it lists.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record UndefinedExpression(ExpressionId id, TypeId typeId,
                                  ExpressionTypeState typeState, SourceRange range, List<ExpressionId> children)
        implements TypedExpression {
  public UndefinedExpression {Objects.requireNonNull(id,"id");
    Objects.requireNonNull(typeId,"typeId");Objects.requireNonNull(typeState,"typeState");
    // Copied to an immutable list; a null list or a null entry throws.
    Objects.requireNonNull(range,"range");children=List.copyOf(Objects.requireNonNull(children,"children"));
  }
}
