/*
 * Records how far a parse got: consumed input, lexical and parse completeness, recovered ranges,
 * unsupported features, and whether a budget or cancellation stopped it. Instances are immutable,
 * and withUnsupported returns a new one.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.Objects;

public record SyntaxCoverage(boolean consumedEntireInput, boolean lexicallyComplete, boolean parseComplete,
    java.util.List<SourceRange> recoveredRanges, java.util.Set<String> unsupportedFeatures, boolean budgetExceeded,
    boolean cancelled) {
  public SyntaxCoverage {
    recoveredRanges = java.util.List.copyOf(Objects.requireNonNull(recoveredRanges, "recoveredRanges"));
    // Copying into a LinkedHashSet keeps the caller's order, so features are reported in the order
    // they were first added.
    unsupportedFeatures = java.util.Collections.unmodifiableSet(new java.util.LinkedHashSet<>(Objects.requireNonNull(unsupportedFeatures, "unsupportedFeatures")));
  }
  public static SyntaxCoverage complete() {
    return new SyntaxCoverage(true, true, true, java.util.List.of(), java.util.Set.of(), false, false);
  }
  /**
   * Both completeness flags are always false here, and there are no recovered ranges or
   * unsupported features.
   */
  public static SyntaxCoverage failed(boolean consumed, boolean budget, boolean cancelled) {
    return new SyntaxCoverage(consumed, false, false, java.util.List.of(), java.util.Set.of(), budget, cancelled);
  }
  public SyntaxCoverage withUnsupported(String feature) {
    var features = new java.util.LinkedHashSet<>(unsupportedFeatures); features.add(Objects.requireNonNull(feature, "feature"));
    return new SyntaxCoverage(consumedEntireInput, lexicallyComplete, parseComplete, recoveredRanges, features, budgetExceeded, cancelled);
  }
}
