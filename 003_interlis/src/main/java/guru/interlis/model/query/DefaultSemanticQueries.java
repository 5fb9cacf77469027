/*
 * Answers semantic lookups (symbols, types, expressions, references, visible names, members)
 * against one SemanticGraph and wraps each outcome in a QueryResult. Queries that take a
 * snapshot-bearing ref first compare its snapshot with the graph's and throw
 * SnapshotMismatchException on a difference, so a ref from another snapshot is never looked up.
 * Name completion and member listing share scopeMembers, which gathers the symbols belonging to a
 * scope, and addVisible, which filters by prefix and skips names already taken in the same
 * namespace. Because of that, the order of addVisible calls decides which symbol shadows which.
 */
package guru.interlis.model.query;

import guru.interlis.model.BindingResolution;
import guru.interlis.model.EffectiveMember;
import guru.interlis.model.EffectiveType;
import guru.interlis.model.ExpressionRef;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.LookupKind;
import guru.interlis.model.ModelImport;
import guru.interlis.model.ModelSymbol;
import guru.interlis.model.NamePrefix;
import guru.interlis.model.NameReference;
import guru.interlis.model.NotAnalyzedReason;
import guru.interlis.model.Origin;
import guru.interlis.model.QualifiedName;
import guru.interlis.model.ReferenceId;
import guru.interlis.model.ScopeRef;
import guru.interlis.model.SemanticGraph;
import guru.interlis.model.SnapshotId;
import guru.interlis.model.SnapshotMismatchException;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.SymbolRef;
import guru.interlis.model.TopicSymbol;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeRef;
import guru.interlis.model.TypedExpression;
import guru.interlis.model.UnresolvedReason;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class DefaultSemanticQueries implements SemanticQueries {
    private final SemanticGraph graph;
    /**
     * Every query reads this graph and stamps its snapshot id on each SymbolRef it returns.
     */
    public DefaultSemanticQueries(SemanticGraph graph) { this.graph = Objects.requireNonNull(graph, "graph"); }
    @Override public SnapshotId snapshotId() { return graph.snapshotId(); }
    @Override public SemanticGraph graph() { return graph; }
    /**
     * resolveReference, findQualifiedName, rebindSymbol and symbolsWithPrefix never call this,
     * because their inputs carry no snapshot.
     */
    private void check(SnapshotId snapshot) { if (!graph.snapshotId().equals(snapshot)) throw new SnapshotMismatchException(graph.snapshotId(), snapshot); }

    /**
     * An id missing from the graph becomes Unresolved with UNKNOWN_ID and no candidates; type and
     * expression follow the same pattern.
     */
    @Override public QueryResult<Symbol> symbol(SymbolRef ref) {
        Objects.requireNonNull(ref, "ref"); check(ref.snapshot());
        return graph.symbol(ref.symbol()).<QueryResult<Symbol>>map(QueryResult.Known::new).orElseGet(() -> new QueryResult.Unresolved<>(UnresolvedReason.UNKNOWN_ID, List.of()));
    }

    @Override public QueryResult<TypeDescriptor> type(TypeRef ref) {
        Objects.requireNonNull(ref, "ref"); check(ref.snapshot());
        return graph.type(ref.type()).<QueryResult<TypeDescriptor>>map(QueryResult.Known::new).orElseGet(() -> new QueryResult.Unresolved<>(UnresolvedReason.UNKNOWN_ID, List.of()));
    }

    @Override public QueryResult<TypedExpression> expression(ExpressionRef ref) {
        Objects.requireNonNull(ref, "ref"); check(ref.snapshot());
        return graph.expression(ref.expression()).<QueryResult<TypedExpression>>map(QueryResult.Known::new).orElseGet(() -> new QueryResult.Unresolved<>(UnresolvedReason.UNKNOWN_ID, List.of()));
    }

    @Override public QueryResult<TypeDescriptor> declaredType(SymbolRef ref) {
        Objects.requireNonNull(ref, "ref"); check(ref.snapshot());
        // Two lookups are chained: declared type id, then descriptor. A miss at either step gives
        // NOT_A_TYPE, so a declared id without a descriptor looks the same as no declared type.
        return graph.declaredType(ref.symbol()).flatMap(graph::type).<QueryResult<TypeDescriptor>>map(QueryResult.Known::new).orElseGet(() -> new QueryResult.Unresolved<>(UnresolvedReason.NOT_A_TYPE, List.of()));
    }

    @Override public QueryResult<EffectiveType> effectiveType(SymbolRef ref) {
        Objects.requireNonNull(ref, "ref"); check(ref.snapshot());
        return graph.effectiveType(ref.symbol()).<QueryResult<EffectiveType>>map(QueryResult.Known::new).orElseGet(() -> new QueryResult.Unresolved<>(UnresolvedReason.NOT_A_TYPE, List.of()));
    }

    @Override public QueryResult<List<EffectiveMember>> effectiveMembers(SymbolRef viewable) {
        Objects.requireNonNull(viewable, "viewable"); check(viewable.snapshot());
        // The order of the checks matters: an unknown symbol is Unresolved, while a known symbol
        // whose effective members are not yet computed is NotAnalyzed with PENDING.
        if (graph.symbol(viewable.symbol()).isEmpty()) return new QueryResult.Unresolved<>(UnresolvedReason.UNKNOWN_ID, List.of());
        if (!graph.hasEffectiveMembers(viewable.symbol())) return new QueryResult.NotAnalyzed<>(NotAnalyzedReason.PENDING);
        return new QueryResult.Known<>(graph.effectiveMembers(viewable.symbol()));
    }

    @Override public QueryResult<SymbolRef> resolveReference(ReferenceId reference) {
        // Each BindingResolution variant maps one-to-one onto a QueryResult variant; unresolved
        // candidates are rebased onto the current snapshot.
        Objects.requireNonNull(reference, "reference");
        Optional<NameReference> maybe = graph.reference(reference);
        if (maybe.isEmpty()) return new QueryResult.Unresolved<>(UnresolvedReason.UNKNOWN_ID, List.of());
        BindingResolution resolution = maybe.get().resolution();
        return switch (resolution) {
            case BindingResolution.BoundTarget bound -> new QueryResult.Known<>(new SymbolRef(graph.snapshotId(), bound.target()));
            case BindingResolution.UnresolvedTarget unresolved -> new QueryResult.Unresolved<>(unresolved.reason(), unresolved.candidates().stream().map(id -> new SymbolRef(graph.snapshotId(), id)).toList());
            case BindingResolution.InvalidTarget invalid -> new QueryResult.Invalid<>(invalid.diagnosticIds());
            case BindingResolution.NotAnalyzedTarget notAnalyzed -> new QueryResult.NotAnalyzed<>(notAnalyzed.reason());
        };
    }

    /**
     * Sources are added from highest to lowest precedence: the scope and its owners outward, then
     * members of unqualified imports, then the model and imported model names as qualifiers, then
     * predefined top-level symbols. An earlier source therefore hides a later one with the same
     * namespace and name.
     */
    @Override public QueryResult<List<SymbolRef>> visibleSymbols(ScopeRef scope, NamePrefix prefix) {
        Objects.requireNonNull(scope, "scope"); Objects.requireNonNull(prefix, "prefix"); check(scope.snapshot());
        // The scope id's value is read as a SymbolId; a scope that names no symbol yields
        // UNKNOWN_ID.
        Symbol owner = graph.symbol(new SymbolId(scope.scope().value())).orElse(null);
        if (owner == null) return new QueryResult.Unresolved<>(UnresolvedReason.UNKNOWN_ID, List.of());
        var result = new ArrayList<SymbolRef>(); var names = new HashSet<String>(); var seen = new HashSet<SymbolId>(); ModelSymbol model = null;
        // The walk goes outward through owners, ends at a missing owner, and the seen set stops it
        // on an owner cycle. model ends as the last ModelSymbol met on the way out.
        for (Symbol current = owner; current != null && seen.add(current.id()); current = current.owner().flatMap(graph::symbol).orElse(null)) {
            addVisible(result, names, scopeMembers(current), prefix);
            if (current instanceof ModelSymbol selected) model = selected;
        }
        if (model != null) {
            // qualifiers starts with the model so its own name stays visible. Each resolvable
            // import target adds its name, but only unqualified imports add its members;
            // unresolvable targets are skipped.
            var importedMembers = new ArrayList<Symbol>(); var qualifiers = new ArrayList<Symbol>(); qualifiers.add(model);
            for (ModelImport imported : model.imports()) imported.targetModel().flatMap(graph::symbol).ifPresent(target -> {
                qualifiers.add(target);
                if (imported.unqualified()) importedMembers.addAll(scopeMembers(target));
            });
            addVisible(result, names, importedMembers, prefix);
            addVisible(result, names, qualifiers, prefix);
        }
        LanguageVersion language = owner.languageVersion();
        // Only ownerless predefined symbols of the scope owner's language version are offered, and
        // enum elements are left out.
        addVisible(result, names, graph.symbols().stream().filter(symbol -> symbol.origin() instanceof Origin.PredefinedOrigin).filter(symbol -> symbol.owner().isEmpty() && symbol.languageVersion() == language).filter(symbol -> symbol.kind() != SymbolKind.ENUM_ELEMENT).toList(), prefix);
        return new QueryResult.Known<>(List.copyOf(result));
    }

    /**
     * Directly owned symbols come first in graph order, then declared symbols of effective members
     * not already present. The LinkedHashMap keeps insertion order and drops duplicate ids.
     */
    private List<Symbol> scopeMembers(Symbol owner) {
        var result = new LinkedHashMap<SymbolId, Symbol>();
        graph.symbols().stream().filter(symbol -> symbol.owner().filter(owner.id()::equals).isPresent()).forEach(symbol -> result.put(symbol.id(), symbol));
        if (graph.hasEffectiveMembers(owner.id())) for (EffectiveMember member : graph.effectiveMembers(owner.id())) graph.symbol(member.declaredSymbol()).ifPresent(symbol -> result.putIfAbsent(symbol.id(), symbol));
        // Walk the base topic chain; inherited members are added unless a same-named member of the same namespace is already present.
        var seen = new HashSet<SymbolId>(); Symbol current = owner;
        // Stops when current is not a topic or has no base; seen holds topics already expanded, so
        // a cyclic base chain ends.
        while (current instanceof TopicSymbol topic && topic.baseTopic().isPresent() && seen.add(current.id())) {
            current = graph.symbol(topic.baseTopic().orElseThrow()).orElse(null); if (current == null) break;
            // occupied is rebuilt on every step, so members taken from a nearer base hide ones
            // further up. Example: T extends B extends A, with a class C in both B and A; only B's
            // C is added.
            SymbolId base = current.id(); Set<String> occupied = result.values().stream().map(symbol -> namespace(symbol.kind()) + ":" + symbol.name().value()).collect(Collectors.toSet());
            graph.symbols().stream().filter(symbol -> symbol.owner().filter(base::equals).isPresent()).filter(symbol -> !occupied.contains(namespace(symbol.kind()) + ":" + symbol.name().value())).forEach(symbol -> result.putIfAbsent(symbol.id(), symbol));
        }
        return List.copyOf(result.values());
    }

    @Override public QueryResult<List<SymbolRef>> membersOf(SymbolRef owner) {
        // An unknown owner or a snapshot mismatch surfaces through symbol(owner); map only
        // transforms a Known result. Synthetic names are dropped.
        return symbol(owner).map(value -> scopeMembers(value).stream().filter(member -> !member.name().synthetic()).map(member -> new SymbolRef(graph.snapshotId(), member.id())).toList());
    }

    /**
     * Candidates are sorted by name, then id, so the output is deterministic. New keys are
     * collected in local and merged into seen only after the loop, so two same-named symbols from
     * one source are both returned, while later sources are hidden. Example: a local class Color
     * hides an imported domain Color, since both are TYPE.
     */
    private void addVisible(List<SymbolRef> result, Set<String> seen, List<Symbol> candidates, NamePrefix prefix) {
        var local = new HashSet<String>();
        candidates.stream().filter(symbol -> !symbol.name().synthetic() && symbol.name().value().startsWith(prefix.value())).sorted(Comparator.comparing((Symbol symbol) -> symbol.name().value()).thenComparing(symbol -> symbol.id().value())).forEach(symbol -> {
            String key = namespace(symbol.kind()) + ":" + symbol.name().value();
            if (!seen.contains(key)) { result.add(new SymbolRef(graph.snapshotId(), symbol.id())); local.add(key); }
        });
        seen.addAll(local);
    }

    private static String namespace(SymbolKind kind) {
        // CLASS, STRUCTURE, ASSOCIATION, DOMAIN and VIEW share TYPE, so a class and a domain of
        // the same name collide. Other kinds form their own namespace, so TOPIC:X and MODEL:X both
        // stay visible.
        return switch (kind) { case CLASS, STRUCTURE, ASSOCIATION, DOMAIN, VIEW -> "TYPE"; case ATTRIBUTE, ROLE -> "MEMBER"; default -> kind.name(); };
    }

    @Override public List<SymbolRef> findQualifiedName(QualifiedName name) {
        Objects.requireNonNull(name, "name");
        // An unknown name yields an empty list; several ids can share a qualified name.
        return graph.qualifiedNames().getOrDefault(name, List.of()).stream().map(id -> new SymbolRef(graph.snapshotId(), id)).toList();
    }

    @Override public Optional<SymbolRef> rebindSymbol(SymbolId id) {
        Objects.requireNonNull(id, "id");
        // Yields a ref for the current snapshot only while the graph still holds the id; otherwise
        // empty.
        return graph.symbol(id).map(s -> new SymbolRef(graph.snapshotId(), s.id()));
    }

    @Override public List<NameReference> referencesTo(SymbolRef target) {
        Objects.requireNonNull(target, "target"); check(target.snapshot());
        // A reference counts if any of its segments targets the symbol, not only the last one;
        // results are ordered by source, then start offset.
        return graph.references().stream()
            .filter(ref -> ref.segments().stream().anyMatch(segment -> segment.target().filter(target.symbol()::equals).isPresent()))
            .sorted(Comparator.comparing((NameReference r) -> r.range().source().value()).thenComparingInt(r -> r.range().startOffset())).toList();
    }

    @Override public List<SymbolRef> symbolsWithPrefix(NamePrefix prefix, LookupKind kind) {
        Objects.requireNonNull(prefix, "prefix"); Objects.requireNonNull(kind, "kind");
        // Scans every symbol regardless of scope and orders by name, then id.
        return graph.symbols().stream()
            .filter(s -> s.name().value().startsWith(prefix.value())).filter(s -> matches(kind, s.kind()))
            .sorted(Comparator.comparing((Symbol s) -> s.name().value()).thenComparing(s -> s.id().value()))
            .map(s -> new SymbolRef(graph.snapshotId(), s.id())).toList();
    }

    private static boolean matches(LookupKind kind, SymbolKind symbolKind) {
        return switch (kind) {
            // TYPE and SCOPE accept the same kinds, and VALUE accepts every kind.
            case TYPE, SCOPE -> symbolKind == SymbolKind.CLASS || symbolKind == SymbolKind.STRUCTURE || symbolKind == SymbolKind.DOMAIN || symbolKind == SymbolKind.ASSOCIATION || symbolKind == SymbolKind.VIEW;
            case MEMBER -> symbolKind == SymbolKind.ATTRIBUTE || symbolKind == SymbolKind.ROLE;
            case MODEL -> symbolKind == SymbolKind.MODEL; case TOPIC -> symbolKind == SymbolKind.TOPIC; case VALUE -> true;
        };
    }
}
