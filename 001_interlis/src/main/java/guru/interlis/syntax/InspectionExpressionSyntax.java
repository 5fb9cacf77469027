/*
 * Represents an inspection whose source is either a named view or an inline formation, with an
 * optional restriction expression. The constructor enforces this shape, and children() flattens
 * the source and the restriction into one list.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Inspection expression over either a view or a single-basis inspection formation. */
public record InspectionExpressionSyntax(
    SyntaxNodeId id,
    SourceRange range,
    Optional<NameSyntax> view,
    Optional<ViewDeclarationSyntax.Formation> formation,
    Optional<ExpressionSyntax> restriction)
    implements ExpressionSyntax {
  public InspectionExpressionSyntax {
    Objects.requireNonNull(id);
    Objects.requireNonNull(range);
    Objects.requireNonNull(view);
    Objects.requireNonNull(formation);
    Objects.requireNonNull(restriction);
    // Exactly one source is allowed; both present or both empty is rejected.
    if (view.isPresent() == formation.isPresent()) {
      throw new IllegalArgumentException("one inspection source required");
    }
    formation.ifPresent(
        f -> {
          // A formation must be an inspection or an area inspection with exactly one base and one
          // path. Anything else throws.
          if ((f.kind() != ViewDeclarationSyntax.FormationKind.INSPECTION
                  && f.kind() != ViewDeclarationSyntax.FormationKind.AREA_INSPECTION)
              || f.bases().size() != 1
              || f.paths().size() != 1) {
            throw new IllegalArgumentException("one inspection basis and path required");
          }
        });
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.EXPRESSION_INSPECTION;
  }

  @Override
  public List<SyntaxNode> children() {
    var children = new ArrayList<SyntaxNode>();
    view.ifPresent(children::add);
    // For a formation the order is base alias, base target, then path, so base a over T with path
    // p and restriction r yields [a, T, p, r].
    formation.ifPresent(
        f -> {
          f.bases()
              .forEach(
                  b -> {
                    children.add(b.alias());
                    children.add(b.target());
                  });
          children.addAll(f.paths());
        });
    restriction.ifPresent(children::add);
    return List.copyOf(children);
  }
}
