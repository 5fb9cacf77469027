/*
 * Records a decimal's fractional digit count, its exponent and where the precision came from; only
 * the digit count is range-checked, and the exponent may have either sign.
 */
package guru.interlis.model;

import java.util.Objects;

/** Decimal precision together with where it came from. */
public record DecimalPrecision(int fractionalDigits, int exponent, PrecisionOrigin origin) {

  public DecimalPrecision {
    if (fractionalDigits < 0) throw new IllegalArgumentException("fractionalDigits must be non-negative");
    Objects.requireNonNull(origin, "origin");
  }
}
