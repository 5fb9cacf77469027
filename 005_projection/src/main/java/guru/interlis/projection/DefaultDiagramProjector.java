/*
 * Turns one snapshot of the semantic graph, taken from an analysis or from a checked schema, into
 * a diagram document of containers, nodes with member compartments, and edges, as the options
 * direct. project first checks the selection and the translation choice against the snapshot and
 * rejects the request before any work if they don't fit. It then builds a ProjectionState, which
 * collects translated labels and includes the selected symbols, expanding models and topics into
 * their members. For the neighbourhood scope it grows the diagram breadth-first over reference
 * adjacency, and only then adds edges; an optional compact pass rewrites associations afterwards.
 * All containers, nodes, edges and notices are shared mutable state inside ProjectionState, and a
 * single limited flag, raised when any budget runs out, stops further growth and marks the result
 * LIMITED.
 */
package guru.interlis.projection;

import guru.interlis.execution.CancellationToken;
import guru.interlis.model.AssociationSymbol;
import guru.interlis.model.AttributeSymbol;
import guru.interlis.model.Cardinality;
import guru.interlis.model.CardinalityUpper;
import guru.interlis.model.ClassSymbol;
import guru.interlis.model.ConstraintSymbol;
import guru.interlis.model.DomainReferenceType;
import guru.interlis.model.DomainSymbol;
import guru.interlis.model.EffectiveMember;
import guru.interlis.model.EffectiveMemberOrigin;
import guru.interlis.model.EnumerationType;
import guru.interlis.model.ErrorType;
import guru.interlis.model.ModelImport;
import guru.interlis.model.ModelSymbol;
import guru.interlis.model.ModelTranslation;
import guru.interlis.model.Origin;
import guru.interlis.model.PendingType;
import guru.interlis.model.ReferenceType;
import guru.interlis.model.RoleAggregation;
import guru.interlis.model.RoleSymbol;
import guru.interlis.model.SemanticGraph;
import guru.interlis.model.SnapshotId;
import guru.interlis.model.StructureValueType;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolRef;
import guru.interlis.model.TopicSymbol;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeId;
import guru.interlis.model.VersionManifest;
import guru.interlis.model.ViewSymbol;
import guru.interlis.model.query.QueryResult;
import guru.interlis.model.query.SemanticQueries;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRange;
import guru.interlis.source.SourceRevision;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Holds no fields; each call builds a fresh Context and ProjectionState, so nothing carries over
 * from one projection to the next.
 */
final class DefaultDiagramProjector implements DiagramProjector {
    @Override
    public DiagramProjectionOutcome project(DiagramInput input, DiagramOptions options, CancellationToken token) {
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(options, "options");
        Objects.requireNonNull(token, "token");
        // Normalises both input kinds into one Context, so the rest of the code never needs to
        // know where the graph came from.
        var context = context(input);
        var notices = new ArrayList<ProjectionNotice>();
        // Entries are checked in selection order, and the first stale one returns at once, so a
        // rejection carries exactly one notice even when several entries are stale.
        for (var selected : options.selection().symbols()) {
            if (!selected.snapshot().equals(context.snapshotId())) {
                return new DiagramProjectionOutcome.Rejected(List.of(new ProjectionNotice(
                    ProjectionNoticeCode.STALE_SELECTION, guru.interlis.diagnostics.Severity.ERROR,
                    "projection.staleSelection", List.of(selected.snapshot().value()), Optional.of(selected),
                    Optional.empty())));
            }
            // The snapshot matches but the id is absent from the graph; the code is still
            // STALE_SELECTION, but the argument is the symbol id rather than the snapshot value.
            if (context.graph().symbol(selected.symbol()).isEmpty()) {
                return new DiagramProjectionOutcome.Rejected(List.of(new ProjectionNotice(
                    ProjectionNoticeCode.STALE_SELECTION, guru.interlis.diagnostics.Severity.ERROR,
                    "projection.staleSelection", List.of(selected.symbol().value()), Optional.of(selected),
                    Optional.empty())));
            }
        }
        // The neighbourhood scope needs a depth and TRANSLATED labels need a translation model;
        // includeNeighbourhood and collectLabels rely on these being present when they call
        // orElseThrow.
        if ((options.scope() == DiagramScope.NEIGHBOURHOOD && options.neighbourhoodDepth().isEmpty())
            || (options.labelPolicy() == LabelPolicy.TRANSLATED && options.translationModel().isEmpty())) {
            return invalidOptions("projection.optionSelectionRequired");
        }
        // Checked whenever a translation model is given, whatever the label policy, because
        // ProjectionState collects labels from any translation model that is present.
        if (options.translationModel().isPresent()) {
            var selected = options.translationModel().orElseThrow();
            if (!selected.snapshot().equals(context.snapshotId())) {
                return invalidOptions("projection.staleTranslationSelection");
            }
            // The model must exist in the graph, be a ModelSymbol, and have a translation with a
            // source target and at least one correspondence, which makes the orElseThrow calls in
            // collectLabels unable to fail.
            if (!(context.graph().symbol(selected.symbol()).orElse(null) instanceof ModelSymbol model)
                || model.translation().isEmpty() || model.translation().orElseThrow().sourceTarget().isEmpty()
                || model.translation().orElseThrow().correspondences().isEmpty()) {
                return invalidOptions("projection.invalidTranslationSelection");
            }
        }
        // The same notices list is passed into the state, so warnings added during projection end
        // up in both the document and the outcome.
        var state = new ProjectionState(context, options, notices, token);
        // Symbols are included in selection order, and every map in the state keeps insertion
        // order, so the emitted containers and nodes follow that order.
        for (var selected : options.selection().symbols()) {
            token.throwIfCancellationRequested();
            state.include(selected.symbol());
        }
        // Runs after the selection is included, so the breadth-first search is seeded with every
        // node the selection produced, such as the members of a selected topic.
        if (options.scope() == DiagramScope.NEIGHBOURHOOD) state.includeNeighbourhood();
        // Edges come last because finishEdges walks the finished node set and may add external
        // stub nodes for their targets.
        state.finishEdges();
        if (options.associationPresentation() == AssociationPresentation.COMPACT_BINARY) {
            // Works on the state's node map and edge list in place, after all edges exist.
            CompactAssociationProjection.apply(context.graph(), state.nodes, state.edges, token);
        }
        // Read after every step, since completeness depends on the limited flag, on the notices
        // and on the status of each node.
        var completeness = state.completeness();
        var document = new DiagramDocument(VersionManifest.DIAGRAM_SCHEMA_VERSION, context.snapshotId(), context.sourceRevisions(), context.inputKind(),
            completeness, options.selection().symbols(), options.fingerprint(),
            state.containers.values().stream().toList(), state.nodes.values().stream().toList(), state.edges, notices);
        // List.copyOf gives the outcome an unmodifiable snapshot of the notices collected so far.
        return new DiagramProjectionOutcome.Produced(document, List.copyOf(notices));
    }

    /**
     * Every option error shares the UNSUPPORTED_PRESENTATION code and differs only in its message
     * key; it carries no arguments, symbol or range.
     */
    private static DiagramProjectionOutcome invalidOptions(String message) {
        return new DiagramProjectionOutcome.Rejected(List.of(new ProjectionNotice(
            ProjectionNoticeCode.UNSUPPORTED_PRESENTATION, guru.interlis.diagnostics.Severity.ERROR, message,
            List.of(), Optional.empty(), Optional.empty())));
    }

    /**
     * An analysis counts as complete only if its coverage has at least one entry and no incomplete
     * ones, so empty coverage counts as incomplete. A checked schema always counts as complete and
     * brings no diagnostics, so there nodeStatus can mark a node partial only through an error or
     * pending type.
     */
    private static Context context(DiagramInput input) {
        return switch (input) {
            case DiagramInput.FromAnalysis analysis -> new Context(analysis.snapshot().snapshotId(),
                analysis.snapshot().semanticGraph(), analysis.snapshot().queries(),
                analysis.snapshot().sourceRevisions(), InputKind.ANALYSIS,
                !analysis.snapshot().coverage().entries().isEmpty()
                    && analysis.snapshot().coverage().incompleteEntries().isEmpty(),
                analysis.snapshot().diagnostics());
            case DiagramInput.FromSchema schema -> new Context(schema.schema().snapshotId(),
                schema.schema().semanticGraph(), schema.schema().queries(), schema.schema().sourceRevisions(),
                InputKind.CHECKED_SCHEMA, true, List.of());
        };
    }

