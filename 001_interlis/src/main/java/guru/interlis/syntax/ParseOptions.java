/*
 * Immutable settings for one parse request: a parse mode, an optional expected language version
 * and an analysis budget. defaults() builds the common case from a mode alone.
 */
package guru.interlis.syntax;

import guru.interlis.compiler.AnalysisBudget;
import guru.interlis.model.LanguageVersion;

import java.util.Objects;
import java.util.Optional;

/** Immutable options for one parse request. */
public record ParseOptions(
    ParseMode mode, Optional<LanguageVersion> expectedVersion, AnalysisBudget budget) {
  public ParseOptions {
    Objects.requireNonNull(mode, "mode");
    expectedVersion = Objects.requireNonNull(expectedVersion, "expectedVersion");
    Objects.requireNonNull(budget, "budget");
  }

  /** Creates parse options with no expected version and the default budget. */
  public static ParseOptions defaults(ParseMode mode) {
    // An empty expected version means no particular language version is required; the budget comes
    // from AnalysisBudget.defaults().
    return new ParseOptions(mode, Optional.empty(), AnalysisBudget.defaults());
  }
}
