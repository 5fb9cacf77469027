/*
 * Typed expression node for an expression whose type could not be established; it keeps the ids of
 * the diagnostics that caused this alongside the usual id, type, state, range and children.
 */
package guru.interlis.model;

import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

/** Expression whose type is poisoned by source or semantic errors. */
public record ErrorExpression(
    ExpressionId id,
    TypeId typeId,
    ExpressionTypeState typeState,
    SourceRange range,
    List<ExpressionId> children,
    List<DiagnosticId> causes)
    implements TypedExpression {

  public ErrorExpression {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(typeId, "typeId");
    Objects.requireNonNull(typeState, "typeState");
    Objects.requireNonNull(range, "range");
    children = List.copyOf(Objects.requireNonNull(children, "children"));
    causes = List.copyOf(Objects.requireNonNull(causes, "causes"));
    // At least one cause is required, so every error node traces back to a diagnostic; an empty
    // list throws after the copy.
    if (causes.isEmpty()) throw new IllegalArgumentException("ErrorExpression needs a cause");
  }
}
