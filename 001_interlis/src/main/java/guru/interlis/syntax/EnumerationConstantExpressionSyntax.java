/*
 * Represents an enumeration constant inside an expression as raw text. The text is kept unparsed,
 * so the node is a leaf with no children, and the id, range and text must be non-null.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record EnumerationConstantExpressionSyntax(SyntaxNodeId id, SourceRange range, String text)
    implements ExpressionSyntax {
  public EnumerationConstantExpressionSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(text, "text");
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.EXPRESSION_ENUM_CONSTANT;
  }

  @Override
  public List<SyntaxNode> children() {
    return List.of();
  }
}
