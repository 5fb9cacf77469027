/*
 * Orchestrates the semantic phase of one run. build wires the binding classes into one shared
 * SemanticBuildState, with suppliers and lambdas breaking their construction cycles, and runs
 * their passes in dependency order: model symbols first, then every other declaration (imported
 * models before their importers), then the passes that need all symbols (effective members, OID
 * rules, generic bindings, translations and transfer namespaces), then the validations, references
 * and effective types, and last the predefined INTERLIS models. Unsupported features that the
 * parser reported without a syntax node become diagnostics, and the state is frozen into the
 * SemanticGraph. With an empty closure nothing is bound. Every indexed model is bound otherwise,
 * and the result names the closure's roots and models, to which the gate narrows the graph.
 */
package guru.interlis.compiler.internal;

import guru.interlis.compiler.AnalysisBudget;
import guru.interlis.compiler.SourceSet;
import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.execution.CancellationToken;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.SemanticGraph;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolHeader;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.SnapshotId;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeId;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Each call to build creates a fresh SemanticBuildState and reassigns every binder field, so the
 * lambdas made in one call read the binders of the latest call. The constructor only stores its
 * nine inputs.
 */
final class GraphBuilder {
    private final IndexedDeclarations index;
    private final SourceSet sourceSet;
    private final Closure closure;
    private final DiagnosticCollector collector;
    private final SnapshotId snapshotId;
    /**
     * Features per source id. A source id missing from the source set still gets its diagnostics,
     * only without a range.
     */
    private final Map<SourceId, Set<String>> syntaxUnsupported;
    private final CancellationToken token;
    private final AnalysisBudget budget;
    /**
     * Its work units seed the semantic work counter, and it takes part in CRS validation and in
     * declaration binding.
     */
    private final OverlayBindings overlays;
    /**
     * Assigned one after another by build; the lambdas handed to earlier binders read these fields
     * only when called, after all of them are set.
     */
    private TypeBindings types;
    private ObjectPathBindings paths;
    private InheritanceBindings inheritance;
    private MetadataBindings metadata;
    private PredefinedTemporal temporal;
    private LineForms lineForms;
    private OidBindings oid;
    private UnitBindings units;
    private ExpressionBindings expressions;
    private ConstraintBindings constraints;
    private GraphicBuilder graphics;
    private ViewBuilder views;
    private TranslationBindings translations;
    private DeclarationBindings declarations;

    /**
     * Every argument is required; a null one throws NullPointerException with the parameter's
     * name.
     */
    GraphBuilder(IndexedDeclarations index, SourceSet sourceSet, Closure closure, DiagnosticCollector collector,
            SnapshotId snapshotId, Map<SourceId, Set<String>> syntaxUnsupported, CancellationToken token,
            AnalysisBudget budget, OverlayBindings overlays) {
        this.index = Objects.requireNonNull(index, "index");
        this.sourceSet = Objects.requireNonNull(sourceSet, "sourceSet");
        this.closure = Objects.requireNonNull(closure, "closure");
        this.collector = Objects.requireNonNull(collector, "collector");
        this.snapshotId = Objects.requireNonNull(snapshotId, "snapshotId");
        this.syntaxUnsupported = Objects.requireNonNull(syntaxUnsupported, "syntaxUnsupported");
        this.token = Objects.requireNonNull(token, "token");
        this.budget = Objects.requireNonNull(budget, "budget");
        this.overlays = Objects.requireNonNull(overlays, "overlays");
    }