    /**
     * Carries the snapshot facts the projection needs: the graph and queries to resolve symbols,
     * the source revisions for the document, whether the input counts as complete, and the
     * diagnostics used to mark nodes as partial.
     */
    private record Context(SnapshotId snapshotId, SemanticGraph graph, SemanticQueries queries,
        Map<SourceId, SourceRevision> sourceRevisions, InputKind inputKind, boolean complete, List<guru.interlis.diagnostics.Diagnostic> diagnostics) {}

    /**
     * Holds the mutable state of one projection run. Containers are keyed by "container-" plus the
     * symbol id and nodes by "node-" plus the symbol id, which makes repeated includes of the same
     * symbol idempotent.
     */
    private static final class ProjectionState {
        private final Context context;
        private final DiagramOptions options;
        private final List<ProjectionNotice> notices;
        /**
         * Keyed by generated id, and insertion-ordered because the values are emitted in this
         * order.
         */
        private final Map<String, DiagramContainer> containers = new LinkedHashMap<>();
        private final Map<String, DiagramNode> nodes = new LinkedHashMap<>();
        private final List<DiagramEdge> edges = new ArrayList<>();
        /**
         * Ids of the edges already added; an edge whose id is already here is dropped, so the
         * first edge with a given id wins.
         */
        private final Set<String> edgeKeys = new LinkedHashSet<>();
        /**
         * Set once by limited() when any node, edge or member budget runs out, and never reset;
         * include, includeNode and the neighbourhood search stop growing once it is set.
         */
        private boolean limited;
        /**
         * Models and topics whose members were already included; this stops them from being
         * expanded twice and from recursing without end, and also gives the neighbourhood search
         * extra seeds.
         */
        private final Set<SymbolId> expandedContainers = new LinkedHashSet<>();
        /**
         * Maps an original symbol id to the symbol whose name is shown for it in place of the
         * original name.
         */
        private final Map<SymbolId, SymbolId> translatedLabels = new LinkedHashMap<>();
        private final CancellationToken token;

        private ProjectionState(Context context, DiagramOptions options, List<ProjectionNotice> notices,
                CancellationToken token) {
            this.token = token;
            this.context = context;
            this.options = options;
            this.notices = notices;
            // Labels are collected once and up front, so every later displayName call sees the
            // complete mapping; project has already confirmed that the model and its translation
            // exist.
            options.translationModel().ifPresent(model -> collectLabels(model.symbol()));
        }

        /**
         * First maps each original in the selected model's correspondences to its translated
         * symbol, then follows the chain of source targets, rewriting older originals to the
         * labels already known.
         */
        private void collectLabels(SymbolId selected) {
            var model = (ModelSymbol) context.graph().symbol(selected).orElseThrow();
            var translation = model.translation().orElseThrow();
            for (var correspondence : translation.correspondences()) {
                token.throwIfCancellationRequested();
                translatedLabels.put(correspondence.original(), correspondence.translated());
            }
            // Walk the chain of translated models so earlier originals also map to the selected labels.
            var visited = new LinkedHashSet<SymbolId>();
            var source = translation.sourceTarget().orElse(null);
            // visited.add stops the walk at the first repeated model, so a cyclic translation
            // chain ends instead of looping.
            while (source != null && visited.add(source)) {
                token.throwIfCancellationRequested();
                var symbol = context.graph().symbol(source).orElse(null);
                // The chain ends at a missing symbol, at a symbol that is not a model, or at a
                // model without a translation.
                if (!(symbol instanceof ModelSymbol ancestor) || ancestor.translation().isEmpty()) break;
                for (var correspondence : ancestor.translation().orElseThrow().correspondences()) {
                    token.throwIfCancellationRequested();
                    // Only an ancestor correspondence whose translated side is already a key is
                    // carried forward. For example, if the selected model maps p to q and its
                    // source maps r to p, the map gains r to q, so r is also labelled with q's
                    // name.
                    if (translatedLabels.containsKey(correspondence.translated())) {
                        translatedLabels.put(correspondence.original(),
                            translatedLabels.get(correspondence.translated()));
                    }
                }
                source = ancestor.translation().orElseThrow().sourceTarget().orElse(null);
            }
        }

        /**
         * Falls back to the symbol's own name when no label is mapped; a mapped target is assumed
         * to exist in the graph, because orElseThrow fails otherwise.
         */
        private String displayName(Symbol symbol) {
            var target = translatedLabels.get(symbol.id());
            return target == null
                ? symbol.name().value()
                : context.graph().symbol(target).orElseThrow().name().value();
        }

        /**
         * Builds an undirected graph between projectable symbols from the bound references, then
         * expands breadth-first from the included symbols up to the requested depth.
         */
        void includeNeighbourhood() {
            // Undirected adjacency between the projectable owners and targets of bound references.
            Map<SymbolId, java.util.Set<SymbolId>> adjacent = new LinkedHashMap<>();
            for (var reference : context.graph().references()) {
                token.throwIfCancellationRequested();
                // Only references bound to a target contribute; unresolved references are skipped.
                if (!(reference.resolution() instanceof guru.interlis.model.BindingResolution.BoundTarget bound)) continue;
                // The reference's original scope value is reused as a symbol id to find the symbol
                // that owns the reference.
                var owner = context.graph().symbol(new SymbolId(reference.originalScope().value())).orElse(null);
                // Skips references with no owner, declaration-end references, expression
                // references unless the owner is a view base, and import references when imports
                // are hidden. Because && binds tighter than ||, the view-base test applies only to
                // expression references.
                if (owner == null || reference.usage() == guru.interlis.model.ReferenceUsage.DECLARATION_END
                    || reference.usage() == guru.interlis.model.ReferenceUsage.EXPRESSION
                        && owner.kind() != guru.interlis.model.SymbolKind.VIEW_BASE
                    || reference.usage() == guru.interlis.model.ReferenceUsage.IMPORT && !options.showImports()) continue;
                // Both ends are lifted to projectable symbols, and self-links are dropped, so an
                // attribute referencing its own class adds no edge.
                var from = projectedOwner(owner);
                var to = projectedTarget(bound.target());
                if (from == null || to == null || from.equals(to)) continue;
                adjacent.computeIfAbsent(from, ignored -> new LinkedHashSet<>()).add(to);
                adjacent.computeIfAbsent(to, ignored -> new LinkedHashSet<>()).add(from);
            }
            // Breadth-first expansion from the selection up to the requested depth.
            var distance = new LinkedHashMap<SymbolId, Integer>();
            // Every seed gets distance 0: the selected ids, plus every symbol already projected as
            // a node, such as members added by expanding a selected topic.
            for (var selected : options.selection().symbols()) distance.put(selected.symbol(), 0);
            for (var node : nodes.values()) node.symbol().ifPresent(symbol -> distance.put(symbol.symbol(), 0));
            var queue = new ArrayDeque<SymbolId>(distance.keySet());
            // The search also stops as soon as a budget is exhausted, because include would add
            // nothing more.
            while (!queue.isEmpty() && !limited) {
                token.throwIfCancellationRequested();
                var current = queue.removeFirst();
                var currentDistance = distance.get(current);
                // Symbols at the depth limit are reached but never expanded. With depth 1, the
                // seeds at distance 0 add their neighbours at distance 1, and those neighbours are
                // then skipped here.
                if (currentDistance >= options.neighbourhoodDepth().orElseThrow()) continue;
                for (var next : adjacent.getOrDefault(current, Set.of())) {
                    token.throwIfCancellationRequested();
                    // putIfAbsent returns null only the first time a symbol is reached, so every
                    // symbol is included and queued at most once, at its shortest distance.
                    if (distance.putIfAbsent(next, currentDistance + 1) != null) continue;
                    // include can add far more than next itself: a whole model or topic with its
                    // members, or a node's owner chain. The two loops below catch those additions.
                    include(next);
                    queue.addLast(next);
                    // Every node that include created and that has no distance yet gets the same
                    // distance as next and is queued, so it can expand further within the depth.
                    for (var node : nodes.values()) {
                        token.throwIfCancellationRequested();
                        if (node.symbol().isPresent() && distance.putIfAbsent(node.symbol().orElseThrow().symbol(),
                            currentDistance + 1) == null) {
                            queue.addLast(node.symbol().orElseThrow().symbol());
                        }
                    }
                    // Containers expanded during include are given a distance and queued in the
                    // same way, so models and topics reached indirectly can also be expanded.
                    for (var container : expandedContainers) {
                        token.throwIfCancellationRequested();
                        if (distance.putIfAbsent(container, currentDistance + 1) == null) queue.addLast(container);
                    }
                }
            }
        }

