/*
 * Holds the validated result of a model resolution: pinned model versions per model name, digests
 * of the repository indexes read and, in format version 2, the search steps taken and the sources
 * that could not be loaded. The canonical constructor checks that version, profile and the v2-only
 * data agree, and turns every collection into an immutable copy.
 */
package guru.interlis.repository;

import guru.interlis.source.SourceId;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Immutable model version pins keyed by model name. */
public record ResolutionLock(
    Map<String, List<ModelPin>> models, Map<SourceId, ContentDigest> indexes,
    int formatVersion, String selectionProfile, List<RepositorySearchStep> steps,
    Map<SourceId, SourceLoadException.Reason> unavailable) {
  /** Selection profile of format version 2 locks. */
  public static final String ILI2C_PROFILE = "ili2c-5.6.9";

  public ResolutionLock(
      Map<String, List<ModelPin>> models, Map<SourceId, ContentDigest> indexes) {
    // Format version 1 with the explicit-v1 profile and no steps or unavailable sources.
    this(models, indexes, 1, "explicit-v1", List.of(), Map.of());
  }

  public ResolutionLock {
    Objects.requireNonNull(selectionProfile, "selectionProfile");
    if (formatVersion != 1 && formatVersion != 2) {
      throw new IllegalArgumentException("unsupported lock version");
    }
    // Version 1 accepts only explicit-v1 and version 2 only ILI2C_PROFILE.
    if (!selectionProfile.equals(formatVersion == 1 ? "explicit-v1" : ILI2C_PROFILE)) {
      throw new IllegalArgumentException("unsupported selection profile");
    }
    steps = List.copyOf(Objects.requireNonNull(steps, "steps"));
    unavailable = Map.copyOf(Objects.requireNonNull(unavailable, "unavailable"));
    // A source is either pinned with an index digest or listed as unavailable, never both.
    if (unavailable.keySet().stream().anyMatch(indexes::containsKey)) {
      throw new IllegalArgumentException("input cannot be both available and unavailable");
    }
    if (formatVersion == 1 && (!steps.isEmpty() || !unavailable.isEmpty())) {
      throw new IllegalArgumentException("v1 lock has v2 data");
    }
    Objects.requireNonNull(models, "models");
    LinkedHashMap<String, List<ModelPin>> copy = new LinkedHashMap<>();
    models.forEach((name, pins) -> {
      Objects.requireNonNull(name, "model name");
      List<ModelPin> values = List.copyOf(Objects.requireNonNull(pins, "model pins"));
      if (values.isEmpty()) {
        throw new IllegalArgumentException("empty model lock group");
      }
      HashSet<Identity> identities = new HashSet<>();
      for (ModelPin pin : values) {
        if (!name.equals(pin.modelName())) {
          throw new IllegalArgumentException("lock model key mismatch");
        }
        // Two pins with the same version and source are duplicates even if their digests differ.
        if (!identities.add(new Identity(pin.modelVersion(), pin.source()))) {
          throw new IllegalArgumentException("duplicate locked model identity");
        }
      }
      // Versions are compared as plain strings, so 10.0 sorts before 9.0; equal versions are
      // ordered by source value.
      copy.put(name, values.stream().sorted(Comparator.comparing(ModelPin::modelVersion)
          .thenComparing(pin -> pin.source().value())).toList());
    });
    models = Map.copyOf(copy);
    // File source keys are canonicalized, and keys that collapse to one file must carry the same
    // digest.
    indexes = SourceUris.pins(Objects.requireNonNull(indexes, "indexes"));
  }

  public static ResolutionLock current(
      Map<String, List<ModelPin>> models, Map<SourceId, ContentDigest> indexes,
      List<RepositorySearchStep> steps,
      Map<SourceId, SourceLoadException.Reason> unavailable) {
    return new ResolutionLock(models, indexes, 2, ILI2C_PROFILE, steps, unavailable);
  }

  private record Identity(String version, SourceId source) {}
}