    GraphResult build() {
        SemanticBuildState state = new SemanticBuildState();
        // Work already spent on overlays counts against the same semantic budget.
        SemanticWork work = new SemanticWork(token, budget.maxSemanticWorkUnits(), overlays.workUnits());
        SemanticDiagnostics diagnostics = new SemanticDiagnostics(collector, closure);
        NameResolver resolver = new NameResolver(index, closure);
        // These functions dereference declarations, types, paths and graphics at call time, not
        // now. Calling one before the matching field is assigned below would throw
        // NullPointerException, so no binder may call them from its constructor.
        Function<DeclInfo, SymbolHeader> header = decl -> declarations.header(decl);
        Function<DeclInfo, Symbol> ensureSymbol = decl -> declarations.buildSymbol(decl);
        Function<TypeId, TypeDescriptor> effectiveDescriptor = type -> types.effectiveDescriptor(type);
        Function<SymbolId, SymbolId> scopeRoot = symbol -> paths.scopeRoot(symbol);
        Function<SymbolId, SymbolId> graphicContext = owner -> graphics.context(owner);

        // References need no other binder, so they come first. The second function creates the
        // predefined model symbols of a language version lazily in the shared state.
        ReferenceBindings references = new ReferenceBindings(index, state, work, state::storeReference,
                language -> PredefinedModels.ensure(state, language));
        // Every built-in lookup here goes through a field that is still null at this point, such
        // as temporal, metadata or oid. The lookups become usable once the fields below are
        // assigned.
        NameBindings names = new NameBindings(index, resolver, work, diagnostics, references,
                (owner, name, kinds) -> temporal.find(owner, name, kinds),
                (owner, name, kinds) -> metadata.predefined(owner, name, kinds),
                (owner, name, kinds) -> lineForms.predefined(owner, name, kinds),
                (context, name) -> oid.builtinOidDomain(context, name),
                (context, name) -> types.builtinSimpleDomain(context, name),
                (context, name) -> units.builtinUnit(context, name),
                (signature, language) -> expressions.builtinDeclaration(signature, language));
        // Suppliers such as () -> types defer reading a field until the binder asks for it, which
        // breaks the construction cycle between binders that need each other.
        oid = new OidBindings(state, work, index, diagnostics, names, () -> types, () -> inheritance,
                state::defineSymbol, state::replaceSymbol, scopeRoot);
        TopicBindings topics = new TopicBindings(state, work, index, diagnostics, () -> inheritance, () -> paths,
                oid, effectiveDescriptor);
        inheritance = new InheritanceBindings(state, work, index, diagnostics, names, () -> types, topics,
                () -> metadata, state::replaceSymbol, scopeRoot, ensureSymbol);
        units = new UnitBindings(state, work, index, diagnostics, names, () -> temporal, state::defineSymbol,
                header, ensureSymbol, effectiveDescriptor);
        GenericBindings generics = new GenericBindings(state, work, index, diagnostics, names, inheritance,
                () -> metadata, state::replaceSymbol, header, effectiveDescriptor, scopeRoot);
        StructureBindings structures = new StructureBindings(state, work, index, diagnostics, names, inheritance,
                () -> paths, generics, effectiveDescriptor);
        // Binders already built above (inheritance, references, structures) are passed directly.
        // Expressions, views and types are not built yet and come through suppliers.
        paths = new ObjectPathBindings(state, work, index, diagnostics, resolver, sourceSet, token,
                () -> expressions, () -> views, () -> types, inheritance, references, structures, graphicContext,
                ensureSymbol);
        metadata = new MetadataBindings(state, work, index, diagnostics, resolver, names, references, inheritance,
                units, () -> types, paths, structures, () -> expressions, header, ensureSymbol);
        temporal = new PredefinedTemporal(state, units, () -> types, metadata, inheritance, paths);
        lineForms = new LineForms(state, work, index, diagnostics, names, inheritance, references, () -> types,
                units, () -> expressions, header, ensureSymbol);
        FormattedTypeBindings formats = new FormattedTypeBindings(state, work, index, diagnostics, names,
                () -> types, inheritance, () -> paths, references, structures);
        types = new TypeBindings(state, work, index, diagnostics, units, names, inheritance, lineForms, paths,
                () -> expressions, temporal, structures, metadata, references, formats, () -> declarations,
                state::defineSymbol);
        FunctionBindings functions = new FunctionBindings(state, work, index, diagnostics, () -> expressions,
                types, paths, (source, target) -> translations.sameBoundExpression(source, target));
        expressions = new ExpressionBindings(state, work, index, diagnostics, sourceSet, paths, () -> views, types,
                lineForms, metadata, names, references, functions, units, formats, state::defineSymbol,
                (constraint, fallback) -> constraints.externalConstraintTarget(constraint, fallback),
                graphicContext, ensureSymbol);
        constraints = new ConstraintBindings(state, work, index, diagnostics, resolver, () -> paths, inheritance,
                references, () -> expressions, () -> types, structures, header);
        views = new ViewBuilder(state, work, index, diagnostics, resolver, references, inheritance, expressions,
                types, paths, structures, topics, lineForms, ensureSymbol, header);
        graphics = new GraphicBuilder(state, work, index, diagnostics, names, metadata, inheritance,
                () -> expressions, types, references, topics, header, ensureSymbol, scopeRoot);
        translations = new TranslationBindings(index, state, work, diagnostics, effectiveDescriptor,
                (owner, name) -> paths.findMember(owner, name), views, state::replaceSymbol);
        // Built last among the binders because it takes most of them directly. The header and
        // ensureSymbol functions route through this instance.
        declarations = new DeclarationBindings(state, work, index, diagnostics, resolver, closure, overlays, units,
                lineForms, metadata, generics, constraints, graphics, views, names, inheritance, references, types,
                expressions);
        // Used only by the validation pass below.
        NumericSubdivisions subdivisions = new NumericSubdivisions(state, work, index, diagnostics,
                effectiveDescriptor);

        // Keeps the first-seen order of language versions and collapses duplicates. It is handed
        // to PredefinedModels.finish and to freeze.
        Set<LanguageVersion> languages = new LinkedHashSet<>();
        List<SymbolId> boundModels = new ArrayList<>();
        // With an empty closure, boundModels and languages stay empty. The predefined models are
        // still finished, the unsupported features are still reported, and the graph is still
        // frozen.
        if (!closure.models().isEmpty()) {
            List<IndexedDeclarations.ModelEntry> order = buildOrder();
            // Model symbols are all built before any member, so every member build can find its
            // model, including one from a later source.
            for (IndexedDeclarations.ModelEntry entry : order) {
                declarations.buildModel(entry);
                boundModels.add(entry.id());
                languages.add(entry.declaration().language());
            }
            // Groups declarations by their model in creation order. A declaration whose
            // modelOfSymbol is empty is skipped here.
            Map<SymbolId, List<DeclInfo>> byModel = new LinkedHashMap<>();
            for (DeclInfo decl : index.all()) {
                index.modelOfSymbol(decl.id())
                        .ifPresent(model -> byModel.computeIfAbsent(model, ignored -> new ArrayList<>()).add(decl));
            }
            // Walking models in build order builds an import target's declarations first. For
            // example, if B imports A and the index lists B then A, every declaration of A is
            // built before any of B.
            for (IndexedDeclarations.ModelEntry entry : order) {
                for (DeclInfo decl : byModel.getOrDefault(entry.id(), List.of())) {
                    // Model declarations were already built by buildModel above.
                    if (decl.kind() != SymbolKind.MODEL) declarations.buildSymbol(decl);
                }
            }
            // Passes that need every symbol in place.
            inheritance.resolveOverridesAndEffectiveMembers();
            oid.bindOidRules();
            generics.validateGenericSystem();
            translations.complete();
            declarations.bindTransferNamespaces();
            overlays.validateCrs(state, work, types);
            // Validations read the bound bases, members and types.
            declarations.validateTypeNamespaces();
            inheritance.validateClassExtensions();
            inheritance.validateAttributeOverrides();
            inheritance.validateAssociationRules();
            inheritance.validateTopicInheritanceCycles();
            topics.validateTopicDependencies();
            topics.validateReferenceTargets();
            constraints.validateConstraintNames();
            structures.validate();
            units.validateUnits();
            units.validateNumericUses();
            formats.validateFormattedUses();
            lineForms.validateConcreteMembers();
            metadata.validate();
            graphics.validateDependencies();
            views.validateDependencies();
            subdivisions.validate();
            references.complete();
            types.buildEffectiveTypes();
        }
        // Attaches the lazily created predefined symbols; nothing may create one afterwards.
        PredefinedModels.finish(work, state, languages);
        // An empty range at offset 0 lies inside the closure for every closure source.
        syntaxUnsupported.forEach((source, features) -> {
            var text = sourceSet.sources().get(source);
            for (String feature : features) {
                diagnostics.emitUnsupported(source, text == null ? null : text.range(0, 0), feature, feature);
            }
        });
        // A closure root without a matching indexed model is dropped, so roots can be shorter than
        // closure.roots().
        List<SymbolId> roots = modelIds(closure.roots());
        Map<SourceId, SourceRevision> revisions = new LinkedHashMap<>();
        // Revisions are recorded for every source in the source set, not only for the closure's
        // sources.
        sourceSet.sources().forEach((id, text) -> revisions.put(id, text.revision()));
        SemanticGraph graph = state.freeze(snapshotId, roots, boundModels, languages, revisions);
        return new GraphResult(graph, roots, modelIds(closure.models()), diagnostics.fragmentTypeFailures(),
                diagnostics.unsupportedFeatures());
    }

