/*
 * Binds external semantic overlays (translations, CRS values and meta-attributes) and
 * caller-chosen translation selections to indexed declarations, and checks them against each other
 * and against the models' own source declarations. The constructor does all binding in one pass.
 * It maps models to ids, records the selections, resolves and applies each overlay, then
 * cross-checks every selection against the overlay translations or the TRANSLATION OF clause. Each
 * loop step calls charge, so cancellation and the semantic work budget bound the whole pass.
 * Later, validateCrs runs once declared types are bound, and metadata, original and translation
 * read the recorded state.
 */
package guru.interlis.compiler.internal;

import guru.interlis.compiler.AnalysisBudget;
import guru.interlis.compiler.ModelLocation;
import guru.interlis.compiler.SemanticOverlays;
import guru.interlis.compiler.SemanticOverlays.OverlaySource;
import guru.interlis.compiler.SemanticOverlays.SemanticOverlay.CrsOverlay;
import guru.interlis.compiler.SemanticOverlays.SemanticOverlay.MetaAttributeOverlay;
import guru.interlis.compiler.SemanticOverlays.SemanticOverlay.TranslationOverlay;
import guru.interlis.compiler.SemanticOverlays.Target;
import guru.interlis.compiler.TranslationBinding;
import guru.interlis.diagnostics.DiagnosticArgument.IdentifierArgument;
import guru.interlis.diagnostics.DiagnosticArgument.IdentifierListArgument;
import guru.interlis.diagnostics.DiagnosticArgument.TextArgument;
import guru.interlis.diagnostics.DiagnosticCode;
import guru.interlis.diagnostics.DiagnosticDraft;
import guru.interlis.diagnostics.Phase;
import guru.interlis.diagnostics.Severity;
import guru.interlis.execution.CancellationToken;
import guru.interlis.model.CoordinateType;
import guru.interlis.model.MetaAttributeSet;
import guru.interlis.model.ModelTranslation;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.syntax.ModelSyntax;
import guru.interlis.syntax.NameSyntax;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

final class OverlayBindings {
    private final IndexedDeclarations index;
    private final DiagnosticCollector diagnostics;
    private final CancellationToken token;
    /**
     * Budget ceiling taken from maxSemanticWorkUnits; charge throws once work goes past it.
     */
    private final long limit;
    private long work;
    /**
     * Increasing arrival stamp for metadata groups, so sorting can keep arrival order among groups
     * of equal priority.
     */
    private long order;
    /**
     * The winning overlay translation for a dependent model: the original model's id and the
     * overlay that supplied it.
     */
    record Translation(SymbolId original, OverlaySource source) {}
    /**
     * Reverse of models; original(ModelDecl) needs it to get from a declaration back to its id.
     */
    private final Map<ModelDecl, SymbolId> modelIds = new HashMap<>();
    private record Values(OverlaySource source, List<String> values, long order) {}
    /**
     * Per target model, maps each overlay priority to the first original seen at that priority; it
     * exists only to detect conflicting overlays of equal priority.
     */
    private final Map<SymbolId, Map<Integer, SymbolId>> translationChoices = new HashMap<>();
    /**
     * Per dependent model, the translation from the highest-priority overlay; on a tie the first
     * one stays.
     */
    private final Map<SymbolId, Translation> translations = new LinkedHashMap<>();
    /**
     * Dependent model id to original model id, from the caller's selections; the first selection
     * for a dependent wins.
     */
    private final Map<SymbolId, SymbolId> selectedOriginals = new LinkedHashMap<>();
    /**
     * Per symbol, each metadata key keeps every value group in arrival order; conflicts are
     * reported, but all groups are still stored.
     */
    private final Map<SymbolId, Map<String, List<Values>>> metadata = new LinkedHashMap<>();
    private final Map<SymbolId, ModelDecl> models = new LinkedHashMap<>();

