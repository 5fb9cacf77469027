/*
 * Decides whether one unit converts to another by exactly a given factor. It ranks units by
 * dependency depth and expands the coarse unit at power +1 and the fine unit at power -1 into
 * decimal factors, named constants and leftover root units. It then divides the product of the
 * decimal factors by the period, using exact fractions. A result of 1 means MATCH. Every step and
 * every large multiplication or gcd is charged to work.checkpoint, so a budget in SemanticWork can
 * stop a long expansion. Dependency ranks are cached in ranks across calls on the same instance.
 */
package guru.interlis.compiler.internal;

import guru.interlis.model.RelationDecision;
import guru.interlis.model.SymbolId;
import guru.interlis.model.UnitRelation;
import guru.interlis.model.UnitSymbol;
import guru.interlis.model.internal.TypeCompatibility;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.TreeMap;

final class ExactUnitFactors {
  /**
   * UNKNOWN means the shown rules can prove neither an exact match nor a mismatch, for example
   * when base units or several constant kinds are left over.
   */
  enum Result { MATCH, MISMATCH, UNKNOWN }

  private final SemanticGraphRead state;
  private final SemanticWork work;
  /**
   * Dependency depth per unit. Units without dependencies get 0, and each other unit gets one more
   * than its deepest dependency.
   */
  private final Map<SymbolId, Integer> ranks = new HashMap<>();

  ExactUnitFactors(SemanticGraphRead state, SemanticWork work) { this.state = state; this.work = work; }

  /**
   * Returns MATCH when coarse expands to exactly period times fine. For example, if coarse is
   * derived from fine by MULTIPLY 60 and the period is 60, the leftover numbers are {60: 1 - 1},
   * which cancels to empty, so the product is 1/1.
   */
  Result compare(SymbolId coarse, SymbolId fine, BigDecimal period) {
    Optional<UnitRelation> relation = TypeCompatibility.unitRelation(coarse, fine, this::unit);
    if (relation.isEmpty()) return Result.UNKNOWN;
    // A disallowed relation is a MISMATCH only when the dimensions are proven different; otherwise
    // the answer stays UNKNOWN.
    if (relation.orElseThrow().decision() == RelationDecision.DISALLOWED)
      return TypeCompatibility.definitelyDifferentUnitDimensions(coarse, fine, this::unit, work::checkpoint) ? Result.MISMATCH : Result.UNKNOWN;
    // Identical units have factor 1, so only a period of exactly 1 can match.
    if (coarse.equals(fine)) return period.compareTo(BigDecimal.ONE) == 0 ? Result.MATCH : Result.MISMATCH;
    // Ranking fails on missing units or cycles, and the queue order below needs a rank for every
    // reachable unit.
    if (!(rank(coarse) && rank(fine))) return Result.UNKNOWN;

    // Higher-ranked units are expanded first, so every unit's power is fully accumulated before it is expanded.
    PriorityQueue<SymbolId> queue = new PriorityQueue<>(Comparator.<SymbolId>comparingInt(ranks::get).reversed()
        .thenComparing(SymbolId::value));
    // terms holds the signed powers still waiting for expansion, and roots holds units that cannot
    // be expanded. The other two maps hold the decimal factor and named constant powers. Zero
    // totals are always removed.
    Map<SymbolId, BigInteger> terms = new HashMap<>();
    Map<SymbolId, BigInteger> roots = new HashMap<>();
    TreeMap<BigDecimal, BigInteger> numbers = new TreeMap<>();
    EnumMap<UnitSymbol.ConstantKind, BigInteger> constants = new EnumMap<>(UnitSymbol.ConstantKind.class);
    enqueue(terms, queue, coarse, BigInteger.ONE);
    enqueue(terms, queue, fine, BigInteger.ONE.negate());
    while (!queue.isEmpty()) {
      work.checkpoint();
      SymbolId id = queue.remove();
      BigInteger power = terms.remove(id);
      // A unit can be queued more than once, or its pending power can cancel to zero, so stale
      // queue entries find nothing here.
      if (power == null) continue;
      UnitSymbol unit = unit(id);
      if (unit == null) return Result.UNKNOWN;
      // Units with a conversion function, and base units with neither a base nor components, stay
      // symbolic in roots, where opposite powers from the two sides cancel.
      if (unit.conversionFunction().isPresent() || (unit.derivedFrom().isEmpty() && unit.components().isEmpty()))
        add(roots, id, power);
      else if (unit.derivedFrom().isPresent()) {
        for (UnitSymbol.ConversionFactor factor : unit.conversionFactors()) {
          work.checkpoint();
          // Any operator other than MULTIPLY contributes the inverse power.
          BigInteger signed = factor.operator() == UnitSymbol.Operator.MULTIPLY ? power : power.negate();
          if (factor.kind() == UnitSymbol.ConstantKind.DECIMAL) {
            BigDecimal value = factor.decimal().orElseThrow().exactValue();
            // A zero factor has no inverse as a fraction, so no exact answer is attempted.
            if (value.signum() == 0) return Result.UNKNOWN;
            add(numbers, value, signed);
          } else add(constants, factor.kind(), signed);
        }
        enqueue(terms, queue, unit.derivedFrom().orElseThrow(), power);
      } else for (UnitSymbol.Component component : unit.components()) {
        work.checkpoint();
        enqueue(terms, queue, component.unit(), component.operator() == UnitSymbol.Operator.MULTIPLY ? power : power.negate());
      }
    }

    // Uncancelled roots mean the two units do not reduce to a pure number relative to each other.
    if (!roots.isEmpty()) return Result.UNKNOWN;
    // One leftover constant kind cannot cancel, but two or more might combine numerically, so that
    // case stays UNKNOWN.
    if (!constants.isEmpty()) return constants.size() == 1 ? Result.MISMATCH : Result.UNKNOWN;
    // Dividing by the period turns the check into product == 1.
    add(numbers, period, BigInteger.ONE.negate());
    Fraction result = new Fraction(BigInteger.ONE, BigInteger.ONE);
    for (Map.Entry<BigDecimal, BigInteger> entry : numbers.entrySet()) {
      work.checkpoint(); result = result.multiply(decimal(entry.getKey()).power(entry.getValue()));
    }
    // Fractions are reduced with a positive denominator, so numerator equals denominator only for
    // the value 1.
    return result.numerator.equals(result.denominator) ? Result.MATCH : Result.MISMATCH;
  }

