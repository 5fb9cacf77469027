/*
 * Bundles the repository configuration with per-model pins, per-source content pins and an
 * optional resolution lock. defaults() gives no pins and no lock.
 */
package guru.interlis.repository;

import guru.interlis.source.SourceId;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public record RepositoryResolveOptions(
        RepositoryConfig repositories,
        Map<String, ModelPin> modelPins,
        Map<SourceId, ContentDigest> sourcePins,
        Optional<ResolutionLock> lock
) {
    public RepositoryResolveOptions {
        Objects.requireNonNull(repositories, "repositories");
        modelPins = Map.copyOf(Objects.requireNonNull(modelPins, "modelPins"));
        sourcePins = SourceUris.pins(Objects.requireNonNull(sourcePins, "sourcePins"));
        lock = Objects.requireNonNull(lock, "lock");
        // Each model pin must sit under its own model name. For example, an entry keyed "Base"
        // whose pin names "Other" throws, so a lookup by name always finds a pin for that same
        // model.
        modelPins.forEach((name, pin) -> {
            if (!name.equals(pin.modelName())) throw new IllegalArgumentException("pin model key mismatch");
        });
    }

    public static RepositoryResolveOptions defaults(RepositoryConfig repositories) {
        return new RepositoryResolveOptions(repositories, Map.of(), Map.of(), Optional.empty());
    }
}
