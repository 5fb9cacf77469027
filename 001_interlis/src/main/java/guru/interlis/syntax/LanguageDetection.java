/*
 * Holds the outcome of language version detection: the version, the header range, a detection
 * state and the raw version text. Every component except the state is optional.
 */
package guru.interlis.syntax;

import guru.interlis.model.LanguageVersion;
import guru.interlis.source.SourceRange;

import java.util.Objects;
import java.util.Optional;

/** Detected language version and detection state. */
public record LanguageDetection(
    Optional<LanguageVersion> version,
    Optional<SourceRange> headerRange,
    DetectionState state,
    Optional<String> rawVersion) {
  public LanguageDetection {
    version = Objects.requireNonNull(version, "version");
    headerRange = Objects.requireNonNull(headerRange, "headerRange");
    Objects.requireNonNull(state, "state");
    rawVersion = Objects.requireNonNull(rawVersion, "rawVersion");
    // Only DETECTED demands a version; other states may carry one or not.
    if (state == DetectionState.DETECTED && version.isEmpty()) {
      throw new IllegalArgumentException("detected language needs a version");
    }
  }

  /**
   * Builds the result for an absent header, with every optional empty and the state set to ABSENT.
   */
  public static LanguageDetection absent() {
    return new LanguageDetection(
        Optional.empty(), Optional.empty(), DetectionState.ABSENT, Optional.empty());
  }
}