  /**
   * Non-unit symbols yield null, which callers treat as UNKNOWN or as a ranking failure.
   */
  private UnitSymbol unit(SymbolId id) { work.checkpoint(); return state.symbol(id) instanceof UnitSymbol unit ? unit : null; }

  /**
   * These dependencies match how compare expands units. A unit with a conversion function is a
   * root and has none.
   */
  private static List<SymbolId> dependencies(UnitSymbol unit) {
    if (unit.conversionFunction().isPresent()) return List.of();
    if (unit.derivedFrom().isPresent()) return List.of(unit.derivedFrom().orElseThrow());
    return unit.components().stream().map(UnitSymbol.Component::unit).toList();
  }

  // Iterative depth-first ranking by dependency depth; fails on missing units and dependency cycles.
  private boolean rank(SymbolId root) {
    // Each unit is visited twice: on entry with exit false, and again with exit true after all its
    // dependencies have been pushed and ranked.
    record Visit(SymbolId id, boolean exit) {}
    ArrayDeque<Visit> pending = new ArrayDeque<>();
    HashSet<SymbolId> active = new HashSet<>();
    pending.push(new Visit(root, false));
    while (!pending.isEmpty()) {
      work.checkpoint();
      Visit visit = pending.pop();
      if (ranks.containsKey(visit.id())) continue;
      UnitSymbol unit = unit(visit.id());
      if (unit == null) return false;
      List<SymbolId> dependencies = dependencies(unit);
      if (!visit.exit()) {
        // Re-entering a unit that is still active means the dependency walk looped back on itself.
        if (!active.add(visit.id())) return false;
        pending.push(new Visit(visit.id(), true));
        for (SymbolId dependency : dependencies) if (!ranks.containsKey(dependency)) pending.push(new Visit(dependency, false));
        continue;
      }
      int rank = 0;
      // For example, a unit derived from a rank-0 unit and also composed with a rank-2 unit gets
      // rank 3.
      for (SymbolId dependency : dependencies) { work.checkpoint(); rank = Math.max(rank, ranks.get(dependency) + 1); }
      ranks.put(visit.id(), rank); active.remove(visit.id());
    }
    return true;
  }

