/*
 * Describes a coordinate type of one to three axes, each with its own numeric range, plus an
 * optional reference system and an optional rotation. The constructor rejects nulls, requires
 * between one and three dimensions, and requires exactly one axis range per dimension, so callers
 * may index axes by dimension.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Type descriptor produced from a reached coordinate domain. */
public record CoordinateType(
    TypeId id,
    Origin origin,
    int dimensions,
    List<NumericRange> axes,
    boolean multiCoordinate,
    Optional<String> referenceSystem,
    Optional<CoordinateType.Rotation> rotation)
    implements TypeDescriptor {

  public record Rotation(int zeroAxis, int quarterTurnAxis) {}

  public CoordinateType {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(origin, "origin");
    if (dimensions < 1 || dimensions > 3)
      throw new IllegalArgumentException("coordinate dimensions must be 1..3");
    // The list is copied before its size is checked, so later changes to the caller's list cannot
    // break the axis-count rule.
    axes = List.copyOf(Objects.requireNonNull(axes, "axes"));
    if (axes.size() != dimensions)
      throw new IllegalArgumentException("axis count must match dimensions");
    referenceSystem = Objects.requireNonNull(referenceSystem, "referenceSystem");
    rotation = Objects.requireNonNull(rotation);
  }

  @Override
  public TypeKind kind() {
    return TypeKind.COORDINATE;
  }
}
