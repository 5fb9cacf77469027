/*
 * Represents an existence constraint: a source expression and a list of targets, each pairing a
 * viewable name with a path expression. The constructor rejects nulls and copies the target list.
 * children() flattens everything into one immutable list.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Existence constraint. */
public record ExistenceConstraintSyntax(
    SyntaxNodeId id,
    SourceRange range,
    ExpressionSyntax source,
    List<ExistenceConstraintSyntax.ExistenceTargetSyntax> targets)
    implements SyntaxNode {
  public ExistenceConstraintSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(source, "source");
    targets = List.copyOf(Objects.requireNonNull(targets, "targets"));
  }

  /** A viewable and the path within it that must contain the source value. */
  public record ExistenceTargetSyntax(NameSyntax viewable, ExpressionSyntax path) {
    public ExistenceTargetSyntax {
      Objects.requireNonNull(viewable, "viewable");
      Objects.requireNonNull(path, "path");
    }
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.CONSTRAINT;
  }

  @Override
  public List<SyntaxNode> children() {
    // The order is the source first, then the viewable and path of each target in turn; two
    // targets give [source, v1, p1, v2, p2].
    var children = new ArrayList<SyntaxNode>();
    children.add(source);
    for (var target : targets) {
      children.add(target.viewable());
      children.add(target.path());
    }
    return List.copyOf(children);
  }
}
