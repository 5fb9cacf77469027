/*
 * Infers the value range of a binary numeric expression from the ranges of its two operands, or
 * returns an unbounded range when it cannot give an exact answer. Each bound is turned into a long
 * that counts steps of 1/1024. The operator is applied to every pair of operand bounds in that
 * integer form. Results are rounded neither way: any quotient that does not divide evenly, any
 * step count out of range, and any value with too many binary or decimal digits gives up. The
 * bounds it produces are marked as COMPUTED precision, so a later inference will not treat a
 * computed wide range as integral.
 */
package guru.interlis.compiler.internal;

import guru.interlis.model.BinaryOperator;
import guru.interlis.model.DecimalLiteral;
import guru.interlis.model.DecimalPrecision;
import guru.interlis.model.NumericDirection;
import guru.interlis.model.NumericRange;
import guru.interlis.model.PrecisionOrigin;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.OptionalLong;

/** Exact infimum/supremum propagation on a 2^-10 grid. */
final class NumericExpressionRanges {
    /**
     * Grid units per whole number: 1.5 is held as 1536 and 2 as 2048.
     */
    private static final long GRID = 1024;
    /**
     * Largest magnitude allowed in grid units, 2^21, which is decimal 2048. Because of it a
     * product of two grid values stays within 2^42 and a DIV numerator stays within 2^31, so the
     * long arithmetic below cannot overflow.
     */
    private static final long LIMIT = 1L << 21;
    private static final BigDecimal GRID_DECIMAL = BigDecimal.valueOf(GRID);

    private NumericExpressionRanges() {
    }

    /**
     * Gives up (returns unbounded) when the units clash, when a bound is missing or off the grid,
     * when the intervals are neither both single values nor both integral, or when any corner
     * result is inexact. Otherwise the result spans the smallest and largest of the four corner
     * results.
     */
    static NumericRange infer(BinaryOperator operator, NumericRange left, NumericRange right, SemanticWork work) {
        work.checkpoint();
        // PLUS and MINUS need the same unit on both sides; MUL and DIV are only inferred when
        // neither side has a unit.
        boolean equalUnits = operator == BinaryOperator.PLUS || operator == BinaryOperator.MINUS
                ? left.unit().equals(right.unit())
                : left.unit().isEmpty() && right.unit().isEmpty();
        if (!equalUnits) {
            return NumericRange.unbounded();
        }

        Optional<Interval> leftInterval = interval(left);
        Optional<Interval> rightInterval = interval(right);
        if (leftInterval.isEmpty() || rightInterval.isEmpty()) {
            return NumericRange.unbounded();
        }
        Interval leftValue = leftInterval.orElseThrow();
        Interval rightValue = rightInterval.orElseThrow();
        if (!((leftValue.singleton() && rightValue.singleton()) || (leftValue.integral() && rightValue.integral()))) {
            return NumericRange.unbounded();
        }
        // DIV is only inferred between two constants, and a zero divisor is refused before
        // exactQuotient could divide by it.
        if (operator == BinaryOperator.DIV && (!leftValue.singleton() || !rightValue.singleton() || rightValue.minimum() == 0)) {
            return NumericRange.unbounded();
        }

        // Starts inverted so the first corner result replaces both extremes.
        long minimum = Long.MAX_VALUE;
        long maximum = Long.MIN_VALUE;
        // For PLUS, MINUS and MUL over two intervals, the extremes of the result lie at these
        // corner pairs. For example [1,2] * [-3,4] gives corners -3, 4, -6 and 8, so the result is
        // [-6,8].
        for (long leftBoundary : new long[] {leftValue.minimum(), leftValue.maximum()}) {
            for (long rightBoundary : new long[] {rightValue.minimum(), rightValue.maximum()}) {
                work.checkpoint();
                OptionalLong result = operation(operator, leftBoundary, rightBoundary);
                // One bad corner discards the whole result rather than leaving a partial range.
                if (result.isEmpty() || !exact(result.getAsLong())) {
                    return NumericRange.unbounded();
                }
                minimum = Math.min(minimum, result.getAsLong());
                maximum = Math.max(maximum, result.getAsLong());
            }
        }
        // The left unit is correct here: it equals the right unit for PLUS and MINUS, and it is
        // empty for MUL and DIV.
        return new NumericRange(
                Optional.of(boundary(minimum)),
                Optional.of(boundary(maximum)),
                false,
                NumericDirection.NONE,
                left.unit(),
                Optional.empty());
    }

