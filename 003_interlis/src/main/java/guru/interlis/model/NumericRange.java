/*
 * Describes a numeric type's bounds, circularity and direction, plus an optional unit and
 * reference system. Either bound may be missing, which means the range is unbounded on that side.
 * The bounds are compared only when both are present.
 */
package guru.interlis.model;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

/** Exact numeric range/circularity and optional physical unit metadata. */
public record NumericRange(Optional<DecimalLiteral> minimum, Optional<DecimalLiteral> maximum,
        boolean circular, NumericDirection direction, Optional<SymbolId> unit,
        Optional<NumericRange.ReferenceSystem> referenceSystem) {
    /**
     * Points to a reference system or domain target. The axis, when given, counts from 1, so 0 or
     * a negative axis is rejected, while an empty axis is allowed.
     */
    public record ReferenceSystem(SymbolId target, boolean domain, OptionalInt axis) {
        public ReferenceSystem { Objects.requireNonNull(target); Objects.requireNonNull(axis);
            if (axis.isPresent() && axis.getAsInt() < 1) throw new IllegalArgumentException("axis must be positive"); }
    }
    public NumericRange {
        minimum = Objects.requireNonNull(minimum, "minimum"); maximum = Objects.requireNonNull(maximum, "maximum");
        Objects.requireNonNull(direction, "direction"); unit = Objects.requireNonNull(unit, "unit");
        referenceSystem = Objects.requireNonNull(referenceSystem, "referenceSystem");
        // Compares exact values, so a minimum of 5 with a maximum of 5 passes and a minimum of 10
        // with a maximum of 5 throws. If either bound is missing, the check is skipped.
        if (minimum.isPresent() && maximum.isPresent() && minimum.get().exactValue().compareTo(maximum.get().exactValue()) > 0)
            throw new IllegalArgumentException("numeric minimum exceeds maximum");
    }
    /**
     * Builds a bounded, non-circular range with no direction, unit or reference system. Both
     * arguments must be non-null, because Optional.of throws on null.
     */
    public static NumericRange of(DecimalLiteral minimum, DecimalLiteral maximum) {
        return new NumericRange(Optional.of(minimum), Optional.of(maximum), false, NumericDirection.NONE, Optional.empty(), Optional.empty());
    }
    /**
     * Both bounds are empty, so the ordering check never applies.
     */
    public static NumericRange unbounded() {
        return new NumericRange(Optional.empty(), Optional.empty(), false, NumericDirection.NONE, Optional.empty(), Optional.empty());
    }
}