    /**
     * Every indexed model, each placed after the models it imports through closure edges, so a
     * base declared in an imported model is built before its extensions. Import cycles are cut at
     * the model that closes them.
     */
    private List<IndexedDeclarations.ModelEntry> buildOrder() {
        // Maps each importer id to its target ids. An edge whose importer or target has no indexed
        // model adds nothing, because modelIds returns an empty list for it.
        Map<SymbolId, List<SymbolId>> imports = new HashMap<>();
        for (Closure.ImportEdge edge : closure.importEdges()) {
            modelIds(List.of(edge.importer())).forEach(importer -> imports
                    .computeIfAbsent(importer, ignored -> new ArrayList<>())
                    .addAll(modelIds(List.of(edge.target()))));
        }
        LinkedHashSet<SymbolId> ordered = new LinkedHashSet<>();
        // Every indexed model starts a depth-first walk with a fresh active set. Models reached
        // earlier are skipped through ordered, so each model appears once.
        for (IndexedDeclarations.ModelEntry entry : index.models()) {
            visit(entry.id(), imports, ordered, new HashSet<>());
        }
        Map<SymbolId, IndexedDeclarations.ModelEntry> entries = new HashMap<>();
        index.models().forEach(entry -> entries.put(entry.id(), entry));
        // Every id in ordered came from index.models() or from findModelId over the same entries,
        // so entries::get finds each of them.
        return ordered.stream().map(entries::get).toList();
    }

