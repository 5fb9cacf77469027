/*
 * Immutable set of limits for one analysis run, covering source size, tokens, syntax nodes,
 * recovery, parse depth, semantic work, diagnostics and numeric literals. The compact constructor
 * rejects any non-positive limit and any total-source limit below the per-source limit. Each with
 * method builds a whole new record, so every copy passes the same checks.
 */
package guru.interlis.compiler;

public record AnalysisBudget(
    int maxSourceUtf16Length,
    long maxTotalSourceUtf16Length,
    long maxTokens,
    long maxSyntaxNodes,
    int maxRecoveryEvents,
    int maxParseRuleDepth,
    long maxSemanticWorkUnits,
    int maxDiagnostics,
    int maxNumericLiteralDigits,
    int maxAbsoluteDecimalExponent
) {
  public AnalysisBudget {
    // One non-positive field rejects the whole budget, so passing 0 or -1 can't switch a limit
    // off.
    if (maxSourceUtf16Length <= 0
        || maxTotalSourceUtf16Length <= 0
        || maxTokens <= 0
        || maxSyntaxNodes <= 0
        || maxRecoveryEvents <= 0
        || maxParseRuleDepth <= 0
        || maxSemanticWorkUnits <= 0
        || maxDiagnostics <= 0
        || maxNumericLiteralDigits <= 0
        || maxAbsoluteDecimalExponent <= 0) {
      throw new IllegalArgumentException("all analysis limits must be positive");
    }
    // Example: a per-source limit of 100 with a total of 50 throws, since one full-size source
    // could never fit in the total.
    if (maxTotalSourceUtf16Length < maxSourceUtf16Length) {
      throw new IllegalArgumentException("total source limit must allow one source");
    }
  }

  public static AnalysisBudget defaults() {
    return new AnalysisBudget(2_097_152, 8_388_608, 500_000, 750_000, 10_000, 256, 10_000_000, 1_000, 4_096, 100_000);
  }

  /**
   * This re-runs the constructor, so a value of 0 throws IllegalArgumentException.
   */
  public AnalysisBudget withMaxDiagnostics(final int value) {
    return new AnalysisBudget(maxSourceUtf16Length, maxTotalSourceUtf16Length, maxTokens, maxSyntaxNodes, maxRecoveryEvents, maxParseRuleDepth, maxSemanticWorkUnits, value, maxNumericLiteralDigits, maxAbsoluteDecimalExponent);
  }

  public AnalysisBudget withMaxTokens(final long value) {
    return new AnalysisBudget(maxSourceUtf16Length, maxTotalSourceUtf16Length, value, maxSyntaxNodes, maxRecoveryEvents, maxParseRuleDepth, maxSemanticWorkUnits, maxDiagnostics, maxNumericLiteralDigits, maxAbsoluteDecimalExponent);
  }

  public AnalysisBudget withMaxSemanticWorkUnits(final long value) {
    return new AnalysisBudget(maxSourceUtf16Length, maxTotalSourceUtf16Length, maxTokens, maxSyntaxNodes, maxRecoveryEvents, maxParseRuleDepth, value, maxDiagnostics, maxNumericLiteralDigits, maxAbsoluteDecimalExponent);
  }

  /**
   * The total is not raised along with this value, so a value above maxTotalSourceUtf16Length
   * throws.
   */
  public AnalysisBudget withMaxSourceUtf16Length(final int value) {
    return new AnalysisBudget(value, maxTotalSourceUtf16Length, maxTokens, maxSyntaxNodes, maxRecoveryEvents, maxParseRuleDepth, maxSemanticWorkUnits, maxDiagnostics, maxNumericLiteralDigits, maxAbsoluteDecimalExponent);
  }
}