        /**
         * Returns the id only for an existing symbol of a projectable kind that is not a
         * predefined domain, and null otherwise.
         */
        private SymbolId projectedTarget(SymbolId id) {
            var symbol = context.graph().symbol(id).orElse(null);
            return symbol == null || isPredefinedDomain(symbol) || !projectable(symbol.kind()) ? null : id;
        }

        /**
         * Climbs from a member up its owner chain through attributes, roles, parameters and view
         * bases until it reaches a projectable symbol. It returns null on a predefined domain, on
         * any other kind, on a missing owner, or on a repeated id in a cyclic chain.
         */
        private SymbolId projectedOwner(Symbol start) {
            var visited = new LinkedHashSet<SymbolId>();
            var current = start;
            while (current != null && visited.add(current.id())) {
                token.throwIfCancellationRequested();
                if (isPredefinedDomain(current)) return null;
                if (projectable(current.kind())) return current.id();
                if (!Set.of(guru.interlis.model.SymbolKind.ATTRIBUTE, guru.interlis.model.SymbolKind.ROLE,
                    guru.interlis.model.SymbolKind.PARAMETER, guru.interlis.model.SymbolKind.VIEW_BASE).contains(current.kind())) return null;
                current = current.owner().flatMap(context.graph()::symbol).orElse(null);
            }
            return null;
        }

        /**
         * Lists exactly the kinds that include turns into containers or nodes.
         */
        private boolean projectable(guru.interlis.model.SymbolKind kind) {
            return switch (kind) {
                case MODEL, TOPIC, CLASS, STRUCTURE, ASSOCIATION, DOMAIN, VIEW, LINE_FORM, METAOBJECT,
                    DRAWING_RULE, GRAPHIC, METADATA_BASKET -> true;
                default -> false;
            };
        }

        /**
         * Dispatches on symbol kind; ids missing from the graph, and kinds such as attributes or
         * roles, produce nothing.
         */
        void include(SymbolId id) {
            token.throwIfCancellationRequested();
            var symbol = context.graph().symbol(id).orElse(null);
            if (symbol == null) return;
            // A predefined domain is included only when it, or its owner, is itself one of the
            // selected symbols, so references to predefined types never drag them in.
            if (isPredefinedDomain(symbol)
                && options.selection().symbols().stream().noneMatch(selected -> selected.symbol().equals(id)
                    || symbol.owner().filter(selected.symbol()::equals).isPresent())) return;
            switch (symbol.kind()) {
                // Models and topics become containers, and their members are included recursively.
                case MODEL, TOPIC -> includeContainer(symbol);
                case CLASS, STRUCTURE, ASSOCIATION, DOMAIN, VIEW, LINE_FORM, METAOBJECT, DRAWING_RULE ->
                    includeNode(symbol);
                // A graphic also pulls in its drawing rules, and a metadata basket its objects,
                // each through include so budgets and deduplication still apply.
                case GRAPHIC -> { includeNode(symbol); ((guru.interlis.model.GraphicSymbol) symbol).rules().forEach(this::include); }
                case METADATA_BASKET -> { includeNode(symbol);
                    ((guru.interlis.model.MetadataBasketSymbol) symbol).objects().forEach(this::include); }
                default -> {
                }
            }
        }

        /**
         * The container is always ensured, but its members are expanded only on the first call;
         * later calls return once expandedContainers already holds the id.
         */
        private void includeContainer(Symbol symbol) {
            ensureContainer(symbol);
            if (!expandedContainers.add(symbol.id())) return;
            List<SymbolId> members = switch (symbol) {
                case ModelSymbol model -> model.members();
                case TopicSymbol topic -> topic.members();
                default -> List.of();
            };
            for (var member : members) {
                token.throwIfCancellationRequested();
                include(member);
                // Expansion stops as soon as any budget is exhausted, leaving the remaining
                // members out.
                if (limited) return;
            }
        }

        /**
         * Creates the container for a model or topic after first creating its model or topic
         * parent, so the parent id can be linked. For example, ensureContainer on topic T in model
         * M adds container-M and then container-T with parent container-M.
         */
        private void ensureContainer(Symbol symbol) {
            var id = "container-" + symbol.id().value();
            if (containers.containsKey(id)) return;
            var owner = symbol.owner();
            var parent = owner.map(value -> "container-" + value.value());
            if (parent.isPresent() && !containers.containsKey(parent.get()) && owner.isPresent()) {
                var parentSymbol = context.graph().symbol(owner.get()).orElse(null);
                if (parentSymbol != null && switch (parentSymbol.kind()) {
                    case MODEL, TOPIC -> true;
                    default -> false;
                }) {
                    ensureContainer(parentSymbol);
                }
            }
            // Any kind other than MODEL is recorded as a TOPIC container, and the parent is kept
            // only if its container now exists.
            containers.put(id, new DiagramContainer(id,
                symbol.kind() == guru.interlis.model.SymbolKind.MODEL
                    ? DiagramContainer.ContainerKind.MODEL
                    : DiagramContainer.ContainerKind.TOPIC,
                parent.filter(containers::containsKey), displayName(symbol), qualifiedName(symbol),
                Optional.of(new SymbolRef(context.snapshotId(), symbol.id())), anchor(symbol)));
        }

        /**
         * Prepares the owner before the node: a model or topic owner becomes a container, and any
         * other owner is included as a node first, recursively.
         */
        private void includeNode(Symbol symbol) {
            if (limited) return;
            var id = "node-" + symbol.id().value();
            if (nodes.containsKey(id)) return;
            var owner = symbol.owner().flatMap(context.graph()::symbol).orElse(null);
            if (owner != null && switch (owner.kind()) {
                case MODEL, TOPIC -> true;
                default -> false;
            }) {
                ensureContainer(owner);
            } else if (owner != null) {
                includeNode(owner);
            }
            // A node with no owner goes into container-model, and so does a node whose owner has
            // no container; for example, a node owned by class C looks up container-C, does not
            // find it, and falls back to the "Model" container.
            var containerId = owner == null
                ? "container-model"
                : "container-" + owner.id().value();
            if (!containers.containsKey(containerId)) {
                containers.put("container-model", new DiagramContainer("container-model",
                    DiagramContainer.ContainerKind.MODEL, Optional.empty(), "Model", "Model", Optional.empty(), Optional.empty()));
                containerId = "container-model";
            }
            var kind = nodeKind(symbol);
            // Hidden kinds are dropped only after their owners' containers and nodes were created,
            // so those remain in the diagram.
            if (!options.visibleKinds().contains(kind)) return;
            // The node budget is checked before compartments are built, so no member work is done
            // for a node that will not be added.
            if (nodes.size() >= options.budget().maxNodes()) { limited(); return; }
            var compartments = compartments(symbol);
            nodes.put(id, new DiagramNode(id, kind, containerId, displayName(symbol),
                qualifiedName(symbol), nodeStatus(symbol), Optional.of(new SymbolRef(context.snapshotId(), symbol.id())),
                compartments, anchor(symbol), symbol.header().modifiers()));
        }

        /**
         * Counts members across all compartments of one node. Each admit takes one slot, and once
         * maxMembersPerNode is reached every further admit fails and raises the limited flag; for
         * example, with a limit of 3, two attributes and one constraint are admitted and the
         * fourth member is refused.
         */
        private final class MemberBudget {
            private int admitted;

            boolean admit() {
                if (admitted >= options.budget().maxMembersPerNode()) {
                    limited();
                    return false;
                }
                admitted++;
                return true;
            }
        }