    /**
     * Post-order depth-first walk: a model is appended only after all of its import targets. The
     * active set grows for the whole walk of one start model and is never shrunk.
     */
    private static void visit(SymbolId model, Map<SymbolId, List<SymbolId>> imports, Set<SymbolId> ordered,
            Set<SymbolId> active) {
        // A model already in active is being visited on this walk, so returning here breaks the
        // cycle. For example, if A imports B and B imports A, starting at A visits B, finds A
        // active and returns, giving the order B, A.
        if (ordered.contains(model) || !active.add(model)) return;
        for (SymbolId target : imports.getOrDefault(model, List.of())) visit(target, imports, ordered, active);
        ordered.add(model);
    }

    /**
     * Each model is looked up by name, declaration offset and source. Models with no indexed entry
     * are dropped and order is kept.
     */
    private List<SymbolId> modelIds(List<ModelDecl> models) {
        return models.stream()
                .flatMap(model -> index.findModelId(model.name(), model.declarationOffset(), model.sourceId()).stream())
                .toList();
    }

    /**
     * The frozen graph with the closure's root and model ids, the ids of errors imported from type
     * fragments and the unsupported features by diagnostic id.
     */
    record GraphResult(
            SemanticGraph graph,
            List<SymbolId> roots,
            List<SymbolId> models,
            Set<DiagnosticId> fragmentTypeFailures,
            Map<DiagnosticId, SemanticDiagnostics.UnsupportedFeature> unsupportedFeatures) {
        /**
         * The collections are replaced by unmodifiable copies, so later changes to the caller's
         * collections do not reach the result. The copy methods also reject null elements.
         */
        GraphResult {
            Objects.requireNonNull(graph, "graph");
            roots = List.copyOf(Objects.requireNonNull(roots, "roots"));
            models = List.copyOf(Objects.requireNonNull(models, "models"));
            fragmentTypeFailures = Set.copyOf(Objects.requireNonNull(fragmentTypeFailures, "fragmentTypeFailures"));
            unsupportedFeatures = Map.copyOf(Objects.requireNonNull(unsupportedFeatures, "unsupportedFeatures"));
        }
    }
}