    /**
     * Selections are recorded before overlays because selectedOriginal consults selectedOriginals,
     * and the final cross-check needs every overlay translation already bound.
     */
    OverlayBindings(IndexedDeclarations index, SemanticOverlays input, List<TranslationBinding> selections, DiagnosticCollector diagnostics, CancellationToken token, AnalysisBudget budget) {
        this.index = index; this.diagnostics = diagnostics; this.token = token; this.limit = budget.maxSemanticWorkUnits();
        index.models().forEach(e -> {
            models.put(e.id(),e.model());
            modelIds.put(e.model(),e.id());
        });
        for (var binding : selections) {
            var dependent = selectedModel(binding.translated());
            var original = selectedModel(binding.original());
            // Both ends must match a known model exactly; otherwise the selection is reported and
            // dropped.
            if (dependent.isEmpty() || original.isEmpty()) { selectionError("translation selection has a stale or invalid identity"); continue; }
            // A repeated identical pair is silent; a different original for the same dependent is
            // reported, while the first mapping stays.
            var previous = selectedOriginals.putIfAbsent(dependent.orElseThrow(),original.orElseThrow());
            if (previous != null && !previous.equals(original.orElseThrow())) selectionError("conflicting translation selections");
        }
        for (var overlay : input.overlays()) {
            charge();
            var target = resolve(overlay.target(), overlay.source());
            // resolve has already emitted the diagnostic for a missing or ambiguous target.
            if (target == null) continue;
            switch (overlay) {
                case TranslationOverlay t -> translation(target, t);
                case CrsOverlay c -> metadata(target, "CRS", List.of(c.crs()), c.source());
                // Each meta-attribute key is bound as its own group, all sharing the overlay's
                // source and priority.
                case MetaAttributeOverlay m -> m.attributes().forEach((k,v)->metadata(target,k,v,m.source()));
            }
        }
        // Where an overlay translated the dependent, its original must equal the selected one.
        // Otherwise the model's own clause must name the selected original and agree on version
        // when one is given. Example: selection A→B while A declares TRANSLATION OF C reports a
        // contradiction, as does a missing clause.
        selectedOriginals.forEach((dependentId, originalId) -> {
            var external = translations.get(dependentId);
            var syntax = models.get(dependentId).syntax(); var originalModel = models.get(originalId);
            if (external != null) {
                if (!external.original().equals(originalId)) selectionError("translation selection contradicts the configured original");
            } else if (syntax.translationSource().isEmpty() || !syntax.translationSource().orElseThrow().text().equals(originalModel.name()) || syntax.translationVersion().filter(v->!v.equals(originalModel.version())).isPresent()) {
                selectionError("translation selection contradicts the source declaration");
            }
        });
    }

    /**
     * Linear scan, charged per model. It needs an equal source id, revision, name and declaration
     * offset; the version is compared only when the location carries one.
     */
    private Optional<SymbolId> selectedModel(ModelLocation location) {
        for (var entry : models.entrySet()) {
            charge(); var model = entry.getValue();
            if (model.sourceId().equals(location.source()) && model.source().revision().equals(location.revision()) && model.name().equals(location.modelName()) && model.declarationOffset() == location.declarationOffset() && location.modelVersion().filter(v -> !v.equals(model.version())).isEmpty()) return Optional.of(entry.getKey());
        }
        return Optional.empty();
    }
    private void selectionError(String reason) {
        diagnostics.emit(DiagnosticDraft.of(new DiagnosticCode("ILI-RES-0007"),Severity.ERROR,Phase.SOURCE_RESOLUTION,"diagnostic.resolution.translation.identity").argument(new TextArgument("reason",reason)));
    }
    /**
     * Where the caller selected an original for this target, and the overlay names it by a single
     * segment with a compatible version and source hint, the selected model is used directly, with
     * no lookup that might be ambiguous. Otherwise a normal lookup runs, flagged as an original
     * dependency.
     */
    private DeclInfo selectedOriginal(DeclInfo target, TranslationOverlay overlay) {
        var selected = selectedOriginals.get(target.id());
        if (selected != null) {
            var original=models.get(selected); var selector=overlay.original();
            if (selector.name().segments().size()==1 && selector.name().last().equals(original.name()) && selector.modelVersion().filter(v->!v.equals(original.version())).isEmpty() && selector.sourceHint().filter(id->!id.equals(original.sourceId())).isEmpty()) return index.byId(selected).orElseThrow();
        }
        return resolve(overlay.original(),overlay.source(),true);
    }