        /**
         * Members take budget slots in this order: attributes and roles, then constraints,
         * parameters, inline enumeration values, the domain type row, and domain enumeration
         * values. Compartments are emitted in a different order, with parameters first, so when
         * the budget is tight parameters are refused before attributes even though they are shown
         * above them.
         */
        private List<DiagramCompartment> compartments(Symbol symbol) {
            var budget = new MemberBudget();
            var attributes = new ArrayList<DiagramMember>();
            var roles = new ArrayList<DiagramMember>();
            var constraints = new ArrayList<DiagramMember>();
            switch (symbol) {
                case guru.interlis.model.ClassSymbol clazz -> {
                    addEffectiveMembers(symbol.id(), attributes, roles, budget);
                    addConstraints(clazz.constraints(), constraints, budget);
                }
                case guru.interlis.model.StructureSymbol structure -> {
                    addEffectiveMembers(symbol.id(), attributes, roles, budget);
                    addConstraints(structure.constraints(), constraints, budget);
                }
                case guru.interlis.model.AssociationSymbol association -> {
                    addEffectiveMembers(symbol.id(), attributes, roles, budget);
                    addConstraints(association.constraints(), constraints, budget);
                }
                case guru.interlis.model.ViewSymbol view -> {
                    addEffectiveMembers(symbol.id(), attributes, roles, budget);
                    addConstraints(view.constraints(), constraints, budget);
                }
                // Domains get neither effective members nor constraints; their type row and
                // enumeration values are added at the end.
                case guru.interlis.model.DomainSymbol ignored -> {
                }
                default -> {
                }
            }
            var compartments = new ArrayList<DiagramCompartment>();
            // Parameters are read only from the own declarations of classes and structures;
            // declarations that are not parameters are skipped without using budget.
            List<SymbolId> ownDeclarations = switch (symbol) {
                case guru.interlis.model.ClassSymbol clazz -> clazz.members();
                case guru.interlis.model.StructureSymbol structure -> structure.members();
                default -> List.of();
            };
            var parameters = new ArrayList<DiagramMember>();
            for (var id : ownDeclarations) {
                if (!(context.graph().symbol(id).orElse(null) instanceof guru.interlis.model.ParameterSymbol parameter)) continue;
                // Once the budget refuses a member, the remaining parameters are not tried.
                if (!budget.admit()) break;
                parameters.add(new DiagramMember("member-" + id.value(),
                    DiagramMember.MemberKind.PARAMETER, displayName(parameter),
                    options.showTypes() ? Optional.of(typeLabel(parameter.typeId())) : Optional.empty(),
                    Optional.empty(), id, symbol.id(), false, parameter.overrides().isPresent(), anchor(parameter)));
            }
            if (!parameters.isEmpty()) compartments.add(new DiagramCompartment(
                "comp-" + symbol.id().value() + "-parameters", DiagramCompartment.CompartmentKind.PARAMETERS, parameters));
            if (!attributes.isEmpty()) compartments.add(new DiagramCompartment(
                "comp-" + symbol.id().value() + "-attributes", DiagramCompartment.CompartmentKind.ATTRIBUTES, attributes));
            if (!roles.isEmpty()) compartments.add(new DiagramCompartment(
                "comp-" + symbol.id().value() + "-roles", DiagramCompartment.CompartmentKind.ROLES, roles));
            if (!constraints.isEmpty()) compartments.add(new DiagramCompartment(
                "comp-" + symbol.id().value() + "-constraints", DiagramCompartment.CompartmentKind.CONSTRAINTS, constraints));
            // Adds the values of enumeration-typed attributes as inline members. It scans only the
            // attributes already admitted, so an attribute dropped for budget contributes no
            // values either.
            var inlineValues = new ArrayList<DiagramMember>();
            for (var member : attributes) {
                if (!(context.graph().symbol(member.declaredSymbol()).orElse(null)
                    instanceof AttributeSymbol attribute)) continue;
                TypeDescriptor valueType = context.graph().type(attribute.declaredType()).orElse(null);
                var collectionVisited = new LinkedHashSet<TypeId>();
                // Collections are unwrapped down to their element type, for example a list of an
                // enumeration; visited stops a cyclic chain of collection types.
                while (valueType instanceof guru.interlis.model.CollectionType continuedCollection
                    && collectionVisited.add(valueType.id())) {
                    valueType = context.graph().type(continuedCollection.elementType()).orElse(null);
                }
                if (!(valueType instanceof EnumerationType type)) continue;
                for (var value : type.values()) {
                    token.throwIfCancellationRequested();
                    // A value's source range is looked up among the enumeration element
                    // declarations to find its declaring symbol; a value without a range, or with
                    // no match, falls back to the attribute.
                    var declaration = value.range().map(enumDeclarations()::get);
                    var declaredOwner = declaration.orElse(attribute);
                    var ownerVisited = new LinkedHashSet<SymbolId>();
                    // Climbs from the element declaration to the first attribute that encloses it,
                    // falling back to this attribute when an owner is missing or the chain
                    // repeats.
                    while (!(declaredOwner instanceof AttributeSymbol) && declaredOwner.owner().isPresent()
                        && ownerVisited.add(declaredOwner.id())) {
                        declaredOwner = context.graph().symbol(declaredOwner.owner().orElseThrow()).orElse(attribute);
                    }
                    // A value counts as inherited when its attribute member is inherited, or when
                    // the value was declared under another attribute, such as an extended
                    // enumeration.
                    boolean inherited = member.inherited() || !declaredOwner.id().equals(attribute.id());
                    if (inherited && options.inheritedMembers() == InheritedMembers.HIDE) continue;
                    if (!budget.admit()) break;
                    var valueAnchor = value.range().map(range -> new SourceAnchor(context.snapshotId(), range, Optional.empty()));
                    // The id extends the member id with the value's order, so the same attribute
                    // inherited into different owners gives distinct value ids; the label has the
                    // form attribute.value.
                    inlineValues.add(new DiagramMember(member.id() + "-enum-" + value.order(),
                        DiagramMember.MemberKind.ENUM_VALUE, displayName(attribute) + "."
                            + declaration.map(this::displayName).orElse(value.path()), Optional.empty(), Optional.empty(),
                        declaration.map(Symbol::id).orElse(attribute.id()), member.effectiveOwner(),
                        inherited, false, valueAnchor));
                }
            }
            if (!inlineValues.isEmpty()) compartments.add(new DiagramCompartment(
                "comp-" + symbol.id().value() + "-inline-enum", DiagramCompartment.CompartmentKind.ENUM_VALUES,
                inlineValues));
            // A domain uses one budget slot for its declared-type row; if the budget refuses it,
            // the row is left out and admit has already raised the limited flag.
            if (symbol instanceof guru.interlis.model.DomainSymbol domain) {
                if (budget.admit()) compartments.add(new DiagramCompartment("comp-" + symbol.id().value() + "-details", DiagramCompartment.CompartmentKind.DETAILS,
                    List.of(new DiagramMember("member-" + symbol.id().value() + "-type", DiagramMember.MemberKind.ATTRIBUTE,
                        "declared type", options.showTypes() ? Optional.of(typeLabel(domain.typeId())) : Optional.empty(),
                        Optional.empty(), domain.id(), domain.id(), false, false, anchor(domain)))));
            }
            if (!(symbol instanceof guru.interlis.model.DomainSymbol domain)) return compartments;
            TypeDescriptor valueType = context.graph().type(domain.typeId()).orElse(null);
            var visited = new LinkedHashSet<TypeId>();
            // Follows domain references to the final value type, so an enumeration behind an alias
            // domain is still listed; visited stops a cycle, and a target that is not a domain
            // ends the walk with null.
            while (valueType instanceof DomainReferenceType reference && visited.add(valueType.id())) {
                token.throwIfCancellationRequested();
                var target = context.graph().symbol(reference.targetDomain()).orElse(null);
                valueType = target instanceof guru.interlis.model.DomainSymbol targetDomain
                    ? context.graph().type(targetDomain.typeId()).orElse(null) : null;
            }
            if (!(valueType instanceof EnumerationType type)) return compartments;
            var values = new ArrayList<DiagramMember>();
            for (var value : type.values()) {
                token.throwIfCancellationRequested();
                var declaration = value.range().map(enumDeclarations()::get);
                // The origin is the element's own declaration when one is found, and the domain
                // otherwise.
                var origin = declaration.map(Symbol::id).orElse(domain.id());
                var declaredOwner = declaration.orElse(domain);
                var ownerVisited = new LinkedHashSet<SymbolId>();
                // Climbs to the first domain that encloses the element; if that is a different
                // domain, the value counts as inherited from it.
                while (!(declaredOwner instanceof guru.interlis.model.DomainSymbol) && declaredOwner.owner().isPresent()
                    && ownerVisited.add(declaredOwner.id())) {
                    token.throwIfCancellationRequested();
                    declaredOwner = context.graph().symbol(declaredOwner.owner().orElseThrow()).orElse(domain);
                }
                boolean inherited = !declaredOwner.id().equals(domain.id());
                if (inherited && options.inheritedMembers() == InheritedMembers.HIDE) continue;
                if (!budget.admit()) break;
                var valueAnchor = value.range().map(range -> new SourceAnchor(context.snapshotId(), range, Optional.empty()));
                values.add(new DiagramMember("member-" + domain.id().value() + "-enum-" + value.order(),
                    DiagramMember.MemberKind.ENUM_VALUE,
                    declaration.map(this::displayName).orElse(value.path()), Optional.empty(), Optional.empty(), origin,
                    domain.id(), inherited, false, valueAnchor));
            }
            if (!values.isEmpty()) compartments.add(new DiagramCompartment(
                "comp-" + domain.id().value() + "-enum", DiagramCompartment.CompartmentKind.ENUM_VALUES, values));
            return compartments;
        }

