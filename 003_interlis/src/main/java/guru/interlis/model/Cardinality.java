/*
 * Bounds as BigInteger, so values are not limited to the long range. The lower bound must be at
 * least 0, and a finite upper bound may not be below it.
 */
package guru.interlis.model;

import java.math.BigInteger;
import java.util.Objects;

public record Cardinality(BigInteger lower, CardinalityUpper upper) {
  public Cardinality {
    Objects.requireNonNull(lower,"lower"); Objects.requireNonNull(upper,"upper");
    if(lower.signum()<0) throw new IllegalArgumentException("lower bound must be non-negative");
    // For example, of(3, 2) throws here; an Unbounded upper bound skips this check.
    if(upper instanceof CardinalityUpper.Finite f && f.value().compareTo(lower)<0) throw new IllegalArgumentException("upper bound must not be below lower bound");
  }
  /**
   * A negative upper value fails earlier, inside CardinalityUpper.Finite.
   */
  public static Cardinality of(long lower, long upper){return new Cardinality(BigInteger.valueOf(lower),CardinalityUpper.finite(upper));}
  public static Cardinality exactly(long value){return of(value,value);}
  public static Cardinality unboundedFrom(long lower){return new Cardinality(BigInteger.valueOf(lower),CardinalityUpper.unbounded());}
}
