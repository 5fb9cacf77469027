/*
 * Records which compiler, grammar, profile, resolver and options produced an analysis, plus one
 * fingerprint per source, with every part required non-null.
 */
package guru.interlis.compiler;

import guru.interlis.source.ContentFingerprint;
import guru.interlis.source.SourceId;

import java.util.Map;
import java.util.Objects;

public record AnalysisProvenance(
    String compilerVersion,
    String grammarVersion,
    String semanticProfile,
    String resolverFingerprint,
    String optionsFingerprint,
    Map<SourceId, ContentFingerprint> sourceFingerprints
) {
  public AnalysisProvenance {
    Objects.requireNonNull(compilerVersion, "compilerVersion");
    Objects.requireNonNull(grammarVersion, "grammarVersion");
    Objects.requireNonNull(semanticProfile, "semanticProfile");
    Objects.requireNonNull(resolverFingerprint, "resolverFingerprint");
    Objects.requireNonNull(optionsFingerprint, "optionsFingerprint");
    // Map.copyOf keeps an unmodifiable copy and throws on null keys or values, so later edits to
    // the caller's map don't show here.
    sourceFingerprints = Map.copyOf(Objects.requireNonNull(sourceFingerprints, "sourceFingerprints"));
  }
}
