/*
 * Groups the semantic profile, the allowed language versions, the warning policy, the budget and
 * the overlays. defaults() allows ILI23 and ILI24 with warnings allowed, default limits and empty
 * overlays.
 */
package guru.interlis.compiler;

import guru.interlis.model.LanguageVersion;

import java.util.Objects;
import java.util.Set;

public record CompilerOptions(
    SemanticProfileId semanticProfile,
    Set<LanguageVersion> allowedLanguages,
    WarningPolicy warningPolicy,
    AnalysisBudget budget,
    SemanticOverlays overlays
) {
  public CompilerOptions {
    Objects.requireNonNull(semanticProfile, "semanticProfile");
    // The emptiness check runs on the stored copy.
    allowedLanguages = Set.copyOf(Objects.requireNonNull(allowedLanguages, "allowedLanguages"));
    if (allowedLanguages.isEmpty()) {
      throw new IllegalArgumentException("at least one language version must be allowed");
    }
    Objects.requireNonNull(warningPolicy, "warningPolicy");
    Objects.requireNonNull(budget, "budget");
    Objects.requireNonNull(overlays, "overlays");
  }

  public static CompilerOptions defaults() {
    return new CompilerOptions(SemanticProfileId.ILI_23_24_V1, Set.of(LanguageVersion.ILI23, LanguageVersion.ILI24), WarningPolicy.ALLOW_WARNINGS, AnalysisBudget.defaults(), SemanticOverlays.empty());
  }

  /**
   * Language literals are sorted so the string doesn't depend on set iteration order; the budget
   * part is the record's generated toString, which lists every limit.
   */
  public String fingerprint() {
    return "profile=" + semanticProfile.value()
        + ";languages=" + allowedLanguages.stream().map(LanguageVersion::literal).sorted().toList()
        + ";warnings=" + warningPolicy
        + ";budget=" + budget
        + ";overlays=" + overlays.fingerprint();
  }
}