        /**
         * Builds the index from name range to enumeration element symbol once per state and reuses
         * it afterwards. putIfAbsent keeps the first symbol for a duplicated range, and the stored
         * map is an unmodifiable copy.
         */
        private Map<SourceRange, Symbol> enumDeclarations() {
            if (enumDeclarations != null) return enumDeclarations;
            var values = new LinkedHashMap<SourceRange, Symbol>();
            for (var symbol : context.graph().symbols()) {
                token.throwIfCancellationRequested();
                if (symbol instanceof guru.interlis.model.EnumElementSymbol) symbol.nameRange()
                    .ifPresent(range -> values.putIfAbsent(range, symbol));
            }
            enumDeclarations = Map.copyOf(values);
            return enumDeclarations;
        }

        /**
         * Stays null until enumDeclarations() is first called.
         */
        private Map<SourceRange, Symbol> enumDeclarations;

        /**
         * Effective members come from the semantic queries. If the result is not Known, the node
         * gets no attributes or roles at all, and members whose declared symbol is missing are
         * skipped.
         */
        private void addEffectiveMembers(SymbolId viewable, List<DiagramMember> attributes, List<DiagramMember> roles,
                MemberBudget budget) {
            var effective = context.queries().effectiveMembers(new SymbolRef(context.snapshotId(), viewable));
            if (!(effective instanceof QueryResult.Known<List<EffectiveMember>> known)) return;
            for (var effectiveMember : known.value()) {
                var declared = context.graph().symbol(effectiveMember.declaredSymbol()).orElse(null);
                if (declared == null) continue;
                boolean inherited = effectiveMember.origin() != EffectiveMemberOrigin.LOCAL;
                // Hidden inherited members are skipped before admit, so they use no budget.
                if (inherited && options.inheritedMembers() == InheritedMembers.HIDE) continue;
                boolean overridden = effectiveMember.overridden();
                // Only roles and attributes are projected from effective members; other kinds are
                // ignored.
                if (declared.kind() == guru.interlis.model.SymbolKind.ROLE) {
                    addRole(effectiveMember.declaredSymbol(), effectiveMember.effectiveOwner(), attributes, roles,
                        inherited, overridden, budget);
                } else if (declared.kind() == guru.interlis.model.SymbolKind.ATTRIBUTE) {
                    addAttribute(effectiveMember.declaredSymbol(), effectiveMember.effectiveOwner(), attributes,
                        inherited, overridden, budget);
                }
            }
        }

        /**
         * The kind is checked before the budget, so a non-attribute never uses a slot.
         */
        private void addAttribute(SymbolId id, SymbolId effectiveOwner, List<DiagramMember> target,
                boolean inherited, boolean overridden, MemberBudget budget) {
            if (!(context.graph().symbol(id).orElse(null) instanceof AttributeSymbol attribute)) return;
            if (!budget.admit()) return;
            target.add(new DiagramMember(memberId(id, effectiveOwner, inherited), DiagramMember.MemberKind.ATTRIBUTE,
                displayName(attribute),
                options.showTypes() ? Optional.of(typeLabel(attribute.declaredType())) : Optional.empty(),
                Optional.empty(), id, effectiveOwner, inherited, overridden, anchor(attribute)));
        }

        /**
         * A role shows its cardinality, when enabled, in the multiplicity position instead of a
         * type label, and is always placed in the roles list.
         */
        private void addRole(SymbolId id, SymbolId effectiveOwner, List<DiagramMember> attributes, List<DiagramMember> roles,
                boolean inherited, boolean overridden, MemberBudget budget) {
            if (!(context.graph().symbol(id).orElse(null) instanceof RoleSymbol role)) return;
            if (!budget.admit()) return;
            roles.add(new DiagramMember(memberId(id, effectiveOwner, inherited), DiagramMember.MemberKind.ROLE,
                displayName(role), Optional.empty(),
                options.showRoleCardinalities() ? Optional.of(format(role.cardinality())) : Optional.empty(),
                id, effectiveOwner, inherited, overridden, anchor(role)));
        }

        /**
         * An inherited member's id carries its effective owner, so one declaration inherited into
         * several nodes gets distinct ids: declared a1 in owner C2 gives "member-a1-in-C2", and a
         * local a1 gives "member-a1".
         */
        private static String memberId(SymbolId declared, SymbolId owner, boolean inherited) {
            return "member-" + declared.value() + (inherited ? "-in-" + owner.value() : "");
        }

        /**
         * Does nothing when constraints are hidden, so they then use no budget. The type label is
         * the simple class name of the constraint definition, and the owner falls back to the
         * constraint's own id.
         */
        private void addConstraints(List<SymbolId> ids, List<DiagramMember> target, MemberBudget budget) {
            if (!options.showConstraints()) return;
            for (var id : ids) {
                var symbol = context.graph().symbol(id).orElse(null);
                if (!(symbol instanceof ConstraintSymbol constraint)) continue;
                if (!budget.admit()) break;
                target.add(new DiagramMember("member-" + id.value(), DiagramMember.MemberKind.CONSTRAINT, displayName(constraint),
                    options.showTypes() ? Optional.of(constraint.definition().getClass().getSimpleName()) : Optional.empty(),
                    Optional.empty(), id, constraint.owner().orElse(id), false, false, anchor(constraint)));
            }
        }

