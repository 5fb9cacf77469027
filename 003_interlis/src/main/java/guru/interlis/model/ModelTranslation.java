/*
 * Describes a TRANSLATION OF clause: the source model's name, its optional version, language and
 * resolved target, the correspondence links, and an optional origin.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** TRANSLATION OF clause. */
public record ModelTranslation(String sourceModel, Optional<String> sourceVersion,
        Optional<String> language, Optional<SymbolId> sourceTarget,
        List<TranslationLink> correspondences, Optional<Origin> origin) {
    /**
     * Convenience constructor for callers without an origin. It delegates with Optional.empty(),
     * so the canonical checks still run.
     */
    public ModelTranslation(String sourceModel, Optional<String> sourceVersion,
            Optional<String> language, Optional<SymbolId> sourceTarget,
            List<TranslationLink> correspondences) {
        this(sourceModel, sourceVersion, language, sourceTarget, correspondences, Optional.empty());
    }
    public ModelTranslation {
        Objects.requireNonNull(sourceModel, "sourceModel");
        // Whitespace-only names such as "  " are rejected as blank, along with names that have no
        // characters.
        if (sourceModel.isBlank()) throw new IllegalArgumentException("sourceModel must not be blank");
        sourceVersion = Objects.requireNonNull(sourceVersion, "sourceVersion");
        language = Objects.requireNonNull(language, "language");
        sourceTarget = Objects.requireNonNull(sourceTarget, "sourceTarget");
        // List.copyOf throws on a null list or null link and makes the stored list unmodifiable.
        correspondences = List.copyOf(correspondences);
        origin = Objects.requireNonNull(origin, "origin");
    }
}