    /**
     * Converts both declared bounds to grid units and records whether the interval counts as
     * integral.
     */
    private static Optional<Interval> interval(NumericRange range) {
        if (range.minimum().isEmpty() || range.maximum().isEmpty()) {
            return Optional.empty();
        }
        DecimalLiteral minimum = range.minimum().orElseThrow();
        DecimalLiteral maximum = range.maximum().orElseThrow();
        OptionalLong minimumGrid = gridValue(minimum.exactValue());
        OptionalLong maximumGrid = gridValue(maximum.exactValue());
        if (minimumGrid.isEmpty() || maximumGrid.isEmpty()) {
            return Optional.empty();
        }
        long lower = minimumGrid.getAsLong();
        long upper = maximumGrid.getAsLong();
        // Singletons use one quantum; a wider interval requires both declared quanta
        // to belong to the represented integer lattice.
        boolean integral = lower % GRID == 0 && upper % GRID == 0
                && (lower == upper || (integerQuantum(minimum) && integerQuantum(maximum)));
        return Optional.of(new Interval(lower, upper, integral));
    }

    /**
     * True when the literal was written, not computed, and its exponent covers all its fractional
     * digits, so its step is a whole number.
     */
    private static boolean integerQuantum(DecimalLiteral boundary) {
        DecimalPrecision precision = boundary.precision();
        return precision.origin() != PrecisionOrigin.COMPUTED
                && precision.exponent() >= precision.fractionalDigits();
    }

    /**
     * Returns the value times 1024 when that product is a whole number within the allowed range.
     * Values with more than 32 digits, with a scale outside -12..20, or with a magnitude above
     * 2048 are refused before multiplying.
     */
    private static OptionalLong gridValue(BigDecimal value) {
        if (value.precision() > 32 || value.scale() < -12 || value.scale() > 20
                || value.abs().compareTo(BigDecimal.valueOf(LIMIT / GRID)) > 0) {
            return OptionalLong.empty();
        }
        // 0.5 becomes 512 and is kept, while 0.1 becomes 102.4, still has a positive scale after
        // stripping, and is refused.
        BigDecimal scaled = value.multiply(GRID_DECIMAL).stripTrailingZeros();
        if (scaled.scale() > 0) {
            return OptionalLong.empty();
        }
        long grid = scaled.longValueExact();
        return exact(grid) ? OptionalLong.of(grid) : OptionalLong.empty();
    }

    /**
     * Zero always passes. Any other value must fit within LIMIT, have at most 11 significant bits,
     * and have at most 7 decimal digits once divided back by 1024. For example, 1536 is binary 11
     * followed by nine zeros, which is 2 significant bits, and 1.5 has 2 digits, so it is
     * accepted.
     */
    private static boolean exact(long grid) {
        long absolute = Math.abs(grid);
        if (absolute > LIMIT) {
            return false;
        }
        return absolute == 0 || 64 - Long.numberOfLeadingZeros(absolute)
                - Long.numberOfTrailingZeros(absolute) <= 11
                && decimalValue(grid).precision() <= 7;
    }

    private static OptionalLong operation(BinaryOperator operator, long left, long right) {
        return switch (operator) {
            case PLUS -> OptionalLong.of(left + right);
            case MINUS -> OptionalLong.of(left - right);
            // Both operands carry the 1024 factor, so one factor is divided back out. For example
            // 1536 * 2048 = 3145728, and 3145728 / 1024 = 3072, which is 1.5 * 2 = 3.
            case MUL -> exactQuotient(left * right, GRID);
            // The numerator is scaled first so the quotient keeps the 1024 factor. For example 1 /
            // 3 gives 1048576 / 3072, which does not divide evenly, so the result is empty.
            case DIV -> exactQuotient(left * GRID, right);
            default -> throw new IllegalArgumentException("not a numeric operator: " + operator);
        };
    }

    private static OptionalLong exactQuotient(long numerator, long denominator) {
        return numerator % denominator == 0 ? OptionalLong.of(numerator / denominator) : OptionalLong.empty();
    }

    private static BigDecimal decimalValue(long grid) {
        // Dividing by 1024, a power of two, always gives a terminating decimal, so divide without
        // a MathContext is exact here.
        return BigDecimal.valueOf(grid).divide(GRID_DECIMAL).stripTrailingZeros();
    }

    /**
     * Takes the lexeme and digit counts from the parsed text of the value, but forces the origin
     * to COMPUTED. Because of that, integerQuantum and NumericSubdivisions reject this bound as an
     * integer quantum.
     */
    private static DecimalLiteral boundary(long grid) {
        BigDecimal value = decimalValue(grid);
        DecimalLiteral representation = DecimalLiteral.parse(value.toString());
        DecimalPrecision precision = representation.precision();
        return new DecimalLiteral(representation.lexeme(), value,
                new DecimalPrecision(precision.fractionalDigits(), precision.exponent(), PrecisionOrigin.COMPUTED));
    }

    /**
     * Bounds are in grid units, not decimal values.
     */
    private record Interval(long minimum, long maximum, boolean integral) {
        boolean singleton() {
            return minimum == maximum;
        }
    }
}
