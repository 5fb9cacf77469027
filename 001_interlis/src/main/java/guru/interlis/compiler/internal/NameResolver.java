/*
 * Resolves names to symbol ids using lexical scope, model imports and topic inheritance over
 * `IndexedDeclarations`. It returns BOUND with one target, AMBIGUOUS with candidates sorted by id
 * value, or UNRESOLVED. The constructor turns the closure's import edges into a frozen map from
 * importing model id to its import targets, and drops edges whose ends are not indexed. Simple
 * names search the scope chain outward and then unqualified imports. Qualified names try the full
 * path, the owner's model prefix and each imported model's prefix, with a fallback that resolves
 * the qualifier as a topic.
 */
package guru.interlis.compiler.internal;

import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.syntax.NameSyntax;
import guru.interlis.syntax.TopicSyntax;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

final class NameResolver {
    private final IndexedDeclarations index;
    /**
     * For each importing model, its targets in edge order, each flagged with whether its import
     * site is unqualified.
     */
    private final Map<SymbolId, List<ImportTargets.Target>> importsByModel;

    NameResolver(IndexedDeclarations index, Closure closure) {
        this.index = Objects.requireNonNull(index, "index");
        var targets = new LinkedHashMap<SymbolId, List<ImportTargets.Target>>();
        for (var edge : closure.importEdges()) {
            var importer = index.findModelId(edge.importer().name(), edge.importer().declarationOffset(),
                    edge.importer().sourceId()).orElse(null);
            var target = index.findModelId(edge.target().name(), edge.target().declarationOffset(),
                    edge.target().sourceId()).orElse(null);
            if (importer != null && target != null) {
                targets.computeIfAbsent(importer, ignored -> new ArrayList<>())
                        .add(new ImportTargets.Target(target, edge.site().unqualified()));
            }
        }
        var frozen = new LinkedHashMap<SymbolId, List<ImportTargets.Target>>();
        targets.forEach((key, value) -> frozen.put(key, List.copyOf(value)));
        importsByModel = Map.copyOf(frozen);
    }

    Resolution resolve(SymbolId owner, NameSyntax name, Set<SymbolKind> expected) {
        return resolve(owner, name, expected, true);
    }

