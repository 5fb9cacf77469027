/*
 * Represents a call of a named function with argument expressions. The constructor copies the
 * argument list, which then cannot hold null elements.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public record FunctionCallExpressionSyntax(
    SyntaxNodeId id,
    SourceRange range,
    NameSyntax functionName,
    List<ExpressionSyntax> arguments)
    implements ExpressionSyntax {
  public FunctionCallExpressionSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(functionName, "functionName");
    arguments = List.copyOf(Objects.requireNonNull(arguments, "arguments"));
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.EXPRESSION_FUNCTION_CALL;
  }

  @Override
  public List<SyntaxNode> children() {
    // The children are the function name followed by the arguments in call order, so a call with
    // two arguments yields three children.
    var children = new ArrayList<SyntaxNode>();
    children.add(functionName);
    children.addAll(arguments);
    return List.copyOf(children);
  }
}
