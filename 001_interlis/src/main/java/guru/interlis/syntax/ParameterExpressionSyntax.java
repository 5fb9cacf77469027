/*
 * Immutable expression node that refers to a parameter by a name node, its only child.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

/** An expression referring to a parameter by name. */
public record ParameterExpressionSyntax(SyntaxNodeId id, SourceRange range, NameSyntax parameter)
    implements ExpressionSyntax {
  public ParameterExpressionSyntax {
    Objects.requireNonNull(id);
    Objects.requireNonNull(range);
    Objects.requireNonNull(parameter);
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.EXPRESSION_PARAMETER;
  }

  @Override
  public List<SyntaxNode> children() {
    // The parameter name is the single child, reached during tree walks.
    return List.of(parameter);
  }
}