    Resolution resolve(SymbolId owner, NameSyntax name, Set<SymbolKind> expected,
            boolean relativeQualifiers) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(expected, "expected");
        var candidates = new LinkedHashSet<SymbolId>();
        var segments = name.segments().stream().map(NameSyntax.NameSegmentSyntax::text).toList();
        var joined = String.join(".", segments);
        // Requires at least one segment; `getFirst` throws on an empty list.
        if (segments.size() <= 1) {
            var simple = segments.getFirst();
            // The nearest scope with any match wins and shadows outer scopes. Several matches in
            // that scope end up AMBIGUOUS.
            for (var scope : scopeChain(owner)) {
                candidates.addAll(lexicalMembers(scope, simple, expected));
                if (!candidates.isEmpty()) {
                    break;
                }
            }
            // Imports are consulted only when no scope matched, and only unqualified imports
            // count, and only the direct children of the imported model. The same name in two such
            // imports gives AMBIGUOUS.
            for (var target : candidates.isEmpty() ? importsOf(owner) : List.<ImportTargets.Target>of()) {
                if (!target.unqualified()) {
                    continue;
                }
                for (var child : index.children(target.target())) {
                    if (child.name().equals(simple) && expected.contains(child.kind())) {
                        candidates.add(child.id());
                    }
                }
            }
        } else {
            // The full path must belong to the owner's own model or to a model it imports
            // directly.
            candidates.addAll(index.byQualifiedName(joined).stream()
                    .filter(declaration -> expected.contains(declaration.kind()))
                    .filter(declaration -> visibleModel(owner, declaration.id()))
                    .map(DeclInfo::id)
                    .toList());
            // With relative qualifiers, `T.C` inside model `M` is also tried as `M.T.C`. These
            // results, and the imported-prefix results below, are not filtered by `visibleModel`,
            // and all are unioned, so distinct hits make the result ambiguous.
            var modelPrefix = modelQualifiedName(owner);
            if (relativeQualifiers && !modelPrefix.isEmpty()) {
                candidates.addAll(index.byQualifiedName(modelPrefix + "." + joined).stream()
                        .filter(declaration -> expected.contains(declaration.kind()))
                        .map(DeclInfo::id)
                        .toList());
            }
            // Every import adds its prefix here, whether or not it was unqualified.
            for (var target : relativeQualifiers ? importsOf(owner) : List.<ImportTargets.Target>of()) {
                var targetName = modelQualifiedName(target.target());
                candidates.addAll(index.byQualifiedName(targetName + "." + joined).stream()
                        .filter(declaration -> expected.contains(declaration.kind()))
                        .map(DeclInfo::id)
                        .toList());
            }
        }
        // Fall back to resolving the qualifier as a topic and looking the last segment up in it.
        if (candidates.isEmpty() && segments.size() > 1 && (relativeQualifiers || segments.size() > 2)) {
            // The prefix keeps the name's id and range and drops the last segment; resolving it
            // may recurse further, and each step is one segment shorter. Without relative
            // qualifiers, only names of three or more segments fall back.
            var prefix = new NameSyntax(name.id(), name.range(),
                    name.segments().subList(0, name.segments().size() - 1));
            // Only a BOUND topic is searched; an ambiguous or unresolved qualifier adds nothing.
            var topic = resolve(owner, prefix, Set.of(SymbolKind.TOPIC), relativeQualifiers).target();
            if (topic.isPresent()) {
                candidates.addAll(topicMembers(topic.get(), segments.getLast(), expected, new LinkedHashSet<>()));
            }
        }
        // Sorting by id value makes ambiguity lists stable across runs.
        var ordered = candidates.stream().sorted(Comparator.comparing(SymbolId::value)).toList();
        if (ordered.size() == 1) {
            return new Resolution(Status.BOUND, Optional.of(ordered.getFirst()), List.of());
        }
        if (ordered.isEmpty()) {
            return new Resolution(Status.UNRESOLVED, Optional.empty(), List.of());
        }
        return new Resolution(Status.AMBIGUOUS, Optional.empty(), ordered);
    }

    /**
     * Like the lexical part of `resolve`, but it reports AMBIGUOUS at the first scope with several
     * matches, and never looks at imports. Qualified names are always UNRESOLVED here.
     */
    Resolution resolveLocal(SymbolId owner, NameSyntax name, Set<SymbolKind> expected) {
        if (name.segments().size() != 1) {
            return new Resolution(Status.UNRESOLVED, Optional.empty(), List.of());
        }
        var simple = name.segments().getFirst().text();
        for (var scope : scopeChain(owner)) {
            var candidates = lexicalMembers(scope, simple, expected);
            if (candidates.size() == 1) {
                return new Resolution(Status.BOUND, Optional.of(candidates.getFirst()), List.of());
            }
            if (candidates.size() > 1) {
                return new Resolution(Status.AMBIGUOUS, Optional.empty(),
                        candidates.stream().sorted(Comparator.comparing(SymbolId::value)).toList());
            }
        }
        return new Resolution(Status.UNRESOLVED, Optional.empty(), List.of());
    }

    /**
     * When the scope is a topic and TOPIC is not among the wanted kinds, members inherited from
     * base topics are found too. Otherwise only direct children count, which includes scopes
     * missing from the index.
     */
    private List<SymbolId> lexicalMembers(SymbolId scope, String name, Set<SymbolKind> kinds) {
        if (kinds.contains(SymbolKind.TOPIC) || index.byId(scope)
                .filter(declaration -> declaration.kind() == SymbolKind.TOPIC).isEmpty()) {
            return index.children(scope).stream()
                    .filter(child -> child.name().equals(name))
                    .filter(child -> kinds.contains(child.kind()))
                    .map(DeclInfo::id)
                    .toList();
        }
        return topicMembers(scope, name, kinds, new LinkedHashSet<>());
    }

    /**
     * `seen` stops cycles in the base-topic chain. A topic's own members shadow inherited ones,
     * and the base name is resolved from the topic itself, following it only when BOUND.
     */
    private List<SymbolId> topicMembers(SymbolId topic, String name, Set<SymbolKind> kinds, Set<SymbolId> seen) {
        if (!seen.add(topic)) {
            return List.of();
        }
        var local = index.children(topic).stream()
                .filter(child -> child.name().equals(name))
                .filter(child -> kinds.contains(child.kind()))
                .map(DeclInfo::id)
                .toList();
        if (!local.isEmpty()) {
            return local;
        }
        // The topic id must be indexed and its syntax must be a `TopicSyntax`; otherwise this
        // throws.
        var declaration = index.byId(topic).orElseThrow();
        var base = ((TopicSyntax) declaration.syntax()).baseTopic()
                .flatMap(baseName -> resolve(topic, baseName, Set.of(SymbolKind.TOPIC)).target());
        return base.map(baseTopic -> topicMembers(baseTopic, name, kinds, seen)).orElse(List.of());
    }

    /**
     * Matches by name alone across all sources, so one model name declared in two sources is
     * AMBIGUOUS.
     */
    Resolution resolveModel(String modelName) {
        var candidates = index.models().stream()
                .filter(entry -> entry.model().name().equals(modelName))
                .map(IndexedDeclarations.ModelEntry::id)
                .sorted(Comparator.comparing(SymbolId::value))
                .toList();
        if (candidates.size() == 1) {
            return new Resolution(Status.BOUND, Optional.of(candidates.getFirst()), List.of());
        }
        return candidates.isEmpty() ? new Resolution(Status.UNRESOLVED, Optional.empty(), List.of())
                : new Resolution(Status.AMBIGUOUS, Optional.empty(), candidates);
    }

    /**
     * Walks owner links outward from `owner` inclusive, capped at 32 entries, so cycles cannot
     * loop forever. An unindexed owner yields a chain of just itself.
     */
    private List<SymbolId> scopeChain(SymbolId owner) {
        var result = new ArrayList<SymbolId>();
        var guard = 0;
        for (var current = owner; current != null && guard++ < 32;) {
            result.add(current);
            var info = index.byId(current);
            if (info.isEmpty() || info.get().owner().isEmpty()) {
                break;
            }
            current = info.get().owner().get();
        }
        return result;
    }

    /**
     * Returns the qualified name of the nearest enclosing MODEL. It returns "" when a link is
     * unindexed or no model appears within 32 steps, and callers skip the prefix on "".
     */
    private String modelQualifiedName(SymbolId symbol) {
        var guard = 0;
        for (var current = symbol; current != null && guard++ < 32;) {
            var info = index.byId(current);
            if (info.isEmpty()) {
                return "";
            }
            if (info.get().kind() == SymbolKind.MODEL) {
                return info.get().qualifiedName();
            }
            current = info.get().owner().orElse(null);
        }
        return "";
    }

    /**
     * Imports of the model that contains `owner`; empty if that model has none or `owner` has no
     * model.
     */
    private List<ImportTargets.Target> importsOf(SymbolId owner) {
        return index.modelOfSymbol(owner)
                .map(model -> importsByModel.getOrDefault(model, List.of()))
                .orElse(List.of());
    }

    /**
     * Only the owner's own model and directly imported models count; imports of imports do not. A
     * target without a model is never visible.
     */
    private boolean visibleModel(SymbolId owner, SymbolId target) {
        var targetModel = index.modelOfSymbol(target);
        return targetModel.isPresent()
                && (targetModel.equals(index.modelOfSymbol(owner))
                || importsOf(owner).stream().anyMatch(item -> item.target().equals(targetModel.get())));
    }

    enum Status {
        BOUND,
        UNRESOLVED,
        AMBIGUOUS
    }

    /**
     * In this class, `target` is present only for BOUND and `candidates` is non-empty only for
     * AMBIGUOUS. The candidate list is copied on construction.
     */
    record Resolution(Status status, Optional<SymbolId> target, List<SymbolId> candidates) {
        Resolution {
            Objects.requireNonNull(status, "status");
            target = Objects.requireNonNull(target, "target");
            candidates = List.copyOf(Objects.requireNonNull(candidates, "candidates"));
        }
    }

    private static final class ImportTargets {
        record Target(SymbolId target, boolean unqualified) {
            Target {
                Objects.requireNonNull(target, "target");
            }
        }
    }
}