    long workUnits() { return work; }
    /**
     * Checks cancellation before counting; with a limit of 3, the fourth call throws.
     */
    private void charge() {
        token.throwIfCancellationRequested();
        if (++work > limit) throw new AnalysisBudgetExceededException("maxSemanticWorkUnits", limit);
    }
    private DeclInfo resolve(Target target, OverlaySource source) { return resolve(target, source, false); }
    /**
     * Keeps declarations with the qualified name whose owning model is known and whose optional
     * version and source hint match. Exactly one candidate resolves; zero or several are reported
     * and give null.
     */
    private DeclInfo resolve(Target target, OverlaySource source, boolean originalDependency) {
        var candidates=new ArrayList<DeclInfo>();
        for (var declaration : index.byQualifiedName(target.name().toString())) {
            charge(); var model = index.modelOfSymbol(declaration.id()).map(models::get).orElse(null);
            if (model!=null && target.modelVersion().filter(v->!v.equals(model.version())).isEmpty() && target.sourceHint().filter(v->!v.equals(declaration.sourceId())).isEmpty()) candidates.add(declaration);
        }
        if (candidates.size()==1) return candidates.getFirst();
        // Only single-segment original names get the dedicated missing or ambiguous diagnostics;
        // every other failure uses the generic overlay error.
        if (originalDependency && target.name().segments().size()==1) {
            var draft=DiagnosticDraft.of(new DiagnosticCode(candidates.isEmpty()?"ILI-RES-0005":"ILI-RES-0006"),Severity.ERROR,Phase.SOURCE_RESOLUTION,candidates.isEmpty()?"diagnostic.resolution.overlay.missing":"diagnostic.resolution.overlay.ambiguous").argument(new TextArgument("overlay",source.id())).argument(new IdentifierArgument("model",target.name().toString()));
            // Candidates are listed as sorted "sourceId:startOffset" strings, so the message text
            // stays stable.
            if (!candidates.isEmpty()) draft=draft.argument(new IdentifierListArgument("candidates",candidates.stream().map(d->d.sourceId().value()+":"+d.syntax().range().startOffset()).sorted().toList()));
            diagnostics.emit(draft);
        } else error(source, target.name().toString(), candidates.isEmpty() ? "target not found" : "target is ambiguous");
        return null;
    }

    /**
     * The checks run in order, and the first failure reports and abandons this overlay.
     */
    private void translation(DeclInfo target, TranslationOverlay overlay) {
        var original = selectedOriginal(target,overlay);
        if (original == null) return;
        if (target.kind() != SymbolKind.MODEL || original.kind() != SymbolKind.MODEL) { error(overlay.source(),target.qualifiedName(),"translation targets must be models"); return; }
        var syntax = models.get(target.id()).syntax(); var originalModel = models.get(original.id());
        if (target.language() != original.language()) { error(overlay.source(),target.qualifiedName(),"translation language versions differ"); return; }
        if (syntax.translationSource().isPresent() && (!syntax.translationSource().orElseThrow().text().equals(original.name()) || syntax.translationVersion().filter(v->!v.equals(originalModel.version())).isPresent())) { error(overlay.source(),target.qualifiedName(),"overlay contradicts TRANSLATION OF"); return; }
        // Example: priority 1→B and then priority 2→C leaves C bound; a later priority 2→D is
        // reported and does not replace C, because only a strictly higher priority replaces.
        var samePriority=translationChoices.computeIfAbsent(target.id(),id->new HashMap<>()).putIfAbsent(overlay.source().priority(),original.id());
        if (samePriority != null && !samePriority.equals(original.id())) error(overlay.source(),target.qualifiedName(),"conflicting translations at equal priority");
        var prior=translations.get(target.id());
        if (prior==null || prior.source().priority()<overlay.source().priority()) translations.put(target.id(),new Translation(original.id(),overlay.source()));
    }

