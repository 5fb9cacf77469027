/*
 * Collects every model declared across a set of syntax snapshots and indexes them by model name
 * and by source id. Results follow source id value and then declaration offset, so they don't
 * depend on the order the snapshots arrive in. All collections are built once in the constructor
 * and frozen, and lookups for unknown keys return empty lists.
 */
package guru.interlis.compiler.internal;

import guru.interlis.source.SourceId;
import guru.interlis.source.SourceText;
import guru.interlis.syntax.ModelSyntax;
import guru.interlis.syntax.SyntaxSnapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

final class ModelIndex {
    private final List<ModelDecl> models;
    private final Map<String, List<ModelDecl>> byName;
    private final Map<SourceId, List<ModelDecl>> bySource;
    private final Set<SourceId> knownSources;

    ModelIndex(List<SyntaxSnapshot> snapshots) {
        var all = new ArrayList<ModelDecl>();
        var names = new LinkedHashMap<String, List<ModelDecl>>();
        var sources = new LinkedHashMap<SourceId, List<ModelDecl>>();
        var sorted = new ArrayList<SyntaxSnapshot>(Objects.requireNonNull(snapshots, "snapshots"));
        // Sorting snapshots by source id value makes the per-name and per-source lists come out in
        // source order. Within one source, models keep the order of `root().models()`.
        sorted.sort(Comparator.comparing(s -> s.source().id().value()));
        for (var snapshot : sorted) {
            SourceText source = snapshot.source();
            for (ModelSyntax model : snapshot.root().models()) {
                var declaration = new ModelDecl(model, source);
                all.add(declaration);
                names.computeIfAbsent(model.name(), ignored -> new ArrayList<>()).add(declaration);
                sources.computeIfAbsent(source.id(), ignored -> new ArrayList<>()).add(declaration);
            }
        }
        // The full list is additionally ordered by declaration offset inside each source.
        all.sort(Comparator.comparing((ModelDecl model) -> model.sourceId().value())
                .thenComparingInt(ModelDecl::declarationOffset));
        models = List.copyOf(all);
        var frozenNames = new LinkedHashMap<String, List<ModelDecl>>();
        names.forEach((name, values) -> frozenNames.put(name, List.copyOf(values)));
        // `Map.copyOf` drops the insertion order of the map; only the order inside each list
        // survives.
        byName = Map.copyOf(frozenNames);
        var frozenSources = new LinkedHashMap<SourceId, List<ModelDecl>>();
        sources.forEach((id, values) -> frozenSources.put(id, List.copyOf(values)));
        bySource = Map.copyOf(frozenSources);
        // This includes sources that declare no models, so `hasSource` can be true while
        // `bySource` is empty. Two snapshots with the same source id collapse to one entry here,
        // but their models appear twice in the lists.
        knownSources = Set.copyOf(sorted.stream().map(s -> s.source().id()).toList());
    }

    List<ModelDecl> all() {
        return models;
    }

    List<ModelDecl> byName(String name) {
        return byName.getOrDefault(name, List.of());
    }

    boolean hasSource(SourceId source) {
        return knownSources.contains(source);
    }

    List<ModelDecl> bySource(SourceId source) {
        return bySource.getOrDefault(source, List.of());
    }

    /**
     * Matches both the source revision and the offset, and returns the first hit in that source's
     * list.
     */
    Optional<ModelDecl> atLocation(SourceId source, long revision, int declarationOffset) {
        return bySource(source).stream().filter(model -> model.source().revision().value() == revision
                        && model.declarationOffset() == declarationOffset)
                .findFirst();
    }
}
