/*
 * Pairs a named target with the constraint declaration that applies to it. Both are required, and
 * children() returns them as an immutable list in the order target, then constraint.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

/** A constraint declared for a named target outside of that target. */
public record ExternalConstraintSyntax(
    SyntaxNodeId id,
    SourceRange range,
    NameSyntax target,
    ConstraintDeclarationSyntax constraint)
    implements DeclarationSyntax {
  public ExternalConstraintSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(target, "target");
    Objects.requireNonNull(constraint, "constraint");
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.EXTERNAL_CONSTRAINT;
  }

  @Override
  public List<SyntaxNode> children() {
    return List.of(target, constraint);
  }
}
