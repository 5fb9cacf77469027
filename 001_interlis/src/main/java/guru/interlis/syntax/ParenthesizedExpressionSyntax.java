/*
 * Immutable expression node wrapping one inner expression, kept so the parentheses' source range
 * survives.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

/** A parenthesized expression in source syntax. */
public record ParenthesizedExpressionSyntax(
    SyntaxNodeId id, SourceRange range, ExpressionSyntax inner) implements ExpressionSyntax {
  public ParenthesizedExpressionSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(inner, "inner");
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.EXPRESSION_PARENTHESIZED;
  }

  @Override
  public List<SyntaxNode> children() {
    // The inner expression is the only child, so walks pass straight through the parentheses.
    return List.of(inner);
  }
}
