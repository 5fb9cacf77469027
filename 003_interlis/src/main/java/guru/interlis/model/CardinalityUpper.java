/*
 * Upper bound of a cardinality: either a finite BigInteger or unbounded. The factories build these
 * from long values.
 */
package guru.interlis.model;

import java.math.BigInteger;
import java.util.Objects;

public sealed interface CardinalityUpper permits CardinalityUpper.Finite, CardinalityUpper.Unbounded {
  /**
   * Rejects negative values; the check against the lower bound happens in Cardinality.
   */
  record Finite(BigInteger value) implements CardinalityUpper { public Finite { Objects.requireNonNull(value,"value"); if(value.signum()<0) throw new IllegalArgumentException("upper bound must be non-negative"); } }
  record Unbounded() implements CardinalityUpper {}
  static CardinalityUpper unbounded(){return new Unbounded();}
  static CardinalityUpper finite(long value){return new Finite(BigInteger.valueOf(value));}
}
