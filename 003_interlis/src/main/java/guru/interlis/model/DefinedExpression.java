/*
 * Typed expression node for DEFINED over one operand; the constructor rejects null fields and
 * copies the children list.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

/** DEFINED expression over a single operand. */
public record DefinedExpression(
    ExpressionId id,
    TypeId typeId,
    ExpressionTypeState typeState,
    SourceRange range,
    List<ExpressionId> children,
    ExpressionId operand)
    implements TypedExpression {

  public DefinedExpression {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(typeId, "typeId");
    Objects.requireNonNull(typeState, "typeState");
    Objects.requireNonNull(range, "range");
    children = List.copyOf(Objects.requireNonNull(children, "children"));
    // The operand is stored apart from children, and nothing here checks that it also appears
    // among them.
    Objects.requireNonNull(operand, "operand");
  }
}
