/*
 * Immutable syntax node for a numeric type with optional bounds, a circular flag, a direction, an
 * optional unit and an optional reference system. Bounds are kept as decimal literals and are not
 * checked against each other here. children() exposes the unit and the reference system's target
 * name; ReferenceSystem itself is a plain record, not a node.
 */
package guru.interlis.syntax;

import guru.interlis.model.DecimalLiteral;
import guru.interlis.model.NumericDirection;
import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

/** A {@code NumericType} expression. */
public record NumericTypeSyntax(
    SyntaxNodeId id,
    SourceRange range,
    Optional<DecimalLiteral> minimum,
    Optional<DecimalLiteral> maximum,
    boolean circular,
    NumericDirection direction,
    Optional<NameSyntax> unit,
    Optional<ReferenceSystem> referenceSystem)
    implements TypeSyntax {
  public NumericTypeSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    minimum = Objects.requireNonNull(minimum, "minimum");
    maximum = Objects.requireNonNull(maximum, "maximum");
    Objects.requireNonNull(direction, "direction");
    unit = Objects.requireNonNull(unit, "unit");
    // Only null is rejected; an empty Optional means no reference system was given.
    referenceSystem = Objects.requireNonNull(referenceSystem);
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.TYPE_NUMERIC;
  }

  @Override
  public List<SyntaxNode> children() {
    var children = new ArrayList<SyntaxNode>();
    unit.ifPresent(children::add);
    // ReferenceSystem is not a SyntaxNode, so only its target name joins the children, after the
    // unit.
    referenceSystem.ifPresent(r -> children.add(r.target()));
    return List.copyOf(children);
  }

  /** Source shape of a numeric type's reference system, with an optional axis. */
  public record ReferenceSystem(NameSyntax target, boolean domain, OptionalInt axis) {
    /**
     * The axis must be an OptionalInt, empty when no axis is given, never null.
     */
    public ReferenceSystem {
      Objects.requireNonNull(target);
      Objects.requireNonNull(axis);
    }
  }
}
