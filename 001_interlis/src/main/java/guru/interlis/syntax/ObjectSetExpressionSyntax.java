/*
 * Immutable syntax node for an object-set expression whose only possible child is an optional
 * object-argument selection node.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** An object-set query expression; restrictions reuse the object-argument type syntax. */
public record ObjectSetExpressionSyntax(
    SyntaxNodeId id, SourceRange range, Optional<ObjectArgumentTypeSyntax> selection)
    implements ExpressionSyntax {
  public ObjectSetExpressionSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(selection, "selection");
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.EXPRESSION_OBJECT_SET;
  }

  @Override
  public List<SyntaxNode> children() {
    // Streams the optional selection, widened to SyntaxNode, giving zero or one child.
    return selection.stream().<SyntaxNode>map(s -> s).toList();
  }
}