        /**
         * Adds model and topic edges first, then edges for each node. It loops over a copy of the
         * nodes because ensureExternal adds stub nodes during the loop, and those stubs are never
         * visited as sources.
         */
        void finishEdges() {
            addModelEdges();
            for (var source : List.copyOf(nodes.values())) {
                token.throwIfCancellationRequested();
                if (source.symbol().isEmpty()) continue;
                var symbol = context.graph().symbol(source.symbol().get().symbol()).orElse(null);
                if (symbol == null) continue;
                // Attribute type edges come from the graph's effective members and ignore both the
                // inherited-members option and the member budget used for compartments.
                for (var member : context.graph().effectiveMembers(symbol.id())) {
                    var declaration = context.graph().symbol(member.declaredSymbol()).orElse(null);
                    if (declaration instanceof AttributeSymbol attribute) addAttributeTypeEdges(source.id(),
                        attribute, attribute.declaredType(), Optional.empty(), new LinkedHashSet<>());
                }
                // A domain gets an inheritance edge to its base domain, plus type edges for its
                // own declared type, just like an attribute.
                if (symbol instanceof DomainSymbol domain) {
                    domain.baseDomain().ifPresent(baseDomain -> addInheritance(source.id(), baseDomain));
                    addAttributeTypeEdges(source.id(), domain, domain.typeId(), Optional.empty(), new LinkedHashSet<>());
                } else if (symbol instanceof guru.interlis.model.GraphicSymbol graphic) {
                    graphic.baseGraphic().ifPresent(base -> addInheritance(source.id(), base));
                    graphic.basis().ifPresent(basis -> addMetadataReference(source.id(), graphic, basis, "basis"));
                } else if (symbol instanceof guru.interlis.model.DrawingRuleSymbol rule) {
                    rule.signatureClass().ifPresent(signature -> addMetadataReference(source.id(), rule, signature, "signature"));
                    // A drawing rule's owner is drawn as a reference labelled graphic; a meta
                    // object's owner below is labelled basket.
                    rule.owner().ifPresent(owner -> addMetadataReference(source.id(), rule, owner, "graphic"));
                    rule.overrides().ifPresent(override -> addInheritance(source.id(), override));
                } else if (symbol instanceof guru.interlis.model.MetadataBasketSymbol basket) {
                    basket.topic().ifPresent(topic -> addMetadataReference(source.id(), basket, topic, "topic"));
                    basket.baseBasket().ifPresent(base -> addInheritance(source.id(), base));
                } else if (symbol instanceof guru.interlis.model.MetaObjectSymbol object) {
                    object.objectClass().ifPresent(target -> addMetadataReference(source.id(), object, target, "class"));
                    object.owner().ifPresent(owner -> addMetadataReference(source.id(), object, owner, "basket"));
                } else if (symbol instanceof guru.interlis.model.LineFormSymbol form) {
                    form.segmentStructure().ifPresent(structure -> {
                        var targetNode = ensureExternal(structure, false);
                        // The id is fixed per source node, so a line form gets at most one segment
                        // edge.
                        if (targetNode != null) addEdge(new DiagramEdge("edge-" + source.id() + "-segment",
                            DiagramEdge.EdgeKind.REFERENCE, new DiagramEndpoint(source.id(), Optional.empty()),
                            new DiagramEndpoint(targetNode, Optional.empty()), Optional.of(new SymbolRef(context.snapshotId(), form.id())),
                            emptyEnd(), emptyEnd(), "segment", anchor(form)));
                    });
                } else if (symbol instanceof ClassSymbol clazz) {
                    clazz.baseType().ifPresent(base -> addInheritance(source.id(), base));
                } else if (symbol instanceof guru.interlis.model.StructureSymbol structure) {
                    structure.baseType().ifPresent(base -> addInheritance(source.id(), base));
                } else if (symbol instanceof guru.interlis.model.ViewSymbol view) {
                    view.baseView().ifPresent(base -> addInheritance(source.id(), base));
                    for (var basis : view.bases()) addViewDerivation(source.id(), basis);
                } else if (symbol instanceof AssociationSymbol association) {
                    association.derivedFrom().ifPresent(base -> addViewDerivation(source.id(), base));
                    association.baseAssociation().ifPresent(base -> addInheritance(source.id(), base));
                    // Roles are found among the association's effective members, and each role
                    // target gets its own edge.
                    for (var roleId : context.graph().effectiveMembers(association.id()).stream()
                        .map(EffectiveMember::declaredSymbol).toList()) {
                        if (context.graph().symbol(roleId).orElse(null) instanceof RoleSymbol role) {
                            addAssociationRole(source.id(), role);
                        }
                    }
                }
            }
        }

        /**
         * Walks a type recursively. A domain reference adds a DOMAIN_USE edge, unless the domain
         * is predefined, and continues into that domain's type; references and structure values
         * add an edge per target root; a collection recurses with its own cardinality. For
         * example, a bag {0..*} of structure S gives a STRUCTURE_COMPOSITION edge to S with {0..*}
         * on the target end.
         */
        private void addAttributeTypeEdges(String source, Symbol attribute, TypeId typeId,
                Optional<Cardinality> collection, Set<TypeId> visited) {
            token.throwIfCancellationRequested();
            // visited holds every type seen on this walk, so cyclic domain chains end.
            if (!visited.add(typeId)) return;
            var type = context.graph().type(typeId).orElse(null);
            if (type instanceof DomainReferenceType domain) {
                var target = context.graph().symbol(domain.targetDomain()).orElse(null);
                // isPredefinedDomain returns false for null, so an unresolved target still reaches
                // addTypeEdge, where ensureExternal records an unresolved-target notice.
                if (!isPredefinedDomain(target)) {
                    addTypeEdge(source, attribute, domain.targetDomain(), DiagramEdge.EdgeKind.DOMAIN_USE, Optional.empty());
                }
                if (target instanceof DomainSymbol declaration) {
                    addAttributeTypeEdges(source, attribute, declaration.typeId(), collection, visited);
                }
            } else if (type instanceof ReferenceType reference) {
                for (var targetRoot : reference.targetRoots()) {
                    addTypeEdge(source, attribute, targetRoot, DiagramEdge.EdgeKind.REFERENCE, collection);
                }
            } else if (type instanceof StructureValueType structure) {
                for (var targetRoot : structure.targetRoots()) {
                    addTypeEdge(source, attribute, targetRoot, DiagramEdge.EdgeKind.STRUCTURE_COMPOSITION, collection);
                }
            } else if (type instanceof guru.interlis.model.CollectionType nestedCollection) {
                addAttributeTypeEdges(source, attribute, nestedCollection.elementType(),
                    Optional.of(nestedCollection.cardinality()), visited);
            }
        }

        /**
         * The id joins source, attribute, kind and target, so one attribute can point to several
         * targets, and the same inherited attribute gives distinct edges from different nodes.
         */
        private void addTypeEdge(String source, Symbol attribute, SymbolId target, DiagramEdge.EdgeKind kind,
                Optional<Cardinality> cardinality) {
            var targetNode = ensureExternal(target, false);
            if (targetNode == null) return;
            addEdge(new DiagramEdge("edge-" + source + "-" + attribute.id().value() + "-" + kind + "-" + target.value(),
                kind, new DiagramEndpoint(source, Optional.empty()), new DiagramEndpoint(targetNode, Optional.empty()),
                Optional.of(new SymbolRef(context.snapshotId(), attribute.id())), emptyEnd(),
                new DiagramEdgeEnd(Optional.empty(), cardinality, RoleAggregation.NONE), displayName(attribute), anchor(attribute)));
        }

        /**
         * Works in batches because modelFrame and the topic-base handling add containers while the
         * loop runs; it repeats until every container, including newly added ones, has been
         * processed. For example, model A importing B adds container-B, and the next batch then
         * processes B's imports.
         */
        private void addModelEdges() {
            var visited = new LinkedHashSet<String>();
            while (true) {
                var batch = containers.values().stream().filter(container -> !visited.contains(container.id())).toList();
                if (batch.isEmpty()) break;
                for (var source : batch) {
                    token.throwIfCancellationRequested();
                    visited.add(source.id());
                    var symbol = source.symbol().flatMap(ref -> context.graph().symbol(ref.symbol())).orElse(null);
                    if (symbol instanceof ModelSymbol model) {
                        if (options.showImports()) for (var imported : model.imports()) {
                            // An import with no resolved target model gets a warning and a stub
                            // node instead of an edge.
                            if (imported.targetModel().isEmpty()) {
                                addMissingImport(source, model, imported);
                                continue;
                            }
                            var target = imported.targetModel().orElseThrow();
                            // modelFrame returns null for a target that is not a model, and then
                            // no edge is added.
                            var targetId = modelFrame(target);
                            if (targetId != null) addEdge(new DiagramEdge("edge-import-" + model.id().value() + "-" + target.value(),
                                DiagramEdge.EdgeKind.MODEL_IMPORT, new DiagramEndpoint(source.id(), Optional.empty()),
                                new DiagramEndpoint(targetId, Optional.empty()),
                                Optional.of(new SymbolRef(context.snapshotId(), model.id())), emptyEnd(), emptyEnd(),
                                imported.importedModel(), Optional.of(new SourceAnchor(context.snapshotId(), imported.range(), Optional.empty()))));
                        }
                        // A translated model gets an edge to the model it translates.
                        model.translation().flatMap(ModelTranslation::sourceTarget).ifPresent(target -> {
                            var targetId = modelFrame(target);
                            if (targetId != null) addEdge(new DiagramEdge("edge-translation-" + model.id().value() + "-" + target.value(),
                                DiagramEdge.EdgeKind.TRANSLATION, new DiagramEndpoint(source.id(), Optional.empty()),
                                new DiagramEndpoint(targetId, Optional.empty()),
                                Optional.of(new SymbolRef(context.snapshotId(), model.id())), emptyEnd(), emptyEnd(), "translation", anchor(model)));
                        });
                    } else if (symbol instanceof TopicSymbol topic) {
                        // For a topic that extends another, this ensures the base's model frame
                        // and a base topic container, without expanding the base, and links the
                        // two containers with an INHERITANCE edge.
                        topic.baseTopic().ifPresent(base -> {
                            var baseSymbol = context.graph().symbol(base).orElse(null);
                            if (baseSymbol == null) return;
                            baseSymbol.owner().ifPresent(this::modelFrame);
                            var baseContainer = "container-" + base.value();
                            containers.putIfAbsent(baseContainer, new DiagramContainer(baseContainer,
                                DiagramContainer.ContainerKind.TOPIC, baseSymbol.owner().map(id -> "container-" + id.value()),
                                displayName(baseSymbol), qualifiedName(baseSymbol), Optional.of(new SymbolRef(context.snapshotId(), base)), anchor(baseSymbol)));
                            addEdge(new DiagramEdge("edge-topic-inherits-" + topic.id().value() + "-" + base.value(),
                                DiagramEdge.EdgeKind.INHERITANCE, new DiagramEndpoint(source.id(), Optional.empty()),
                                new DiagramEndpoint(baseContainer, Optional.empty()), Optional.of(new SymbolRef(context.snapshotId(), topic.id())), emptyEnd(), emptyEnd(), "extends", anchor(topic)));
                        });
                    }
                }
            }
        }

