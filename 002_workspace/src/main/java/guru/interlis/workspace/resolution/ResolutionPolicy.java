/*
 * Decides which model headers answer a by-name query: per-model selections complete or narrow the
 * query, and per-source priorities choose the winning sources among the matches. The fingerprint
 * hashes a canonical, sorted encoding of every component, so equal policies give equal strings
 * whatever their map order.
 */
package guru.interlis.workspace.resolution;

import guru.interlis.compiler.ModelSelector.ByName;
import guru.interlis.source.Hex;
import guru.interlis.source.Sha256;
import guru.interlis.source.SourceId;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Ordered source-selection policy.
 */
public record ResolutionPolicy(
        boolean preferWorkspaceSource,
        Map<String, ByName> modelSelections,
        Map<SourceId, Integer> sourcePriorities) {

    /**
     * With no selections or priorities, every source gets the default rank.
     */
    public ResolutionPolicy(boolean preferWorkspaceSource) {
        this(preferWorkspaceSource, Map.of(), Map.of());
    }

    public ResolutionPolicy {
        modelSelections = ownedMap(modelSelections, "modelSelections");
        sourcePriorities = ownedMap(sourcePriorities, "sourcePriorities");
        // Keys must equal the selection's model name, since lookups use the query's model name.
        modelSelections.forEach((name, selection) -> {
            if (!name.equals(selection.modelName()))
                throw new IllegalArgumentException("selection key differs from model name");
        });
        // Configured priorities are nonnegative, so with preferWorkspaceSource they always rank
        // after unconfigured sources, which get -1.
        sourcePriorities.values().forEach(priority -> {
            if (priority < 0) throw new IllegalArgumentException("repository priority must be nonnegative");
        });
    }
    /**
     * Rejects null maps, keys and values, then keeps an unmodifiable copy in the caller's
     * iteration order.
     */
    private static <K, V> Map<K, V> ownedMap(Map<K, V> input, String name) {
        Objects.requireNonNull(input, name).forEach((k, v) -> {
            Objects.requireNonNull(k, "map key");
            Objects.requireNonNull(v, "map value");
        });
        return Collections.unmodifiableMap(new LinkedHashMap<>(input));
    }

    public static ResolutionPolicy defaults() { return new ResolutionPolicy(true); }

    /** Complete an explicit by-name query with configured version/source selection. */
    public ByName qualify(ByName query) {
        Objects.requireNonNull(query, "query");
        var configured = modelSelections.get(query.modelName());
        if (configured == null) return query;
        // Query values win; the configured version and source hint only fill gaps the query leaves
        // empty.
        return new ByName(query.modelName(),
                query.modelVersion().or(configured::modelVersion),
                query.sourceHint().or(configured::sourceHint));
    }

    public List<ModelHeader> select(ByName query, List<ModelHeader> headers) {
        Objects.requireNonNull(query, "query");
        ByName configured = modelSelections.get(query.modelName());
        // Headers must satisfy both the query and any configured selection; sorting by source id,
        // then declaration offset, fixes the result order.
        var matches = headers.stream()
                .filter(h -> matches(query, h))
                .filter(h -> configured == null || matches(configured, h))
                .sorted(Comparator.comparing((ModelHeader h) -> h.source().value())
                        .thenComparingInt(ModelHeader::declarationOffset))
                .toList();
        // Lowest rank wins. Example: priorities {A:0, B:2} plus an unconfigured C give C rank -1
        // if preferWorkspaceSource, so only C remains; otherwise A and C tie at 0 and both stay.
        // No matches yields an empty list.
        int bestRank = matches.stream().mapToInt(h -> rank(h.source())).min().orElse(0);
        return matches.stream().filter(h -> rank(h.source()) == bestRank).toList();
    }

    private int rank(SourceId source) {
        return sourcePriorities.getOrDefault(source, preferWorkspaceSource ? -1 : 0);
    }

    private static boolean matches(ByName q, ModelHeader h) {
        // An absent version or hint matches anything; a present one must equal the header's.
        return q.modelName().equals(h.modelName())
                && q.modelVersion().filter(v -> !v.equals(h.modelVersion())).isEmpty()
                && q.sourceHint().filter(s -> !s.equals(h.source())).isEmpty();
    }

    public String fingerprint() {
        // Length-prefixed fields, counts and key-sorted entries keep the encoding unambiguous and
        // order-independent.
        var out = new StringBuilder("resolution-policy-v2");
        field(out, Boolean.toString(preferWorkspaceSource));
        field(out, Integer.toString(modelSelections.size()));
        modelSelections.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(e -> {
                field(out, e.getKey());
                optional(out, e.getValue().modelVersion());
                optional(out, e.getValue().sourceHint().map(SourceId::value));
            });
        field(out, Integer.toString(sourcePriorities.size()));
        sourcePriorities.entrySet().stream()
            .sorted(Map.Entry.comparingByKey(Comparator.comparing(SourceId::value)))
            .forEach(e -> {
                field(out, e.getKey().value());
                field(out, e.getValue().toString());
            });
        return "sha256:" + Hex.encode(
            Sha256.digestUtf16(out.toString()));
    }
    private static void field(StringBuilder out, String value) {
        out.append(value.length()).append(':').append(value);
    }
    /**
     * Optional.of("1.0") writes 7:present3:1.0; an empty one writes 6:absent.
     */
    private static void optional(StringBuilder out, Optional<String> value) {
        field(out, value.isPresent() ? "present" : "absent");
        value.ifPresent(v -> field(out, v));
    }
}