    private void metadata(DeclInfo target, String key, List<String> values, OverlaySource source) {
        // One work unit per value is charged before validation, so rejected lists still spend
        // budget.
        for (var ignored : values) charge();
        if (key.equals("CRS") && (values.size()!=1 || values.getFirst().isBlank())) { error(source,target.qualifiedName(),"CRS needs one nonblank identifier"); return; }
        var groups=metadata.computeIfAbsent(target.id(),id->new LinkedHashMap<>()).computeIfAbsent(key,id->new ArrayList<>());
        // Every stored group at the same priority with different values is reported separately,
        // and the new group is added regardless.
        for (var group : groups) { charge(); if (group.source.priority()==source.priority() && !group.values.equals(values)) error(source,target.qualifiedName(),"conflicting metadata at equal priority: "+key); }
        groups.add(new Values(source,values,order++));
    }

    /**
     * Must run after type binding; a failure is reported against the source of the first CRS group
     * for that symbol.
     */
    void validateCrs(SemanticGraphRead state, SemanticWork work, TypeBindings types) {
        metadata.forEach((id,keys)->{
            if (!keys.containsKey("CRS")) return;
            work.checkpoint();
            if (!(types.effectiveDescriptor(state.declaredType(id)) instanceof CoordinateType))
                error(keys.get("CRS").getFirst().source,index.byId(id).orElseThrow().qualifiedName(),"CRS target is not a coordinate declaration");
        });
    }

    /**
     * Flattens every key's groups and sorts them by priority, highest first, then by arrival.
     * Example: priority 1 "a" arriving before priority 5 "b" yields b, a. An unknown id gives an
     * empty list, and the result is an unmodifiable copy.
     */
    List<MetaAttributeSet.Entry> metadata(SymbolId id) {
        var result=new ArrayList<MetaAttributeSet.Entry>();
        var ordered=new ArrayList<Map.Entry<String,Values>>();
        metadata.getOrDefault(id,Map.of()).forEach((k,v)->v.forEach(values->ordered.add(Map.entry(k,values))));
        ordered.sort(Comparator.<Map.Entry<String,Values>>comparingInt(e->e.getValue().source.priority()).reversed().thenComparingLong(e->e.getValue().order));
        ordered.forEach(e->e.getValue().values.forEach(v->result.add(new MetaAttributeSet.Entry(e.getKey(),new MetaAttributeSet.Value(v,e.getValue().source.origin())))));
        return List.copyOf(result);
    }
    /**
     * An overlay translation takes precedence over a caller selection; empty when neither exists.
     */
    Optional<ModelDecl> original(ModelDecl model) { var id=modelIds.get(model); return Optional.ofNullable(translations.get(id)).map(t->models.get(t.original)).or(()->Optional.ofNullable(selectedOriginals.get(id)).map(models::get)); }

    /**
     * With no overlay translation, the declared value is returned unchanged unless a selection
     * exists, in which case the selected original's id is added. With an overlay, the result is
     * built from the original model's name and version, keeps only the declared language, has no
     * correspondences and carries the overlay's origin.
     */
    Optional<ModelTranslation> translation(SymbolId target, Optional<ModelTranslation> declared) {
        var bound = translations.get(target);
        if (bound == null) {
            var selected = selectedOriginals.get(target);
            if (selected == null || declared.isEmpty()) return declared;
            var original=declared.orElseThrow();
            return Optional.of(new ModelTranslation(original.sourceModel(), original.sourceVersion(), original.language(), Optional.of(selected), original.correspondences(), original.origin()));
        }
        var original = models.get(bound.original);
        return Optional.of(new ModelTranslation(original.name(), Optional.of(original.version()), declared.flatMap(ModelTranslation::language), Optional.of(bound.original), List.of(), Optional.of(bound.source.origin())));
    }

    private void error(OverlaySource source, String target, String reason) {
        diagnostics.emit(DiagnosticDraft.of(new DiagnosticCode("ILI-SEM-0011"),Severity.ERROR,Phase.BINDING,"diagnostic.semantics.overlay").argument(new TextArgument("overlay",source.id())).argument(new TextArgument("target",target)).argument(new TextArgument("reason",reason)));
    }
}