        /**
         * A node is PARTIAL when its declared type is an error or pending type, or when an error
         * diagnostic's primary range overlaps the symbol's declared range in the same source and
         * revision. The overlap test is half-open: a declaration at 10..20 overlaps a diagnostic
         * at 19..25 but not one at 20..25.
         */
        private DiagramNodeStatus nodeStatus(Symbol symbol) {
            var type = context.graph().declaredType(symbol.id()).flatMap(context.graph()::type).orElse(null);
            if (type instanceof ErrorType || type instanceof PendingType) return DiagramNodeStatus.PARTIAL;
            if (symbol.origin() instanceof Origin.DeclaredOrigin declared) {
                for (var diagnostic : context.diagnostics()) {
                    token.throwIfCancellationRequested();
                    var location = diagnostic.primaryRange().orElse(null);
                    var declaration = declared.range();
                    if (diagnostic.severity() == guru.interlis.diagnostics.Severity.ERROR && location != null
                            && location.source().equals(declaration.source())
                            && location.revision().equals(declaration.revision())
                            && location.startOffset() < declaration.endOffset()
                            && location.endOffset() > declaration.startOffset()) {
                        return DiagramNodeStatus.PARTIAL;
                    }
                }
            }
            return DiagramNodeStatus.RESOLVED;
        }

        /**
         * The warning is added even when the node budget then blocks the stub. The stub id
         * combines the importing model and the imported name, and putIfAbsent plus edge
         * deduplication keep one stub and one edge per pair.
         */
        private void addMissingImport(DiagramContainer source, ModelSymbol model, ModelImport imported) {
            notices.add(new ProjectionNotice(ProjectionNoticeCode.UNRESOLVED_TARGET, guru.interlis.diagnostics.Severity.WARNING,
                "projection.unresolvedImport", List.of(imported.importedModel()),
                Optional.of(new SymbolRef(context.snapshotId(), model.id())), Optional.of(imported.range())));
            if (nodes.size() >= options.budget().maxNodes()) { limited(); return; }
            var container = "container-external";
            var id = "stub-import-" + model.id().value() + "-" + imported.importedModel();
            containers.putIfAbsent(container, new DiagramContainer(container,
                DiagramContainer.ContainerKind.MODEL, Optional.empty(), "External", "External", Optional.empty(), Optional.empty()));
            nodes.putIfAbsent(id, new DiagramNode(id, DiagramNodeKind.EXTERNAL_REFERENCE, container,
                imported.importedModel(), imported.importedModel(), DiagramNodeStatus.UNRESOLVED, Optional.empty(),
                List.of(), Optional.empty(), Set.of()));
            addEdge(new DiagramEdge("edge-" + id, DiagramEdge.EdgeKind.MODEL_IMPORT,
                new DiagramEndpoint(source.id(), Optional.empty()), new DiagramEndpoint(id, Optional.empty()),
                Optional.of(new SymbolRef(context.snapshotId(), model.id())), emptyEnd(), emptyEnd(), imported.importedModel(),
                Optional.of(new SourceAnchor(context.snapshotId(), imported.range(), Optional.empty()))));
        }

        /**
         * Under WITH_DEPENDENCIES the target model is fully included, with its members expanded;
         * otherwise only an empty frame container is ensured. putIfAbsent keeps any container
         * already made for the model. It returns the container id, or null for a non-model.
         */
        private String modelFrame(SymbolId target) {
            var symbol = context.graph().symbol(target).orElse(null);
            if (!(symbol instanceof ModelSymbol)) return null;
            if (options.scope() == DiagramScope.WITH_DEPENDENCIES) include(target);
            var id = "container-" + target.value();
            containers.putIfAbsent(id, new DiagramContainer(id, DiagramContainer.ContainerKind.MODEL, Optional.empty(),
                displayName(symbol), qualifiedName(symbol), Optional.of(new SymbolRef(context.snapshotId(), target)), anchor(symbol)));
            return id;
        }

        private void addViewDerivation(String source, SymbolId baseId) {
            // The id is assumed to name a view base in the graph; orElseThrow or the cast fails
            // otherwise.
            var base = (ViewSymbol.Base) context.graph().symbol(baseId).orElseThrow();
            var target = ensureExternal(base.target(), false);
            if (target == null) return;
            addEdge(new DiagramEdge("edge-" + source + "-derives-" + baseId.value(), DiagramEdge.EdgeKind.VIEW_DERIVATION,
                new DiagramEndpoint(source, Optional.empty()), new DiagramEndpoint(target, Optional.empty()),
                Optional.of(new SymbolRef(context.snapshotId(), base.id())), emptyEnd(), emptyEnd(), displayName(base), anchor(base)));
        }

        /**
         * The edge id uses the target node id, and the edge carries no symbol reference or anchor.
         */
        private void addInheritance(String source, SymbolId baseId) {
            var target = ensureExternal(baseId, false);
            if (target == null) return;
            addEdge(new DiagramEdge("edge-" + source + "-inherits-" + target, DiagramEdge.EdgeKind.INHERITANCE,
                new DiagramEndpoint(source, Optional.empty()), new DiagramEndpoint(target, Optional.empty()),
                Optional.empty(), emptyEnd(), emptyEnd(), "extends", Optional.empty()));
        }

        /**
         * A role with several target roots produces one edge per target.
         */
        private void addAssociationRole(String association, RoleSymbol role) {
            for (var target : role.targetRoots()) addAssociationRoleTarget(association, role, target);
        }

        private void addAssociationRoleTarget(String association, RoleSymbol role, SymbolId targetId) {
            var target = ensureExternal(targetId, true);
            if (target == null) return;
            // The role's name, cardinality and aggregation are placed on the target end; the
            // association end stays empty.
            var end = new DiagramEdgeEnd(Optional.of(displayName(role)), Optional.of(role.cardinality()), role.aggregation());
            addEdge(new DiagramEdge("edge-" + association + "-" + role.id().value() + "-" + targetId.value(),
                DiagramEdge.EdgeKind.ASSOCIATION_ROLE, new DiagramEndpoint(association, Optional.empty()),
                new DiagramEndpoint(target, Optional.empty()), Optional.of(new SymbolRef(context.snapshotId(), role.id())),
                emptyEnd(), end, displayName(role), anchor(role)));
        }