  private static <K> void add(Map<K, BigInteger> terms, K key, BigInteger power) {
    BigInteger total = terms.getOrDefault(key, BigInteger.ZERO).add(power);
    if (total.signum() == 0) terms.remove(key); else terms.put(key, total);
  }

  private static void enqueue(Map<SymbolId, BigInteger> terms, PriorityQueue<SymbolId> queue, SymbolId id, BigInteger power) {
    // Queued only if the power is still non-zero after merging, so a term that cancels on arrival
    // is never expanded.
    add(terms, id, power); if (terms.containsKey(id)) queue.add(id);
  }

  private Fraction decimal(BigDecimal value) {
    // The value equals unscaled × 10^-scale. 0.25 gives 25/100, which reduces to 1/4. A value of
    // 1E+3 (scale -3) gives 1000/1.
    work.checkpoint(); int scale = value.scale(); chargeBits(4L * Math.abs((long) scale));
    BigInteger ten = BigInteger.TEN.pow(Math.abs(scale));
    return scale >= 0 ? new Fraction(value.unscaledValue(), ten) : new Fraction(product(value.unscaledValue(), ten), BigInteger.ONE);
  }

  private BigInteger gcd(BigInteger left, BigInteger right) {
    work.checkpoint();
    // Equal magnitudes and a magnitude of one are answered directly without charging the quadratic
    // cost.
    if (left.abs().equals(right.abs())) return left.abs();
    if (left.abs().equals(BigInteger.ONE) || right.abs().equals(BigInteger.ONE)) return BigInteger.ONE;
    charge(left.bitLength(), right.bitLength());
    return left.gcd(right);
  }

  private BigInteger product(BigInteger left, BigInteger right) {
    work.checkpoint(); charge(left.bitLength(), right.bitLength()); return left.multiply(right);
  }

  private void charge(long leftBits, long rightBits) {
    // Cost grows with the product of the bit lengths. Two 2048-bit operands cost 1 + 4194304 /
    // 4096 = 1025 checkpoints.
    long checkpoints = 1 + leftBits * rightBits / 4096;
    for (long i = 0; i < checkpoints; i++) work.checkpoint();
  }

  /**
   * One checkpoint per 64 bits, plus one.
   */
  private void chargeBits(long bits) { for (long i = 0; i < 1 + bits / 64; i++) work.checkpoint(); }

  /**
   * Always stored reduced and with a positive denominator; the constructor moves the sign to the
   * numerator.
   */
  private final class Fraction {
    final BigInteger numerator, denominator;
    Fraction(BigInteger n, BigInteger d) {
      if (d.signum() == 0) throw new IllegalArgumentException("zero denominator");
      if (d.signum() < 0) { n = n.negate(); d = d.negate(); }
      BigInteger common = gcd(n, d); numerator = n.divide(common); denominator = d.divide(common);
    }
    Fraction multiply(Fraction other) {
      // Cross-cancelling before multiplying keeps the intermediate products small.
      BigInteger first = gcd(numerator, other.denominator), second = gcd(other.numerator, denominator);
      return new Fraction(product(numerator.divide(first), other.numerator.divide(second)),
          product(denominator.divide(second), other.denominator.divide(first)));
    }
    Fraction power(BigInteger power) {
      work.checkpoint();
      Fraction base = this;
      // A negative exponent inverts the fraction; the constructor restores a positive denominator.
      if (power.signum() < 0) { base = new Fraction(denominator, numerator); power = power.negate(); }
      if (base.numerator.equals(base.denominator)) return base;
      Fraction result = new Fraction(BigInteger.ONE, BigInteger.ONE);
      // Square-and-multiply. Exponent 5 (binary 101) multiplies in base^1 and base^4, squaring
      // only while bits remain.
      while (power.signum() != 0) { work.checkpoint(); if (power.testBit(0)) result = result.multiply(base); power = power.shiftRight(1); if (power.signum() != 0) base = base.multiply(base); }
      return result;
    }
  }
}
