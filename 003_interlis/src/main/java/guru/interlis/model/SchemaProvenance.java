/*
 * Collects what a snapshot was produced from: compiler and grammar version strings, the semantic
 * profile, the root selectors, one content fingerprint per source, and fingerprints for the
 * resolver and the analysis options. The nested ModelSelectorView holds a root selector as plain
 * strings and Optionals, so this record needs no selector type of its own. All components are
 * checked for null and collections are frozen at construction.
 */
package guru.interlis.model;

import guru.interlis.source.ContentFingerprint;
import guru.interlis.source.SourceId;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Stabiler Herkunftsfingerprint des Snapshots.
 *
 * @param compilerVersion Compilerversion
 * @param grammarVersion Grammatikversion
 * @param semanticProfile Semantikprofil
 * @param roots Rootselektoren
 * @param sources verwendete Inhaltfingerprints
 * @param resolverFingerprint Datei-/Resolver-Fingerprint
 * @param optionsFingerprint relevante Analyseoptionen
 */
public record SchemaProvenance(
        String compilerVersion,
        String grammarVersion,
        String semanticProfile,
        List<ModelSelectorView> roots,
        Map<SourceId, ContentFingerprint> sources,
        String resolverFingerprint,
        String optionsFingerprint) {
    /** Erstellt eine validierte Herkunftsbeschreibung. */
    public SchemaProvenance {
        // The string components are only null-checked; blank strings are accepted here.
        Objects.requireNonNull(compilerVersion, "compilerVersion");
        Objects.requireNonNull(grammarVersion, "grammarVersion");
        Objects.requireNonNull(semanticProfile, "semanticProfile");
        // roots is copied into an unmodifiable list in the given order, so later changes to the
        // caller's list do not affect this record.
        roots = List.copyOf(Objects.requireNonNull(roots, "roots"));
        // Map.copyOf also throws on null keys or values, and the copy's iteration order is
        // unspecified, so any code needing a stable order of sources must sort the entries itself.
        sources = Map.copyOf(Objects.requireNonNull(sources, "sources"));
        Objects.requireNonNull(resolverFingerprint, "resolverFingerprint");
        Objects.requireNonNull(optionsFingerprint, "optionsFingerprint");
    }

    /** Entkoppelte Sicht auf einen Rootselektor. */
    public record ModelSelectorView(String kind, String modelName, Optional<String> modelVersion, Optional<String> source) {
        /** Erstellt eine validierte Selektorsicht. */
        public ModelSelectorView {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(modelName, "modelName");
            // A missing version or source is expressed by Optional.empty(), never null.
            modelVersion = Objects.requireNonNull(modelVersion, "modelVersion");
            source = Objects.requireNonNull(source, "source");
        }
    }
}