        /**
         * Reuses an existing node, or else adds an EXTERNAL_REFERENCE stub in the shared External
         * container. It returns null for a missing symbol, with a warning, for a predefined
         * domain, for a kind that is not visible, except topics, which are always allowed, and
         * when the node budget is full.
         */
        private String ensureExternal(SymbolId id, boolean association) {
            var nodeId = "node-" + id.value();
            if (nodes.containsKey(nodeId)) return nodeId;
            var symbol = context.graph().symbol(id).orElse(null);
            if (symbol == null) {
                notices.add(new ProjectionNotice(ProjectionNoticeCode.UNRESOLVED_TARGET,
                    guru.interlis.diagnostics.Severity.WARNING, "projection.unresolvedTarget", List.of(id.value()),
                    Optional.empty(), Optional.empty()));
                return null;
            }
            if (isPredefinedDomain(symbol)) return null;
            var kind = nodeKind(symbol);
            if (!options.visibleKinds().contains(kind)
                && !(symbol instanceof TopicSymbol)) return null;
            if (nodes.size() >= options.budget().maxNodes()) { limited(); return null; }
            var containerId = "container-external";
            containers.putIfAbsent(containerId, new DiagramContainer(containerId,
                DiagramContainer.ContainerKind.MODEL, Optional.empty(), "External", "External", Optional.empty(), Optional.empty()));
            nodes.put(nodeId, new DiagramNode(nodeId, DiagramNodeKind.EXTERNAL_REFERENCE, containerId,
                displayName(symbol), qualifiedName(symbol), nodeStatus(symbol), Optional.of(new SymbolRef(context.snapshotId(), symbol.id())),
                List.of(), anchor(symbol), symbol.header().modifiers()));
            return nodeId;
        }

        /**
         * The edge budget is checked before deduplication, so even a duplicate arriving when the
         * list is full raises the limited flag.
         */
        private void addEdge(DiagramEdge edge) {
            if (edges.size() >= options.budget().maxEdges()) { limited(); return; }
            if (edgeKeys.add(edge.id())) edges.add(edge);
        }

        private static DiagramEdgeEnd emptyEnd() {
            return new DiagramEdgeEnd(Optional.empty(), Optional.empty(), RoleAggregation.NONE);
        }

        /**
         * Only the first call adds a notice, so one projection reports the limit once, with the
         * budget's string form as its argument.
         */
        private void limited() {
            if (!limited) {
                limited = true;
                notices.add(new ProjectionNotice(ProjectionNoticeCode.PROJECTION_LIMIT_REACHED,
                    guru.interlis.diagnostics.Severity.WARNING, "projection.limited", List.of(options.budget().toString()),
                    Optional.empty(), Optional.empty()));
            }
        }

        /**
         * LIMITED wins over everything else. COMPLETE needs a complete input, no notices at all,
         * warnings included, and only RESOLVED nodes, so a single unresolved import stub makes the
         * result PARTIAL.
         */
        private ProjectionCompleteness completeness() {
            if (limited) return ProjectionCompleteness.LIMITED;
            return context.complete() && notices.isEmpty()
                && nodes.values().stream().allMatch(node -> node.status() == DiagramNodeStatus.RESOLVED)
                ? ProjectionCompleteness.COMPLETE : ProjectionCompleteness.PARTIAL;
        }

        /**
         * No anchor is made for a symbol without a name range; the declaration range is attached
         * only for declared symbols.
         */
        private Optional<SourceAnchor> anchor(Symbol symbol) {
            return symbol.nameRange().map(range -> new SourceAnchor(context.snapshotId(), range,
                symbol.origin() instanceof Origin.DeclaredOrigin declared ? Optional.of(declared.range()) : Optional.empty()));
        }

        private String qualifiedName(Symbol symbol) {
            var values = new ArrayList<String>();
            var current = symbol;
            // Prepends names while walking up the owners, for example attribute a in class C in
            // topic T in model M gives "M.T.C.a". The guard stops after 64 levels, so a cyclic
            // owner chain cannot loop forever.
            for (int guard = 0; current != null && guard++ < 64; current = current.owner().flatMap(context.graph()::symbol).orElse(null)) {
                values.addFirst(current.name().value());
            }
            return String.join(".", values);
        }

        /**
         * Only domains of predefined origin count; a null symbol gives false.
         */
        private static boolean isPredefinedDomain(Symbol symbol) {
            return symbol instanceof DomainSymbol && symbol.origin() instanceof Origin.PredefinedOrigin;
        }

        /**
         * Builds a short type label: a text type with maximum length 30 gives its text kind
         * followed by "*30"; a numeric range 0 to 100 gives "0..100", with "*" for a missing
         * bound. A type missing from the graph gives "UNKNOWN", and unlisted types give their kind
         * name.
         */
        private String typeLabel(TypeId id) {
            var type = context.graph().type(id).orElse(null);
            if (type == null) return "UNKNOWN";
            return switch (type) {
                case guru.interlis.model.TextType text -> text.textKind()
                    + (text.maxLength().isPresent() ? "*" + text.maxLength().getAsInt() : "");
                case guru.interlis.model.NumericType numeric -> {
                    var minimum = numeric.range().minimum().map(guru.interlis.model.DecimalLiteral::lexeme).orElse("*");
                    var maximum = numeric.range().maximum().map(guru.interlis.model.DecimalLiteral::lexeme).orElse("*");
                    yield minimum + ".." + maximum;
                }
                case guru.interlis.model.BooleanType ignored -> "BOOLEAN";
                case guru.interlis.model.DomainReferenceType domain -> context.graph().symbol(domain.targetDomain())
                    .map(symbol -> {
                        var name = displayName(symbol);
                        // Predefined domains show only the part after their last dot, while other
                        // domains show their full display name.
                        return isPredefinedDomain(symbol)
                            ? name.substring(name.lastIndexOf('.') + 1)
                            : name;
                    })
                    .orElse("DOMAIN");
                // Restrictions are listed by display name, joined with semicolons inside
                // RESTRICTION(...); each restriction must exist in the graph, since orElseThrow
                // fails otherwise.
                case guru.interlis.model.StructureValueType structure -> structure.target()
                    .flatMap(context.graph()::symbol)
                    .map(this::displayName)
                    .orElse("ANYSTRUCTURE") + (structure.restrictions().isEmpty()
                        ? ""
                        : " RESTRICTION(" + structure.restrictions().stream()
                            .map(restriction -> displayName(context.graph().symbol(restriction).orElseThrow()))
                            .collect(java.util.stream.Collectors.joining(";")) + ")");
                // Nested collections recurse, giving labels such as the collection kind, then
                // "{0..*} OF" and the element's label.
                case guru.interlis.model.CollectionType collection -> collection.collectionKind() + " "
                    + format(collection.cardinality()) + " OF " + typeLabel(collection.elementType());
                default -> type.kind().name();
            };
        }

        private void addMetadataReference(String source, Symbol owner, SymbolId target, String label) {
            var targetNode = ensureExternal(target, false);
            if (targetNode != null) addEdge(new DiagramEdge("edge-" + source + "-" + label,
                DiagramEdge.EdgeKind.REFERENCE, new DiagramEndpoint(source, Optional.empty()),
                new DiagramEndpoint(targetNode, Optional.empty()),
                Optional.of(new SymbolRef(context.snapshotId(), owner.id())), emptyEnd(), emptyEnd(), label, anchor(owner)));
        }

        /**
         * Writes the bounds in braces, with "*" for a non-finite upper bound: lower 0 with no
         * upper limit gives "{0..*}", and 1 to 1 gives "{1..1}".
         */
        private static String format(Cardinality cardinality) {
            var upper = cardinality.upper() instanceof CardinalityUpper.Finite finite
                ? finite.value().toString() : "*";
            return "{" + cardinality.lower() + ".." + upper + "}";
        }

        /**
         * Kinds without a node kind of their own, such as models and topics, map to
         * EXTERNAL_REFERENCE.
         */
        private static DiagramNodeKind nodeKind(Symbol symbol) {
            return switch (symbol.kind()) {
                case CLASS -> DiagramNodeKind.CLASS;
                case STRUCTURE -> DiagramNodeKind.STRUCTURE;
                case ASSOCIATION -> DiagramNodeKind.ASSOCIATION;
                case DOMAIN -> DiagramNodeKind.DOMAIN;
                case VIEW -> DiagramNodeKind.VIEW;
                case LINE_FORM -> DiagramNodeKind.LINE_FORM;
                case METAOBJECT -> DiagramNodeKind.METAOBJECT;
                case DRAWING_RULE -> DiagramNodeKind.DRAWING_RULE;
                case GRAPHIC -> DiagramNodeKind.GRAPHIC;
                case METADATA_BASKET -> DiagramNodeKind.METADATA_BASKET;
                default -> DiagramNodeKind.EXTERNAL_REFERENCE;
            };
        }
    }
}
