/*
 * Checks every translated model against the model it translates and binds the two together.
 * complete() first works out each translation's original model. It then walks the original and the
 * translation side by side, imports included, to build a map from original symbol ids to
 * translated ids. Next it compares every mapped pair property by property and emits a rule
 * diagnostic for each difference. Finally it hands a rebuilt model carrying the bound links to
 * replaceModel. The correspondence map is the shared state: correspondenceInto fills it
 * structurally, the same* helpers read it to translate original references before comparing them,
 * and sameInspectionTarget can add to it. Every loop and recursion calls work.checkpoint().
 */
package guru.interlis.compiler.internal;

import guru.interlis.model.AlignmentType;
import guru.interlis.model.AssociationSymbol;
import guru.interlis.model.AttributePathType;
import guru.interlis.model.AttributeSymbol;
import guru.interlis.model.BinaryExpression;
import guru.interlis.model.BlackboxType;
import guru.interlis.model.BooleanType;
import guru.interlis.model.ClassSymbol;
import guru.interlis.model.ClassValueType;
import guru.interlis.model.CollectionType;
import guru.interlis.model.ConstantExpression;
import guru.interlis.model.ConstraintDefinition;
import guru.interlis.model.ConstraintSymbol;
import guru.interlis.model.ContextSymbol;
import guru.interlis.model.CoordinateType;
import guru.interlis.model.DecimalLiteral;
import guru.interlis.model.DomainConstraint;
import guru.interlis.model.DomainReferenceType;
import guru.interlis.model.DomainSymbol;
import guru.interlis.model.DrawingRuleSymbol;
import guru.interlis.model.EnumArgumentType;
import guru.interlis.model.EnumerationType;
import guru.interlis.model.EnumerationValue;
import guru.interlis.model.ErrorExpression;
import guru.interlis.model.ExistenceConstraint;
import guru.interlis.model.ExpressionId;
import guru.interlis.model.ExpressionTypeState;
import guru.interlis.model.FormattedType;
import guru.interlis.model.FunctionCallExpression;
import guru.interlis.model.FunctionSymbol;
import guru.interlis.model.GenericType;
import guru.interlis.model.GeometryType;
import guru.interlis.model.GraphicSymbol;
import guru.interlis.model.InspectionExpression;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.LineFormSymbol;
import guru.interlis.model.LiteralExpression;
import guru.interlis.model.MandatoryConstraint;
import guru.interlis.model.MetaAttributeSet;
import guru.interlis.model.MetaObjectSymbol;
import guru.interlis.model.MetaObjectType;
import guru.interlis.model.MetadataBasketSymbol;
import guru.interlis.model.ModelImport;
import guru.interlis.model.ModelSymbol;
import guru.interlis.model.ModelTranslation;
import guru.interlis.model.NumericRange;
import guru.interlis.model.NumericType;
import guru.interlis.model.ObjectArgumentType;
import guru.interlis.model.ObjectSetExpression;
import guru.interlis.model.OidRule;
import guru.interlis.model.OidType;
import guru.interlis.model.Origin;
import guru.interlis.model.ParameterSymbol;
import guru.interlis.model.PathExpression;
import guru.interlis.model.PathStep;
import guru.interlis.model.PlausibilityConstraint;
import guru.interlis.model.ReferenceType;
import guru.interlis.model.RoleSymbol;
import guru.interlis.model.RoleTarget;
import guru.interlis.model.SetConstraint;
import guru.interlis.model.StructureSymbol;
import guru.interlis.model.StructureValueType;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.SymbolValueExpression;
import guru.interlis.model.TextType;
import guru.interlis.model.TopicSymbol;
import guru.interlis.model.TranslationLink;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeId;
import guru.interlis.model.TypedExpression;
import guru.interlis.model.UnaryExpression;
import guru.interlis.model.UniquenessConstraint;
import guru.interlis.model.UnitSymbol;
import guru.interlis.model.ViewSymbol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Instances hold only injected collaborators; all per-run state, such as the originals and
 * correspondence maps, lives in locals and is passed down as arguments, so one instance can serve
 * several complete() runs.
 */
final class TranslationBindings {
    private final IndexedDeclarations index;
    private final SemanticGraphRead state;
    private final SemanticWork work;
    private final SemanticDiagnostics diagnostics;
    /**
     * Resolves a type id to its effective descriptor; used where the kind of a type decides the
     * comparison (CRS checks, enumeration constants, numeric contexts, drawing-rule selectors).
     */
    private final Function<TypeId, TypeDescriptor> effectiveDescriptor;
    /**
     * Looks up a named member of a symbol; here it is used only to find the "AGGREGATES" member of
     * aggregation views, which is not part of their members list.
     */
    private final BiFunction<SymbolId, String, Optional<SymbolId>> findMember;
    /**
     * Supplies geometry contexts and their wrapper symbols, which let sameInspectionTarget match
     * targets that the structural walk never mapped.
     */
    private final ViewBuilder views;
    /**
     * Receives the rebuilt model; this is the only place where this class writes back into the
     * graph.
     */
    private final Consumer<ModelSymbol> replaceModel;

    TranslationBindings(IndexedDeclarations index, SemanticGraphRead state, SemanticWork work,
                        SemanticDiagnostics diagnostics,
                        Function<TypeId, TypeDescriptor> effectiveDescriptor,
                        BiFunction<SymbolId, String, Optional<SymbolId>> findMember,
                        ViewBuilder views, Consumer<ModelSymbol> replaceModel) {
        this.index = index;
        this.state = state;
        this.work = work;
        this.diagnostics = diagnostics;
        this.effectiveDescriptor = effectiveDescriptor;
        this.findMember = findMember;
        this.views = views;
        this.replaceModel = replaceModel;
    }

    /**
     * Runs in two passes over models in build order: the first resolves every translation's
     * original, the second validates and binds each translated model; the first pass must finish
     * because cycle detection needs the whole originals map.
     */
    void complete() {
        List<ModelSymbol> models = state.symbolsInBuildOrder().stream()
                .filter(ModelSymbol.class::isInstance).map(ModelSymbol.class::cast).toList();
        // Maps a translated model id to the id of its original. An explicit sourceTarget always
        // wins; otherwise exactly one model with the same name, and the same version if one is
        // given, must exist. Zero or several candidates leave no entry, e.g. two models named the
        // same with different versions and a translation that names no version.
        Map<SymbolId, SymbolId> originals = new LinkedHashMap<>();
        for (ModelSymbol model : models)
            model.translation().ifPresent(translation -> {
                var candidates = models.stream()
                        .filter(candidate -> candidate.name().value().equals(translation.sourceModel()))
                        .filter(candidate -> translation.sourceVersion().isEmpty() ||
                                translation.sourceVersion().orElseThrow().equals(candidate.modelVersion()))
                        .toList();
                if (translation.sourceTarget().isPresent())
                    originals.put(model.id(), translation.sourceTarget().orElseThrow());
                else if (candidates.size() == 1) originals.put(model.id(), candidates.getFirst().id());
            });
        for (ModelSymbol model : models) {
            // Checkpoint at each model so long builds stay interruptible.
            work.checkpoint();
            // Models that are not translations have nothing to bind and are left as they are.
            if (model.translation().isEmpty()) continue;
            ModelTranslation translation = model.translation().orElseThrow();
            ModelSymbol source = (ModelSymbol) state.symbol(originals.get(model.id()));
            DeclInfo decl = index.byId(model.id()).orElse(null);
            // The cycle check runs before the source check, so a chain such as A translating B and
            // B translating A reports TRANSLATION_CYCLE rather than a missing source;
            // translationRoot returns null exactly when the chain loops.
            if (decl != null && translationRoot(model.id(), originals) == null) {
                diagnostics.emitRule(decl, "translation dependency has no original model", "TRANSLATION_CYCLE");
                continue;
            }
            if (source == null) {
                if (decl != null) diagnostics.emitRule(decl,
                        "translation source model not found", "TRANSLATION_SOURCE");
                continue;
            }
            // A version mismatch can only arise from an explicit sourceTarget, because name-based
            // candidates were already filtered to the requested version.
            if (translation.sourceVersion().isPresent() &&
                    !translation.sourceVersion().orElseThrow().equals(source.modelVersion()) && decl != null)
                diagnostics.emitRule(decl, "translation source version mismatch", "TRANSLATION_VERSION");
            // Without a declaration there is nowhere to attach diagnostics, so such models are
            // neither compared nor rebound.
            if (decl != null) {
                Map<SymbolId, SymbolId> correspondence = new LinkedHashMap<>();
                // A failed walk leaves a partially filled map behind; clearing it keeps half-built
                // links out of both the comparison and the recorded binding.
                if (!correspondenceWithImports(source, model, originals, correspondence, new HashSet<>()))
                    correspondence.clear();
                // The structure diagnostic covers both a failed walk and a profile difference;
                // when only the profile differs the map is still filled, so the detailed
                // comparisons below still run.
                if (correspondence.isEmpty() || !sameModelProfile(source, model))
                    diagnostics.emitRule(decl, "translation syntax does not match source model",
                            "TRANSLATION_STRUCTURE");
                if (!correspondence.isEmpty()) {
                    LinkedHashSet<SymbolId> checked = new LinkedHashSet<>();
                    // Worklist loop: comparisons may add new pairs through sameInspectionTarget,
                    // so pending pairs are recomputed until every key has been checked once; the
                    // checked set stops any pair from being compared twice.
                    while (true) {
                        work.checkpoint();
                        List<TranslationLink> pending = correspondence.entrySet().stream()
                                .filter(e -> !checked.contains(e.getKey()))
                                .map(e -> new TranslationLink(e.getKey(), e.getValue())).toList();
                        if (pending.isEmpty()) break;
                        for (TranslationLink pair : pending) {
                            work.checkpoint();
                            // A pair is marked checked before its symbols are looked up, so a pair
                            // whose symbol is missing is skipped for good instead of being retried
                            // forever.
                            checked.add(pair.original());
                            Symbol left = state.symbol(pair.original()), right = state.symbol(pair.translated());
                            if (left == null || right == null) continue;
                            compareSymbolReferences(left, right, correspondence, decl);
                        }
                    }
                }
                // The bound translation fixes the resolved source id and lists every link,
                // including those added during comparison, in the insertion order of the
                // LinkedHashMap.
                ModelTranslation bound = new ModelTranslation(translation.sourceModel(),
                        translation.sourceVersion(), translation.language(), Optional.of(source.id()),
                        correspondence.entrySet().stream()
                                .map(e -> new TranslationLink(e.getKey(), e.getValue())).toList(),
                        translation.origin());
                // All other model fields are carried over unchanged; only the translation part is
                // replaced.
                replaceModel.accept(new ModelSymbol(model.header(), model.modelKind(), model.contracted(),
                        model.modelVersion(), model.issuer(), model.imports(), model.members(),
                        Optional.of(bound), model.options(), model.transferNamespace()));
            }
        }
    }

    /**
     * Compares model-level settings that the symbol walk does not cover. The contracted flag only
     * counts when the source is ILI23. Character sets are compared after canonicalisation, falling
     * back to the raw value when no canonical form exists, and two absent sets count as equal.
     * Imports are compared here only by count.
     */
    private boolean sameModelProfile(ModelSymbol source, ModelSymbol target) {
        if (source.modelKind() != target.modelKind()) return false;
        if (source.header().languageVersion() == LanguageVersion.ILI23 &&
                source.contracted() != target.contracted()) return false;
        if (source.options().incrementalTransferAllowed() != target.options().incrementalTransferAllowed())
            return false;
        if (!source.options().characterSet().map(v -> CharacterSets.canonical(v.value()).orElse(v.value()))
                .equals(target.options().characterSet()
                        .map(v -> CharacterSets.canonical(v.value()).orElse(v.value())))) return false;
        return source.imports().size() == target.imports().size();
    }

    /**
     * Matches source and target models and then, recursively, their imports into one shared map. A
     * pair of models that has already been visited returns true, because it is already being
     * matched higher up the recursion; this ends loops through models that import each other.
     */
    private boolean correspondenceWithImports(ModelSymbol source, ModelSymbol target,
                                              Map<SymbolId, SymbolId> originals,
                                              Map<SymbolId, SymbolId> map,
                                              Set<List<SymbolId>> visited) {
        work.checkpoint();
        if (!visited.add(List.of(source.id(), target.id()))) return true;
        // Import counts must be equal because each source import has to claim exactly one distinct
        // target import.
        if (!correspondenceInto(source, target, map) ||
                source.imports().size() != target.imports().size()) return false;
        // Indexes of target imports already claimed, so that two source imports can never pair
        // with the same target import.
        Set<Integer> used = new HashSet<>();
        for (ModelImport imported : source.imports()) {
            work.checkpoint();
            List<Integer> exact = new ArrayList<>(), translated = new ArrayList<>();
            for (int i = 0; i < target.imports().size(); i++) {
                if (used.contains(i)) continue;
                ModelImport candidate = target.imports().get(i);
                // An unqualified import can only pair with another unqualified import, and a
                // qualified one only with a qualified one.
                if (candidate.unqualified() != imported.unqualified()) continue;
                if (!imported.targetModel().isEmpty() && !candidate.targetModel().isEmpty()) {
                    // An exact match means both import the very same model, e.g. a shared base
                    // model that is not translated.
                    if (imported.targetModel().equals(candidate.targetModel())) exact.add(i);
                    else {
                        // Otherwise the two imported models match when their translation chains
                        // end at the same root: if M2 translates M, both M and M2 have root M.
                        SymbolId root = translationRoot(imported.targetModel().orElseThrow(), originals);
                        if (root != null && root.equals(translationRoot(
                                candidate.targetModel().orElseThrow(), originals))) translated.add(i);
                    }
                } else if (imported.importedModel().equals("INTERLIS") &&
                        candidate.importedModel().equals("INTERLIS")) exact.add(i);
            }
            // Exact matches take precedence over translated ones; an empty or ambiguous candidate
            // list fails the whole walk rather than guessing a pairing.
            List<Integer> candidates = exact.isEmpty() ? translated : exact;
            if (candidates.size() != 1) return false;
            int selected = candidates.getFirst();
            used.add(selected);
            // A matched import with a resolved target is walked recursively, so the symbols of
            // imported models join the same correspondence map.
            if (imported.targetModel().isPresent()) {
                Symbol importedModel = state.symbol(imported.targetModel().orElseThrow());
                Symbol selectedModel = state.symbol(target.imports().get(selected).targetModel().orElseThrow());
                if (!(importedModel instanceof ModelSymbol x && selectedModel instanceof ModelSymbol y &&
                        correspondenceWithImports(x, y, originals, map, visited))) return false;
            }
        }
        return true;
    }

    /**
     * Follows the originals map from a model to the first model that has no original; a model that
     * is not a translation is its own root. A model seen twice means the chain is a cycle, and
     * null is returned.
     */
    private SymbolId translationRoot(SymbolId model, Map<SymbolId, SymbolId> originals) {
        LinkedHashSet<SymbolId> visited = new LinkedHashSet<>();
        SymbolId current = model;
        while (originals.containsKey(current)) {
            work.checkpoint();
            if (!visited.add(current)) return null;
            current = originals.get(current);
        }
        return current;
    }

    /**
     * Structural matcher. Kinds must agree, and each source id may map to only one target id, so a
     * conflicting earlier entry fails the match. The pair is recorded before descending. Children
     * are paired strictly by position, so a translation must keep the original's declaration
     * order.
     */
    private boolean correspondenceInto(Symbol source, Symbol target, Map<SymbolId, SymbolId> map) {
        if (source.kind() != target.kind()) return false;
        SymbolId previous = map.putIfAbsent(source.id(), target.id());
        if (previous != null && !previous.equals(target.id())) return false;
        // Domains and attributes own enumeration elements as index children; these are paired by
        // position like any other child list.
        if ((source instanceof DomainSymbol || source instanceof AttributeSymbol)) {
            List<SymbolId> a = index.children(source.id()).stream()
                    .filter(d -> d.kind() == SymbolKind.ENUM_ELEMENT).map(DeclInfo::id).toList();
            List<SymbolId> b = index.children(target.id()).stream()
                    .filter(d -> d.kind() == SymbolKind.ENUM_ELEMENT).map(DeclInfo::id).toList();
            if (!childCorrespondence(a, b, map)) return false;
        }
        // Constraint children taken from the index are only paired by id here; their content is
        // compared later in compareSymbolReferences.
        List<SymbolId> sourceConstraints = index.children(source.id()).stream()
                .filter(d -> d.kind() == SymbolKind.CONSTRAINT).map(DeclInfo::id).toList();
        List<SymbolId> targetConstraints = index.children(target.id()).stream()
                .filter(d -> d.kind() == SymbolKind.CONSTRAINT).map(DeclInfo::id).toList();
        if (!constraintCorrespondence(sourceConstraints, targetConstraints, map)) return false;
        if (source instanceof ModelSymbol sourceModel && target instanceof ModelSymbol targetModel)
            return childCorrespondence(sourceModel.members(), targetModel.members(), map);
        if (source instanceof GraphicSymbol a && target instanceof GraphicSymbol b)
            return childCorrespondence(a.rules(), b.rules(), map);
        if (source instanceof MetadataBasketSymbol a && target instanceof MetadataBasketSymbol b)
            return childCorrespondence(a.objects(), b.objects(), map);
        if (source instanceof TopicSymbol sourceTopic && target instanceof TopicSymbol targetTopic)
            return childCorrespondence(sourceTopic.members(), targetTopic.members(), map);
        if (source instanceof ClassSymbol sourceClass && target instanceof ClassSymbol targetClass) {
            if (!childCorrespondence(sourceClass.members(), targetClass.members(), map)) return false;
            // For classes and structures, members are walked first and then their own constraint
            // lists are paired.
            return constraintCorrespondence(sourceClass.constraints(), targetClass.constraints(), map);
        }
        if (source instanceof StructureSymbol sourceStructure &&
                target instanceof StructureSymbol targetStructure) {
            if (!childCorrespondence(sourceStructure.members(), targetStructure.members(), map))
                return false;
            return constraintCorrespondence(sourceStructure.constraints(), targetStructure.constraints(), map);
        }
        if (source instanceof ViewSymbol a && target instanceof ViewSymbol b) {
            // Aggregation views have an implicit "AGGREGATES" member that findMember resolves;
            // both sides need it, and it is mapped directly without recursion.
            if (a.formation().orElse(null) instanceof ViewSymbol.Aggregation &&
                    b.formation().orElse(null) instanceof ViewSymbol.Aggregation) {
                Optional<SymbolId> left = findMember.apply(a.id(), "AGGREGATES");
                Optional<SymbolId> right = findMember.apply(b.id(), "AGGREGATES");
                if (left.isEmpty() || right.isEmpty()) return false;
                SymbolId existingAggregate = map.putIfAbsent(left.orElseThrow(), right.orElseThrow());
                if (existingAggregate != null && !existingAggregate.equals(right.orElseThrow())) return false;
            }
            return childCorrespondence(a.bases(), b.bases(), map) &&
                    childCorrespondence(a.members(), b.members(), map) &&
                    constraintCorrespondence(a.constraints(), b.constraints(), map);
        }
        if (source instanceof AssociationSymbol sourceAssociation &&
                target instanceof AssociationSymbol targetAssociation) {
            // Either both associations are derived or neither is; the sources they derive from are
            // paired by id only, without walking them.
            if (sourceAssociation.derivedFrom().isPresent() != targetAssociation.derivedFrom().isPresent())
                return false;
            if (sourceAssociation.derivedFrom().isPresent()) {
                SymbolId existingAssociation = map.putIfAbsent(
                        sourceAssociation.derivedFrom().orElseThrow(), targetAssociation.derivedFrom().orElseThrow());
                if (existingAssociation != null && !existingAssociation.equals(
                        targetAssociation.derivedFrom().orElseThrow())) return false;
            }
            if (!childCorrespondence(sourceAssociation.roles(), targetAssociation.roles(), map) ||
                    !childCorrespondence(sourceAssociation.attributes(), targetAssociation.attributes(), map))
                return false;
            return constraintCorrespondence(sourceAssociation.constraints(), targetAssociation.constraints(), map);
        }
        // Every other kind has no child lists of its own here and matches once kind, mapping,
        // enumeration elements and constraints agree.
        return true;
    }

    /**
     * Pairs two child lists by position, recursing through correspondenceInto; differing lengths
     * or a missing symbol on either side fail the whole list.
     */
    private boolean childCorrespondence(List<SymbolId> sourceIds,
                                        List<SymbolId> targetIds,
                                        Map<SymbolId, SymbolId> map) {
        if (sourceIds.size() != targetIds.size()) return false;
        for (int i = 0; i < sourceIds.size(); i++) {
            work.checkpoint();
            Symbol source = state.symbol(sourceIds.get(i)), target = state.symbol(targetIds.get(i));
            if (source == null || target == null || !correspondenceInto(source, target, map))
                return false;
        }
        return true;
    }

    /**
     * Pairs constraint ids by position without looking at their symbols; only the
     * one-target-per-source rule is enforced.
     */
    private boolean constraintCorrespondence(List<SymbolId> sourceIds, List<SymbolId> targetIds,
                                             Map<SymbolId, SymbolId> map) {
        if (sourceIds.size() != targetIds.size()) return false;
        for (int i = 0; i < sourceIds.size(); i++) {
            work.checkpoint();
            SymbolId previous = map.putIfAbsent(sourceIds.get(i), targetIds.get(i));
            if (previous != null && !previous.equals(targetIds.get(i))) return false;
        }
        return true;
    }

    /**
     * Compares one mapped pair. Every check runs independently, so a single pair can emit several
     * diagnostics, all attached to the translation declaration. A reference matches when the
     * original id, mapped through correspondence (or kept unchanged when it has no entry, as for
     * symbols of untranslated imports), equals the translated id.
     */
    private void compareSymbolReferences(Symbol source, Symbol target,
                                         Map<SymbolId, SymbolId> correspondence,
                                         DeclInfo translationDecl) {
        if (!source.header().modifiers().equals(target.header().modifiers()))
            diagnostics.emitRule(translationDecl, "translation declaration modifiers differ",
                    "TRANSLATION_STRUCTURE");
        // Attribute flags must be identical; the translation may rename an attribute but not
        // change how it behaves.
        if (source instanceof AttributeSymbol a && target instanceof AttributeSymbol b &&
                (a.mandatory() != b.mandatory() || a.transientAttribute() != b.transientAttribute() ||
                        a.continuous() != b.continuous() || a.subdivision() != b.subdivision()))
            diagnostics.emitRule(translationDecl, "translation attribute flags differ",
                    "TRANSLATION_REFERENCE");
        if (source instanceof RoleSymbol a && target instanceof RoleSymbol b &&
                (!a.cardinality().equals(b.cardinality()) || a.aggregation() != b.aggregation() ||
                        a.ordered() != b.ordered() || a.external() != b.external() ||
                        a.hiding() != b.hiding()))
            diagnostics.emitRule(translationDecl, "translation role properties differ",
                    "TRANSLATION_REFERENCE");
        if (source instanceof AssociationSymbol a && target instanceof AssociationSymbol b &&
                (!a.cardinality().equals(b.cardinality()) ||
                        !sameMapped(a.derivedFrom(), b.derivedFrom(), correspondence)))
            diagnostics.emitRule(translationDecl, "translation association properties differ",
                    "TRANSLATION_REFERENCE");
        if (source instanceof DomainSymbol a && target instanceof DomainSymbol b &&
                a.generic() != b.generic())
            diagnostics.emitRule(translationDecl, "translation domain generic flag differs",
                    "TRANSLATION_REFERENCE");
        // Topic dependencies are compared as sets, so their order does not matter; most other
        // reference lists below are compared in order.
        if (source instanceof TopicSymbol a && target instanceof TopicSymbol b &&
                !new HashSet<>(a.dependencies().stream()
                        .map(id -> correspondence.getOrDefault(id, id)).toList())
                        .equals(new HashSet<>(b.dependencies())))
            diagnostics.emitRule(translationDecl, "translation topic dependencies differ",
                    "TRANSLATION_REFERENCE");
        // Constraints whose expressions already failed type checking are skipped, so a type error
        // does not also show up as a translation difference.
        if (source instanceof ConstraintSymbol a && target instanceof ConstraintSymbol b &&
                !constraintHasErrors(a.definition()) && !constraintHasErrors(b.definition())) {
            boolean same = sameMapped(a.target(), b.target(), correspondence) &&
                    sameConstraint(a.definition(), b.definition(), correspondence);
            // Reference targets are checked before structure, so a constraint that points at
            // different symbols is reported as a target difference, and a structure difference is
            // reported only when the targets agree.
            List<SymbolId> targets = constraintReferenceTargets(a.definition()).stream()
                    .map(id -> correspondence.getOrDefault(id, id)).toList();
            if (!sameMapped(a.target(), b.target(), correspondence) ||
                    !targets.equals(constraintReferenceTargets(b.definition())))
                diagnostics.emitRule(translationDecl, "translation constraint targets differ",
                        "TRANSLATION_REFERENCE");
            else if (!same) diagnostics.emitRule(translationDecl,
                    "translation constraint structure differs", "TRANSLATION_CONSTRAINT");
        }
        // The "CRS" meta-attribute text must match for symbols whose declared type resolves to a
        // coordinate type. The diagnostic points at the target's CRS declaration if it has a
        // declared origin, else at the target's own declared origin, else at the translation
        // declaration.
        Optional<MetaAttributeSet.Value> sourceCrs = Optional.ofNullable(
                source.header().metaAttributes().values().get("CRS"));
        Optional<MetaAttributeSet.Value> targetCrs = Optional.ofNullable(
                target.header().metaAttributes().values().get("CRS"));
        if (effectiveDescriptor.apply(state.declaredType(source.id())) instanceof CoordinateType &&
                !sourceCrs.map(MetaAttributeSet.Value::text).equals(targetCrs.map(MetaAttributeSet.Value::text)))
            diagnostics.emitRule(translationDecl, "translation coordinate reference systems differ",
                    "TRANSLATION_COORDINATE",
                    targetCrs.map(MetaAttributeSet.Value::origin)
                            .filter(Origin.DeclaredOrigin.class::isInstance)
                            .map(Origin.DeclaredOrigin.class::cast).map(Origin.DeclaredOrigin::range)
                            .orElseGet(() -> target.origin() instanceof Origin.DeclaredOrigin declared
                                    ? declared.range() : translationDecl.syntax().range()));
        // View checks: base view, formation shape, selection expressions, formation expressions,
        // and base extensions. Each extension is reduced to a list of mapped base and mapped
        // extension ids, so order matters at both levels.
        if (source instanceof ViewSymbol a && target instanceof ViewSymbol b &&
                (!sameMapped(a.baseView(), b.baseView(), correspondence) ||
                        !viewFormationShape(a).equals(viewFormationShape(b)) ||
                        !sameExpressionLists(a.selections(), b.selections(), correspondence) ||
                        !sameExpressionLists(formationExpressions(a), formationExpressions(b), correspondence) ||
                        !a.baseExtensions().stream().map(e -> List.of(
                                correspondence.getOrDefault(e.base(), e.base()),
                                e.extensions().stream().map(id -> correspondence.getOrDefault(id, id)).toList()))
                                .toList().equals(b.baseExtensions().stream().map(e ->
                                        List.of(e.base(), e.extensions())).toList())))
            diagnostics.emitRule(translationDecl, "translation view formation or selection differs",
                    "TRANSLATION_REFERENCE");
        // Inspection views also have to agree on path, element and parent; the element and parent
        // go through sameInspectionTarget, which may add new pairs to correspondence.
        if (source instanceof ViewSymbol a && target instanceof ViewSymbol b &&
                a.formation().orElse(null) instanceof ViewSymbol.Inspection x &&
                b.formation().orElse(null) instanceof ViewSymbol.Inspection y &&
                (!sameExpressionLists(List.of(x.path()), List.of(y.path()), correspondence) ||
                        !sameInspectionTarget(x.element(), y.element(), correspondence) ||
                        !sameInspectionTarget(x.parent(), y.parent(), correspondence)))
            diagnostics.emitRule(translationDecl, "translation inspection context differs",
                    "TRANSLATION_REFERENCE");
        // For view bases, the or-null flag and the mapped target must both agree.
        if (source instanceof ViewSymbol.Base a && target instanceof ViewSymbol.Base b &&
                (a.orNull() != b.orNull() || !correspondence.getOrDefault(a.target(), a.target())
                        .equals(b.target())))
            diagnostics.emitRule(translationDecl, "translation view basis differs",
                    "TRANSLATION_REFERENCE");
        if (source instanceof GraphicSymbol a && target instanceof GraphicSymbol b &&
                (!sameMapped(a.baseGraphic(), b.baseGraphic(), correspondence) ||
                        !sameMapped(a.basis(), b.basis(), correspondence) ||
                        !sameExpressionLists(a.selections(), b.selections(), correspondence)))
            diagnostics.emitRule(translationDecl, "translated graphic basis or selections differ",
                    "TRANSLATION_GRAPHIC");
        // Drawing rules: the signature class and override must map, then clauses and their
        // assignments are compared by position; the loops stop at the first difference because
        // same is part of their conditions.
        if (source instanceof DrawingRuleSymbol a && target instanceof DrawingRuleSymbol b) {
            boolean same = sameMapped(a.signatureClass(), b.signatureClass(), correspondence) &&
                    sameMapped(a.overrides(), b.overrides(), correspondence) &&
                    a.clauses().size() == b.clauses().size();
            for (int i = 0; same && i < a.clauses().size(); i++) {
                var left = a.clauses().get(i);
                var right = b.clauses().get(i);
                same = sameExpressionLists(left.condition().stream().toList(),
                        right.condition().stream().toList(), correspondence) &&
                        left.assignments().size() == right.assignments().size();
                for (int j = 0; same && j < left.assignments().size(); j++) {
                    DrawingRuleSymbol.Assignment x = left.assignments().get(j);
                    DrawingRuleSymbol.Assignment y = right.assignments().get(j);
                    same = sameMapped(x.parameter(), y.parameter(), correspondence) &&
                            sameDrawingValue(x.value(), y.value(), correspondence);
                }
            }
            if (!same) diagnostics.emitRule(translationDecl,
                    "translated drawing rule bindings or assignments differ",
                    "TRANSLATION_DRAWING_RULE");
        }
        // Functions compare parameter count, whether the explanation has ranges at all (not its
        // text), return mandatoriness and return type, then each parameter's mandatoriness and
        // type by position.
        if (source instanceof FunctionSymbol a && target instanceof FunctionSymbol b) {
            boolean same = a.parameters().size() == b.parameters().size() &&
                    a.explanation().ranges().isEmpty() == b.explanation().ranges().isEmpty() &&
                    a.returnMandatory() == b.returnMandatory() &&
                    sameMappedType(a.returnType(), b.returnType(), correspondence);
            for (int i = 0; same && i < a.parameters().size(); i++)
                same = a.parameters().get(i).mandatory() == b.parameters().get(i).mandatory() &&
                        sameMappedType(a.parameters().get(i).typeId(), b.parameters().get(i).typeId(), correspondence);
            if (!same) diagnostics.emitRule(translationDecl,
                    "translation function argument targets differ", "TRANSLATION_FUNCTION");
        }
        if (source instanceof ParameterSymbol a && target instanceof ParameterSymbol b &&
                (a.mandatory() != b.mandatory() ||
                        !sameMapped(a.overrides(), b.overrides(), correspondence) ||
                        !sameMappedType(a.typeId(), b.typeId(), correspondence)))
            diagnostics.emitRule(translationDecl,
                    "translation parameter type or mandatory flag differs", "TRANSLATION_PARAMETER");
        if (source instanceof AttributeSymbol a && target instanceof AttributeSymbol b &&
                (!sameExpressionLists(a.derivations(), b.derivations(), correspondence) ||
                        !sameMapped(a.overrides(), b.overrides(), correspondence) ||
                        !sameMappedType(a.declaredType(), b.declaredType(), correspondence)))
            diagnostics.emitRule(translationDecl,
                    "translation attribute type, override or derivation differs", "TRANSLATION_REFERENCE");
        if (source instanceof RoleSymbol a && target instanceof RoleSymbol b &&
                !sameExpressionLists(a.derivation().stream().toList(), b.derivation().stream().toList(),
                        correspondence))
            diagnostics.emitRule(translationDecl, "translation role derivation differs",
                    "TRANSLATION_REFERENCE");
        // A count difference in OID rules is reported once, and then the common prefix of both
        // lists is still compared pair by pair.
        List<OidRule> sourceRules = source.header().oidRules(), targetRules = target.header().oidRules();
        if (sourceRules.size() != targetRules.size())
            diagnostics.emitRule(translationDecl, "translation OID rules differ", "TRANSLATION_REFERENCE");
        for (int i = 0; i < Math.min(sourceRules.size(), targetRules.size()); i++) {
            OidRule a = sourceRules.get(i), b = targetRules.get(i);
            boolean equivalent = sameMapped(a.domain(), b.domain(), correspondence);
            // Domains that did not map can still count as equal when both are synthetic symbols
            // with the same name.
            if (!equivalent && a.domain().isPresent() && b.domain().isPresent()) {
                Symbol left = state.symbol(a.domain().orElseThrow());
                Symbol right = state.symbol(b.domain().orElseThrow());
                equivalent = left != null && right != null &&
                        left.header().origin() instanceof Origin.SyntheticOrigin &&
                        right.header().origin() instanceof Origin.SyntheticOrigin &&
                        left.name().equals(right.name());
            }
            // The basket flag must agree as well; every differing rule reports its own diagnostic.
            if (a.basket() != b.basket() || !equivalent)
                diagnostics.emitRule(translationDecl, "translation OID domain differs",
                        "TRANSLATION_REFERENCE");
        }
        if (source instanceof ClassSymbol sourceClass && target instanceof ClassSymbol targetClass &&
                !sameMapped(sourceClass.baseType(), targetClass.baseType(), correspondence))
            diagnostics.emitRule(translationDecl, "translation class base differs", "TRANSLATION_REFERENCE");
        if (source instanceof StructureSymbol sourceStructure &&
                target instanceof StructureSymbol targetStructure &&
                !sameMapped(sourceStructure.baseType(), targetStructure.baseType(), correspondence))
            diagnostics.emitRule(translationDecl, "translation structure base differs", "TRANSLATION_REFERENCE");
        if (source instanceof TopicSymbol sourceTopic && target instanceof TopicSymbol targetTopic &&
                !sameMapped(sourceTopic.baseTopic(), targetTopic.baseTopic(), correspondence))
            diagnostics.emitRule(translationDecl, "translation topic base differs", "TRANSLATION_REFERENCE");
        if (source instanceof AssociationSymbol sourceAssociation &&
                target instanceof AssociationSymbol targetAssociation &&
                !sameMapped(sourceAssociation.baseAssociation(), targetAssociation.baseAssociation(), correspondence))
            diagnostics.emitRule(translationDecl, "translation association base differs",
                    "TRANSLATION_REFERENCE");
        // Role targets are compared by position: the base must map and the restriction list must
        // map element by element in order.
        if (source instanceof RoleSymbol sourceRole && target instanceof RoleSymbol targetRole) {
            boolean same = sourceRole.targets().size() == targetRole.targets().size();
            for (int i = 0; same && i < sourceRole.targets().size(); i++) {
                RoleTarget left = sourceRole.targets().get(i), right = targetRole.targets().get(i);
                same = sameMapped(Optional.of(left.base()), Optional.of(right.base()), correspondence) &&
                        left.restrictions().stream().map(id -> correspondence.getOrDefault(id, id)).toList()
                                .equals(right.restrictions());
            }
            if (!same) diagnostics.emitRule(translationDecl,
                    "translation role target differs", "TRANSLATION_REFERENCE");
        }
        if (source instanceof MetadataBasketSymbol a && target instanceof MetadataBasketSymbol b &&
                (a.basketKind() != b.basketKind() ||
                        !sameMapped(a.topic(), b.topic(), correspondence) ||
                        !sameMapped(a.baseBasket(), b.baseBasket(), correspondence)))
            diagnostics.emitRule(translationDecl,
                    "translated metadata basket has different bindings", "TRANSLATION_METADATA_BASKET");
        if (source instanceof MetaObjectSymbol a && target instanceof MetaObjectSymbol b &&
                (!a.name().equals(b.name()) ||
                        !sameMapped(a.objectClass(), b.objectClass(), correspondence)))
            diagnostics.emitRule(translationDecl,
                    "translated metadata object has a different name or class", "TRANSLATION_METAOBJECT");
        if (source instanceof LineFormSymbol a && target instanceof LineFormSymbol b &&
                !sameMapped(a.segmentStructure(), b.segmentStructure(), correspondence))
            diagnostics.emitRule(translationDecl,
                    "translated line form targets a different segment structure", "TRANSLATION_LINE_FORM");
        // Units compare their abstract flag, base, derivation source, component count and
        // conversion; the per-component check only runs when all of these already agree.
        if (source instanceof UnitSymbol sourceUnit && target instanceof UnitSymbol targetUnit) {
            boolean same = sourceUnit.abstractUnit() == targetUnit.abstractUnit() &&
                    sameMapped(sourceUnit.base(), targetUnit.base(), correspondence) &&
                    sameMapped(sourceUnit.derivedFrom(), targetUnit.derivedFrom(), correspondence) &&
                    sourceUnit.components().size() == targetUnit.components().size() &&
                    sameUnitConversion(sourceUnit, targetUnit);
            if (same) for (int i = 0; i < sourceUnit.components().size(); i++) {
                UnitSymbol.Component a = sourceUnit.components().get(i), b = targetUnit.components().get(i);
                if (a.operator() != b.operator() ||
                        !sameMapped(Optional.of(a.unit()), Optional.of(b.unit()), correspondence))
                    same = false;
            }
            if (!same) diagnostics.emitRule(translationDecl,
                    "translation unit base differs", "TRANSLATION_REFERENCE");
        }
        // Each context mapping has to map its generic domain and its ordered list of alternatives
        // onto the translated mapping at the same position.
        if (source instanceof ContextSymbol original && target instanceof ContextSymbol translated) {
            boolean same = original.mappings().size() == translated.mappings().size();
            for (int i = 0; same && i < original.mappings().size(); i++) {
                ContextSymbol.Mapping left = original.mappings().get(i), right = translated.mappings().get(i);
                same = correspondence.getOrDefault(left.genericDomain(), left.genericDomain())
                        .equals(right.genericDomain()) &&
                        left.alternatives().stream().map(id -> correspondence.getOrDefault(id, id)).toList()
                                .equals(right.alternatives());
            }
            if (!same) diagnostics.emitRule(translationDecl,
                    "translation context targets differ", "TRANSLATION_REFERENCE");
        }
        // Deferred generics are compared as an ordered list of mapped ids.
        if (source instanceof TopicSymbol original && target instanceof TopicSymbol translated &&
                !original.deferredGenerics().stream().map(id -> correspondence.getOrDefault(id, id)).toList()
                        .equals(translated.deferredGenerics()))
            diagnostics.emitRule(translationDecl, "translation deferred domains differ",
                    "TRANSLATION_REFERENCE");
        // Domains may report both a base difference and a type difference for the same pair.
        if (source instanceof DomainSymbol sourceDomain && target instanceof DomainSymbol targetDomain) {
            if (!sameMapped(sourceDomain.baseDomain(), targetDomain.baseDomain(), correspondence))
                diagnostics.emitRule(translationDecl, "translation domain base differs", "TRANSLATION_REFERENCE");
            if (!sameMappedType(sourceDomain.typeId(), targetDomain.typeId(), correspondence))
                diagnostics.emitRule(translationDecl, "translation domain type differs", "TRANSLATION_REFERENCE");
        }
    }

    /**
     * Two expression lists match when they have equal length and, at each position, the same
     * structure and the same reference targets in order after mapping; a structural match alone is
     * not enough.
     */
    private boolean sameExpressionLists(List<ExpressionId> source, List<ExpressionId> target,
                                        Map<SymbolId, SymbolId> correspondence) {
        if (source.size() != target.size()) return false;
        for (int i = 0; i < source.size(); i++) {
            work.checkpoint();
            if (!sameExpression(source.get(i), target.get(i), correspondence)) return false;
            List<SymbolId> expected = expressionReferenceTargets(source.get(i)).stream()
                    .map(id -> correspondence.getOrDefault(id, id)).toList();
            if (!expected.equals(expressionReferenceTargets(target.get(i)))) return false;
        }
        return true;
    }

    /**
     * Collects the expressions that belong to a view's formation: the equality expressions of an
     * aggregation and the path of an inspection; every other formation, or none, gives an empty
     * list.
     */
    private List<ExpressionId> formationExpressions(ViewSymbol view) {
        return view.formation().map(f -> switch (f) {
            case ViewSymbol.Aggregation a -> a.equal();
            case ViewSymbol.Inspection i -> List.<ExpressionId>of(i.path());
            default -> List.<ExpressionId>of();
        }).orElse(List.of());
    }

    /**
     * Encodes formation kind and size as a string so that two views compare by shape, e.g. a join
     * over 3 bases gives "JOIN:3" and an inspection adds its area flag; no formation gives "NONE".
     */
    private String viewFormationShape(ViewSymbol view) {
        return view.formation().map(f -> switch (f) {
            case ViewSymbol.Projection ignored -> "PROJECTION";
            case ViewSymbol.Join j -> "JOIN:" + j.bases().size();
            case ViewSymbol.Union u -> "UNION:" + u.bases().size();
            case ViewSymbol.Aggregation a -> "AGGREGATION:" + a.equal().size();
            case ViewSymbol.Inspection i -> "INSPECTION:" + i.area();
        }).orElse("NONE");
    }

    /**
     * Two absent ids match and one absent id does not. Otherwise the source id is mapped through
     * correspondence, or kept when it has no entry, and must equal the target id.
     */
    private boolean sameMapped(Optional<SymbolId> source, Optional<SymbolId> target,
                               Map<SymbolId, SymbolId> correspondence) {
        if (source.isEmpty() || target.isEmpty()) return source.isEmpty() && target.isEmpty();
        SymbolId mapped = correspondence.getOrDefault(source.orElseThrow(), source.orElseThrow());
        return mapped.equals(target.orElseThrow());
    }

    /**
     * Owners must be the same variant: class attributes compare their path expressions, arguments
     * compare index and mapped function, and viewables compare mapped targets; mixed variants
     * fail.
     */
    private boolean sameAttributePathOwner(Optional<AttributePathType.Owner> a,
                                           Optional<AttributePathType.Owner> b,
                                           Map<SymbolId, SymbolId> correspondence) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        if (a.orElseThrow() instanceof AttributePathType.ClassAttribute x &&
                b.orElseThrow() instanceof AttributePathType.ClassAttribute y)
            return sameExpressionLists(List.of(x.path()), List.of(y.path()), correspondence);
        if (a.orElseThrow() instanceof AttributePathType.Argument x &&
                b.orElseThrow() instanceof AttributePathType.Argument y)
            return x.index() == y.index() &&
                    sameMapped(Optional.of(x.function()), Optional.of(y.function()), correspondence);
        return a.orElseThrow() instanceof AttributePathType.Viewable x &&
                b.orElseThrow() instanceof AttributePathType.Viewable y &&
                sameMapped(Optional.of(x.target()), Optional.of(y.target()), correspondence);
    }

    /**
     * Compares two types under the mapping. The descriptors must have exactly the same runtime
     * class, and then kind-specific fields decide. A class not listed below matches only when it
     * is BooleanType, so an unknown descriptor kind always compares unequal.
     */
    private boolean sameMappedType(TypeId source, TypeId target,
                                   Map<SymbolId, SymbolId> correspondence) {
        work.checkpoint();
        TypeDescriptor sourceType = state.type(source), targetType = state.type(target);
        if (sourceType == null || targetType == null ||
                sourceType.getClass() != targetType.getClass()) return false;
        if (sourceType instanceof TextType a && targetType instanceof TextType b)
            return a.textKind() == b.textKind() && a.maxLength().equals(b.maxLength());
        if (sourceType instanceof AlignmentType a && targetType instanceof AlignmentType b)
            return a.alignment() == b.alignment();
        if (sourceType instanceof BlackboxType a && targetType instanceof BlackboxType b)
            return a.blackboxKind() == b.blackboxKind();
        if (sourceType instanceof EnumArgumentType a && targetType instanceof EnumArgumentType b)
            return a.treeValues() == b.treeValues();
        if (sourceType instanceof GenericType a && targetType instanceof GenericType b)
            return a.name().equals(b.name());
        // Enumerations compare their tree shape instead of element names: parent indexes and
        // final-subtree indexes must agree, so translated element names may differ as long as the
        // tree is the same.
        if (sourceType instanceof EnumerationType a && targetType instanceof EnumerationType b)
            return a.ordered() == b.ordered() && a.circular() == b.circular() &&
                    a.treeValues() == b.treeValues() &&
                    sameEnumBase(a.baseType(), b.baseType(), correspondence) &&
                    enumParents(a).equals(enumParents(b)) && enumFinals(a).equals(enumFinals(b));
        // Formatted types must agree on predefined format, base domain, structure, bounds and
        // every part by position, covering attribute, format, width and literal.
        if (sourceType instanceof FormattedType a && targetType instanceof FormattedType b) {
            if (!a.predefined().equals(b.predefined()) ||
                    !sameMapped(a.baseDomain(), b.baseDomain(), correspondence) ||
                    !sameMapped(a.structure(), b.structure(), correspondence) ||
                    !a.minimum().equals(b.minimum()) || !a.maximum().equals(b.maximum()) ||
                    a.parts().size() != b.parts().size()) return false;
            for (int i = 0; i < a.parts().size(); i++) {
                work.checkpoint();
                FormattedType.Part x = a.parts().get(i), y = b.parts().get(i);
                if (!sameMapped(x.attribute(), y.attribute(), correspondence) ||
                        !sameMapped(x.format(), y.format(), correspondence) ||
                        !x.width().equals(y.width()) || !x.literal().equals(y.literal())) return false;
            }
            return true;
        }
        // OID types must agree on kind and on whether a value type exists; when it exists, it is
        // compared recursively.
        if (sourceType instanceof OidType a && targetType instanceof OidType b)
            return a.oidKind() == b.oidKind() && a.valueType().isPresent() == b.valueType().isPresent() &&
                    (a.valueType().isEmpty() || sameMappedType(a.valueType().orElseThrow(),
                            b.valueType().orElseThrow(), correspondence));
        if (sourceType instanceof MetaObjectType a && targetType instanceof MetaObjectType b)
            return sameMapped(a.target(), b.target(), correspondence);
        // Attribute path types compare their owners and then each restriction type by position.
        if (sourceType instanceof AttributePathType a && targetType instanceof AttributePathType b) {
            if (!sameAttributePathOwner(a.owner(), b.owner(), correspondence) ||
                    a.restrictions().size() != b.restrictions().size()) return false;
            for (int i = 0; i < a.restrictions().size(); i++)
                if (!sameMappedType(a.restrictions().get(i), b.restrictions().get(i), correspondence))
                    return false;
            return true;
        }
        if (sourceType instanceof ObjectArgumentType a && targetType instanceof ObjectArgumentType b)
            return a.objects() == b.objects() && sameMapped(a.base(), b.base(), correspondence) &&
                    a.restrictions().stream().map(id -> correspondence.getOrDefault(id, id)).toList()
                        .equals(b.restrictions());
        if (sourceType instanceof ClassValueType a && targetType instanceof ClassValueType b)
            return a.structureValue() == b.structureValue() &&
                    a.restrictions().stream().map(id -> correspondence.getOrDefault(id, id)).toList()
                        .equals(b.restrictions());
        // Reference restrictions are compared by position after mapping, not as sets.
        if (sourceType instanceof ReferenceType sourceReference &&
                targetType instanceof ReferenceType targetReference)
            return sourceReference.external() == targetReference.external() &&
                    sameMapped(sourceReference.target(), targetReference.target(), correspondence) &&
                    sourceReference.restrictions().size() == targetReference.restrictions().size() &&
                    IntStream.range(0, sourceReference.restrictions().size())
                        .allMatch(i -> sameMapped(Optional.of(sourceReference.restrictions().get(i)),
                                Optional.of(targetReference.restrictions().get(i)), correspondence));
        if (sourceType instanceof StructureValueType sourceStructure &&
                targetType instanceof StructureValueType targetStructure)
            return sameMapped(sourceStructure.target(), targetStructure.target(), correspondence) &&
                    sourceStructure.restrictions().stream()
                        .map(t -> correspondence.getOrDefault(t, t)).toList()
                        .equals(targetStructure.restrictions());
        if (sourceType instanceof DomainReferenceType sourceDomain &&
                targetType instanceof DomainReferenceType targetDomain)
            return sameMapped(Optional.of(sourceDomain.targetDomain()),
                    Optional.of(targetDomain.targetDomain()), correspondence);
        if (sourceType instanceof CollectionType sourceCollection &&
                targetType instanceof CollectionType targetCollection)
            return sourceCollection.collectionKind() == targetCollection.collectionKind() &&
                    sourceCollection.cardinality().equals(targetCollection.cardinality()) &&
                    sameMappedType(sourceCollection.elementType(), targetCollection.elementType(), correspondence);
        // Geometry types compare kind, vertex domain, line attributes, flags and overlap
        // tolerance; line forms are compared as sets of mapped ids.
        if (sourceType instanceof GeometryType sourceGeometry &&
                targetType instanceof GeometryType targetGeometry)
            return sourceGeometry.geometryKind() == targetGeometry.geometryKind() &&
                    sameMapped(sourceGeometry.vertexDomain(), targetGeometry.vertexDomain(), correspondence) &&
                    sameMapped(sourceGeometry.lineAttributes(), targetGeometry.lineAttributes(), correspondence) &&
                    sourceGeometry.directed() == targetGeometry.directed() &&
                    sourceGeometry.withoutOverlaps() == targetGeometry.withoutOverlaps() &&
                    sameGeometryTolerance(sourceGeometry.overlap(), targetGeometry.overlap(), correspondence) &&
                    sourceGeometry.lineForms().stream().map(x -> correspondence.getOrDefault(x, x))
                        .collect(Collectors.toSet()).equals(new HashSet<>(targetGeometry.lineForms()));
        if (sourceType instanceof NumericType a && targetType instanceof NumericType b)
            return sameNumeric(a.range(), b.range(), correspondence);
        // Coordinate types must agree on flags, rotation, dimension count and reference system
        // before their axes are compared pair by pair as numeric ranges.
        if (sourceType instanceof CoordinateType sourceCoordinate &&
                targetType instanceof CoordinateType targetCoordinate) {
            if (sourceCoordinate.multiCoordinate() != targetCoordinate.multiCoordinate() ||
                    !sourceCoordinate.rotation().equals(targetCoordinate.rotation()) ||
                    sourceCoordinate.dimensions() != targetCoordinate.dimensions() ||
                    !sourceCoordinate.referenceSystem().equals(targetCoordinate.referenceSystem()))
                return false;
            for (int i = 0; i < sourceCoordinate.axes().size(); i++) {
                work.checkpoint();
                NumericRange sourceAxis = sourceCoordinate.axes().get(i);
                NumericRange targetAxis = targetCoordinate.axes().get(i);
                if (!sameNumeric(sourceAxis, targetAxis, correspondence)) return false;
            }
            return true;
        }
        return sourceType instanceof BooleanType;
    }

    /**
     * Finds the declared symbol that owns each base type id, taking the first matching entry in
     * build order. When both owners exist they are compared through correspondence; when either is
     * anonymous the two types are compared structurally instead.
     */
    private boolean sameEnumBase(Optional<TypeId> source, Optional<TypeId> target,
                                 Map<SymbolId, SymbolId> map) {
        if (source.isEmpty() || target.isEmpty()) return source.isEmpty() && target.isEmpty();
        Optional<SymbolId> a = state.declaredTypesInBuildOrder().stream()
                .filter(e -> e.getValue().equals(source.orElseThrow())).map(Map.Entry::getKey).findFirst();
        Optional<SymbolId> b = state.declaredTypesInBuildOrder().stream()
                .filter(e -> e.getValue().equals(target.orElseThrow())).map(Map.Entry::getKey).findFirst();
        return a.isPresent() && b.isPresent() ? sameMapped(a, b, map)
                : sameMappedType(source.orElseThrow(), target.orElseThrow(), map);
    }

    /**
     * Replaces each value by the index of its parent path, with -1 for a top-level value. For
     * example paths a, a.x, b give 0 for a.x and -1 for a and b, which allows comparing trees
     * whose names differ.
     */
    private List<Integer> enumParents(EnumerationType enumeration) {
        List<String> paths = enumeration.values().stream().map(EnumerationValue::path).toList();
        ArrayList<Integer> result = new ArrayList<>();
        for (String path : paths) {
            work.checkpoint();
            int dot = path.lastIndexOf('.');
            result.add(dot < 0 ? -1 : paths.indexOf(path.substring(0, dot)));
        }
        return result;
    }

    /**
     * Converts final subtree paths into value indexes, with an empty path giving -1; a set is used
     * so that their order does not matter.
     */
    private Set<Integer> enumFinals(EnumerationType enumeration) {
        List<String> paths = enumeration.values().stream().map(EnumerationValue::path).toList();
        HashSet<Integer> result = new HashSet<>();
        for (String path : enumeration.finalSubtrees()) {
            work.checkpoint();
            result.add(path.isEmpty() ? -1 : paths.indexOf(path));
        }
        return result;
    }

    /**
     * Two absent literals match. Present ones must have numerically equal exact values and the
     * same exponent minus fractional digits, so for exponent 0 a literal with 2 fractional digits
     * (-2) differs from one with 1 (-1) even when the values are equal.
     */
    private boolean sameDecimal(Optional<DecimalLiteral> a, Optional<DecimalLiteral> b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        DecimalLiteral x = a.orElseThrow(), y = b.orElseThrow();
        return x.exactValue().compareTo(y.exactValue()) == 0 &&
                (long) x.precision().exponent() - x.precision().fractionalDigits() ==
                (long) y.precision().exponent() - y.precision().fractionalDigits();
    }

    /**
     * Track widths compare their mapped coordinate domain and explicit tolerances compare their
     * exact values; for any other combination, including mixed kinds, the result is true only when
     * both are absent.
     */
    private boolean sameGeometryTolerance(Optional<GeometryType.Tolerance> source,
                                          Optional<GeometryType.Tolerance> target,
                                          Map<SymbolId, SymbolId> correspondence) {
        if (source.orElse(null) instanceof GeometryType.TrackWidth a &&
                target.orElse(null) instanceof GeometryType.TrackWidth b)
            return correspondence.getOrDefault(a.coordinateDomain(), a.coordinateDomain())
                    .equals(b.coordinateDomain());
        if (source.orElse(null) instanceof GeometryType.Explicit a &&
                target.orElse(null) instanceof GeometryType.Explicit b)
            return a.value().exactValue().compareTo(b.value().exactValue()) == 0;
        return source.isEmpty() && target.isEmpty();
    }

    /**
     * Numeric ranges must agree on bounds, including their precision, circularity, direction,
     * mapped unit and reference system.
     */
    private boolean sameNumeric(NumericRange a, NumericRange b,
                                Map<SymbolId, SymbolId> map) {
        return sameDecimal(a.minimum(), b.minimum()) && sameDecimal(a.maximum(), b.maximum()) &&
                a.circular() == b.circular() && a.direction() == b.direction() &&
                sameMapped(a.unit(), b.unit(), map) &&
                a.referenceSystem().isPresent() == b.referenceSystem().isPresent() &&
                sameReferenceSystem(a.referenceSystem(), b.referenceSystem(), map);
    }

    /**
     * Reference systems compare the domain flag, the axis and the mapped target.
     */
    private boolean sameReferenceSystem(Optional<NumericRange.ReferenceSystem> a,
                                        Optional<NumericRange.ReferenceSystem> b,
                                        Map<SymbolId, SymbolId> map) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        NumericRange.ReferenceSystem x = a.orElseThrow(), y = b.orElseThrow();
        return x.domain() == y.domain() && x.axis().equals(y.axis()) &&
                map.getOrDefault(x.target(), x.target()).equals(y.target());
    }

    /**
     * Collects the symbols a constraint refers to, in a fixed order: existence-target viewables
     * first, then the references of every expression in declaration order. Callers compare these
     * lists positionally after mapping.
     */
    private List<SymbolId> constraintReferenceTargets(ConstraintDefinition definition) {
        List<ExpressionId> ids = new ArrayList<>(); List<SymbolId> targets = new ArrayList<>();
        switch (definition) {
            case MandatoryConstraint c -> ids.add(c.condition());
            case DomainConstraint c -> ids.add(c.condition());
            case PlausibilityConstraint c -> ids.add(c.condition());
            case SetConstraint c -> { c.where().ifPresent(ids::add); ids.add(c.condition()); }
            case UniquenessConstraint c -> {
                c.where().ifPresent(ids::add);
                ids.addAll(c.keys());
                for (UniquenessConstraint.LocalUniqueness local : c.localKeys()) {
                    ids.add(local.prefix()); ids.addAll(local.fields());
                }
            }
            case ExistenceConstraint c -> {
                ids.add(c.source());
                for (ExistenceConstraint.ExistenceTarget target : c.targets()) {
                    targets.add(target.viewable()); ids.add(target.path());
                }
            }
        }
        for (ExpressionId id : ids) targets.addAll(expressionReferenceTargets(id));
        return targets;
    }

    /**
     * Walks an expression depth-first: its own path steps, function target, symbol value,
     * inspection or object-set references come first, then those of each child in order. A null id
     * or an unknown expression adds nothing.
     */
    private List<SymbolId> expressionReferenceTargets(ExpressionId id) {
        if (id == null) return List.of();
        TypedExpression expression = state.expression(id);
        if (expression == null) return List.of();
        List<SymbolId> targets = new ArrayList<>();
        if (expression instanceof PathExpression path) for (PathStep step : path.path().steps()) {
            work.checkpoint();
            if (step instanceof PathStep.ViewBaseStep base) {
                targets.add(base.base());
                targets.add(base.target());
            } else if (step instanceof PathStep.InspectionStep inspected) {
                targets.add(inspected.view());
                targets.add(inspected.target());
            } else if (step instanceof PathStep.AttributeStep attribute) {
                targets.add(attribute.target());
            } else if (step instanceof PathStep.RoleStep role) {
                targets.add(role.target());
            } else if (step instanceof PathStep.AssociationAccessStep access) {
                targets.add(access.association());
                targets.add(access.sourceRole());
                targets.add(access.targetRole());
            } else if (step instanceof PathStep.AssociationSourceStep access) {
                targets.add(access.association());
                targets.add(access.sourceRole());
            }
        }
        if (expression instanceof FunctionCallExpression call) {
            call.targetFunction().ifPresent(targets::add);
            // Bound argument paths are separate expressions and not children, so their references
            // have to be collected here explicitly.
            for (var path : call.argumentPaths().values())
                path.binding().ifPresent(binding -> targets.addAll(expressionReferenceTargets(binding)));
        }
        if (expression instanceof SymbolValueExpression value) targets.add(value.target());
        if (expression instanceof InspectionExpression inspected) {
            inspected.view().ifPresent(targets::add);
            targets.add(inspected.source());
            targets.add(inspected.element());
        }
        // An object set carries its references in its type, so the base and restrictions are read
        // from the ObjectArgumentType descriptor.
        if (expression instanceof ObjectSetExpression &&
                state.type(expression.typeId()) instanceof ObjectArgumentType set) {
            set.base().ifPresent(targets::add);
            targets.addAll(set.restrictions());
        }
        for (ExpressionId child : expression.children()) {
            work.checkpoint();
            targets.addAll(expressionReferenceTargets(child));
        }
        return targets;
    }

    /**
     * Compares two constraint definitions. They must be the same variant, have matching
     * expressions, and agree on the variant's own settings, such as direction and percentage,
     * scope, basket flag, key counts and target counts. Finally their mapped reference targets
     * must match in order.
     */
    private boolean sameConstraint(ConstraintDefinition source, ConstraintDefinition target,
                                   Map<SymbolId, SymbolId> map) {
        if (source.getClass() != target.getClass()) return false;
        if (!sameExpressionLists(constraintExpressions(source), constraintExpressions(target), map))
            return false;
        if (source instanceof PlausibilityConstraint a && target instanceof PlausibilityConstraint b &&
                (a.direction() != b.direction() || a.percentage().compareTo(b.percentage()) != 0))
            return false;
        if (source instanceof SetConstraint a && target instanceof SetConstraint b &&
                (a.scope() != b.scope() || a.where().isPresent() != b.where().isPresent())) return false;
        if (source instanceof UniquenessConstraint a && target instanceof UniquenessConstraint b &&
                (a.basket() != b.basket() || a.where().isPresent() != b.where().isPresent() ||
                        a.keys().size() != b.keys().size() || a.localKeys().size() != b.localKeys().size() ||
                        !a.localKeys().stream().map(k -> k.fields().size()).toList()
                                .equals(b.localKeys().stream().map(k -> k.fields().size()).toList())))
            return false;
        if (source instanceof ExistenceConstraint a && target instanceof ExistenceConstraint b &&
                a.targets().size() != b.targets().size()) return false;
        List<SymbolId> originalTargets = constraintReferenceTargets(source).stream()
                .map(id -> map.getOrDefault(id, id)).toList();
        return originalTargets.equals(constraintReferenceTargets(target));
    }

    /**
     * A constraint counts as erroneous when any of its expressions is known to the graph and has
     * type state ERROR.
     */
    private boolean constraintHasErrors(ConstraintDefinition definition) {
        return constraintExpressions(definition).stream().map(state::expression)
                .anyMatch(e -> e != null && e.typeState() == ExpressionTypeState.ERROR);
    }

    /**
     * Lists a constraint's expressions in the same order as constraintReferenceTargets, but
     * without existence-target viewables, so expression lists line up position by position.
     */
    private List<ExpressionId> constraintExpressions(ConstraintDefinition definition) {
        ArrayList<ExpressionId> ids = new ArrayList<>();
        switch (definition) {
            case MandatoryConstraint c -> ids.add(c.condition());
            case DomainConstraint c -> ids.add(c.condition());
            case PlausibilityConstraint c -> ids.add(c.condition());
            case SetConstraint c -> { c.where().ifPresent(ids::add); ids.add(c.condition()); }
            case UniquenessConstraint c -> {
                c.where().ifPresent(ids::add); ids.addAll(c.keys());
                for (UniquenessConstraint.LocalUniqueness k : c.localKeys()) {
                    ids.add(k.prefix()); ids.addAll(k.fields());
                }
            }
            case ExistenceConstraint c -> {
                ids.add(c.source());
                for (ExistenceConstraint.ExistenceTarget t : c.targets()) ids.add(t.path());
            }
        }
        return ids;
    }

    /**
     * Compares two expressions starting from an empty mapping, so every reference has to point to
     * the very same symbol id or to an equivalent geometry-context symbol.
     */
    boolean sameBoundExpression(ExpressionId source, ExpressionId target) {
        return sameExpression(source, target, new HashMap<>());
    }

    /**
     * Structural expression comparison. Both expressions must exist and share the exact runtime
     * class. Literals, function calls, paths, symbol values, constants, object sets and
     * inspections decide completely in their own branches. Binary and unary expressions only check
     * operators here and then fall through to comparing their children.
     */
    private boolean sameExpression(ExpressionId source, ExpressionId target,
                                   Map<SymbolId, SymbolId> map) {
        work.checkpoint();
        TypedExpression a = state.expression(source), b = state.expression(target);
        if (a == null || b == null || a.getClass() != b.getClass()) return false;
        if (a instanceof LiteralExpression x && b instanceof LiteralExpression y) {
            if (x.literalKind() != y.literalKind()) return false;
            return switch (x.literalKind()) {
                // Numbers match by exact value and numeric context (unit and reference system), so
                // the same value in different units does not match; text literals match by exact
                // string.
                case NUMBER -> x.decimal().isPresent() && y.decimal().isPresent() &&
                        x.decimal().orElseThrow().exactValue().compareTo(
                                y.decimal().orElseThrow().exactValue()) == 0 &&
                        sameNumericContext(x.typeId(), y.typeId(), map);
                case TEXT -> x.textValue().equals(y.textValue());
            };
        }
        if (a instanceof BinaryExpression x && b instanceof BinaryExpression y &&
                x.operator() != y.operator()) return false;
        if (a instanceof UnaryExpression x && b instanceof UnaryExpression y &&
                x.operator() != y.operator()) return false;
        if (a instanceof FunctionCallExpression x && b instanceof FunctionCallExpression y) {
            // Calls must target mapped functions; when there is no resolved target, the function
            // names must be equal instead. Argument path keys and child counts must agree.
            if (!sameMapped(x.targetFunction(), y.targetFunction(), map) ||
                    (x.targetFunction().isEmpty() && !x.functionName().equals(y.functionName())) ||
                    !x.argumentPaths().keySet().equals(y.argumentPaths().keySet()) ||
                    x.children().size() != y.children().size()) return false;
            for (int i = 0; i < x.children().size(); i++) {
                // Argument paths are looked up by argument position: an argument without a path is
                // compared as an ordinary child, and a bound path as an expression. An unbound
                // path is compared by the name, access, qualifier and index of each step.
                var p = x.argumentPaths().get(i); var q = y.argumentPaths().get(i);
                if (p == null) {
                    if (!sameExpression(x.children().get(i), y.children().get(i), map)) return false;
                } else if (p.rootArgument() != q.rootArgument() ||
                        p.binding().isPresent() != q.binding().isPresent()) return false;
                else if (p.binding().isPresent()) {
                    if (!sameExpression(p.binding().orElseThrow(), q.binding().orElseThrow(), map)) return false;
                } else if (!p.steps().stream().map(v -> List.of(v.name(), v.associationAccess(),
                        v.associationQualifier(), v.index())).toList().equals(q.steps().stream().map(v ->
                        List.of(v.name(), v.associationAccess(), v.associationQualifier(), v.index())).toList()))
                    return false;
            }
            return true;
        }
        if (a instanceof PathExpression x && b instanceof PathExpression y) {
            if (x.path().steps().size() != y.path().steps().size()) return false;
            for (int i = 0; i < x.path().steps().size(); i++)
                if (!samePathStep(x.path().steps().get(i), y.path().steps().get(i), map)) return false;
            return true;
        }
        if (a instanceof SymbolValueExpression x && b instanceof SymbolValueExpression y)
            return map.getOrDefault(x.target(), x.target()).equals(y.target());
        if (a instanceof ConstantExpression x && b instanceof ConstantExpression y) {
            TypeDescriptor at = effectiveDescriptor.apply(x.typeId());
            TypeDescriptor bt = effectiveDescriptor.apply(y.typeId());
            // Enumeration constants written with a leading "#" match by enumeration type and by
            // the position of the named value, so #a.x and a differently named value at the same
            // index are considered equal.
            if (at instanceof EnumerationType e && bt instanceof EnumerationType f &&
                    x.constantName().startsWith("#") && y.constantName().startsWith("#"))
                return sameMappedType(e.id(), f.id(), map) &&
                        enumValueIndex(e, x.constantName().substring(1)) ==
                                enumValueIndex(f, y.constantName().substring(1));
            return x.constantName().equals(y.constantName()) &&
                    sameNumericContext(x.typeId(), y.typeId(), map);
        }
        // Object sets are fully described by their type, so only the types are compared.
        if (a instanceof ObjectSetExpression)
            return sameMappedType(a.typeId(), b.typeId(), map);
        if (a instanceof InspectionExpression x && b instanceof InspectionExpression y) {
            if (x.area() != y.area() || !sameMapped(x.view(), y.view(), map) ||
                    !map.getOrDefault(x.source(), x.source()).equals(y.source()) ||
                    x.restriction().isPresent() != y.restriction().isPresent() ||
                    !sameExpressionLists(x.restriction().stream().toList(),
                            y.restriction().stream().toList(), map) ||
                    !sameExpression(x.path(), y.path(), map)) return false;
            return sameInspectionTarget(x.element(), y.element(), map);
        }
        // Error expressions never match anything, even another error.
        if (a instanceof ErrorExpression) return false;
        return sameExpressionLists(a.children(), b.children(), map);
    }

    /**
     * Numeric types must agree on mapped unit and reference system but not on their bounds; other
     * descriptors only need the same class, and a missing descriptor on either side fails.
     */
    private boolean sameNumericContext(TypeId source, TypeId target,
                                       Map<SymbolId, SymbolId> map) {
        TypeDescriptor a = effectiveDescriptor.apply(source), b = effectiveDescriptor.apply(target);
        if (a instanceof NumericType x && b instanceof NumericType y)
            return sameMapped(x.range().unit(), y.range().unit(), map) &&
                    sameReferenceSystem(x.range().referenceSystem(), y.range().referenceSystem(), map);
        return a != null && b != null && a.getClass() == b.getClass();
    }

    /**
     * Gives the position of a value path in the enumeration, or -1 when the path is not present.
     */
    private int enumValueIndex(EnumerationType enumeration, String path) {
        return enumeration.values().stream().map(EnumerationValue::path).toList().indexOf(path);
    }

    /**
     * Compares single path steps. The casts inside each case are reached only after the runtime
     * classes were checked to be equal. Unresolved steps never match. Every symbol reference goes
     * through sameInspectionTarget, so geometry-context symbols can match there.
     */
    private boolean samePathStep(PathStep source, PathStep target, Map<SymbolId, SymbolId> map) {
        work.checkpoint();
        if (source.getClass() != target.getClass()) return false;
        return switch (source) {
            case PathStep.ThisStep ignored -> true;
            case PathStep.ParentStep ignored -> true;
            case PathStep.AttributeStep a -> sameInspectionTarget(a.target(),
                    ((PathStep.AttributeStep) target).target(), map);
            case PathStep.RoleStep a -> sameInspectionTarget(a.target(),
                    ((PathStep.RoleStep) target).target(), map);
            case PathStep.IndexStep a -> a.index().equals(((PathStep.IndexStep) target).index());
            case PathStep.UnresolvedStep ignored -> false;
            case PathStep.ViewBaseStep a -> {
                PathStep.ViewBaseStep b = (PathStep.ViewBaseStep) target;
                yield sameInspectionTarget(a.base(), b.base(), map) &&
                        sameInspectionTarget(a.target(), b.target(), map);
            }
            case PathStep.InspectionStep a -> {
                PathStep.InspectionStep b = (PathStep.InspectionStep) target;
                yield a.kind() == b.kind() && sameInspectionTarget(a.view(), b.view(), map) &&
                        sameInspectionTarget(a.target(), b.target(), map);
            }
            case PathStep.AssociationAccessStep a -> {
                PathStep.AssociationAccessStep b = (PathStep.AssociationAccessStep) target;
                yield a.associationObject() == b.associationObject() &&
                        a.cardinality().equals(b.cardinality()) &&
                        sameInspectionTarget(a.association(), b.association(), map) &&
                        sameInspectionTarget(a.sourceRole(), b.sourceRole(), map) &&
                        sameInspectionTarget(a.targetRole(), b.targetRole(), map);
            }
            case PathStep.AssociationSourceStep a -> {
                PathStep.AssociationSourceStep b = (PathStep.AssociationSourceStep) target;
                yield a.cardinality().equals(b.cardinality()) &&
                        sameInspectionTarget(a.association(), b.association(), map) &&
                        sameInspectionTarget(a.sourceRole(), b.sourceRole(), map);
            }
        };
    }

    // Unmapped targets may still match through the synthetic symbols of equivalent geometry contexts.
    private boolean sameInspectionTarget(SymbolId source, SymbolId target,
                                         Map<SymbolId, SymbolId> map) {
        // The direct mapping is tried first, and the geometry-context fallback is only used when
        // it fails.
        if (map.getOrDefault(source, source).equals(target)) return true;
        ViewBuilder.GeometryContext a = views.geometryContext(source);
        ViewBuilder.GeometryContext b = views.geometryContext(target);
        // Both ids need a geometry context whose owners correspond and whose geometry types match
        // structurally.
        if (a == null || b == null || !map.getOrDefault(a.segments().contextOwner(),
                a.segments().contextOwner()).equals(b.segments().contextOwner()) ||
                !sameMappedType(a.geometry().id(), b.geometry().id(), map)) return false;
        // The contextual symbol maps have to be the same size. Each left key is mapped and looked
        // up in the right map, which pairs the left symbol with the right one.
        Map<SymbolId, SymbolId> left = a.segments().contextualSymbols();
        Map<SymbolId, SymbolId> right = b.segments().contextualSymbols();
        if (left.size() != right.size()) return false;
        // Work happens on a copy of the mapping, so a failure anywhere below leaves correspondence
        // unchanged.
        LinkedHashMap<SymbolId, SymbolId> candidate = new LinkedHashMap<>(map);
        for (Map.Entry<SymbolId, SymbolId> pair : left.entrySet()) {
            work.checkpoint();
            SymbolId original = map.getOrDefault(pair.getKey(), pair.getKey());
            SymbolId translated = right.get(original);
            if (translated == null) return false;
            SymbolId previous = candidate.putIfAbsent(pair.getValue(), translated);
            if (previous != null && !previous.equals(translated)) return false;
        }
        // Wrapper symbols must exist for the same roles on both sides and match structurally into
        // the candidate mapping.
        Map<ViewBuilder.GeometryElementRole, SymbolId> leftWrappers = views.geometryWrappers(a);
        Map<ViewBuilder.GeometryElementRole, SymbolId> rightWrappers = views.geometryWrappers(b);
        if (!leftWrappers.keySet().equals(rightWrappers.keySet())) return false;
        for (ViewBuilder.GeometryElementRole role : leftWrappers.keySet()) {
            work.checkpoint();
            Symbol original = state.symbol(leftWrappers.get(role)), translated = state.symbol(rightWrappers.get(role));
            if (original == null || translated == null ||
                    !correspondenceInto(original, translated, candidate)) return false;
        }
        // The extended candidate mapping must actually carry source to target; otherwise the
        // contexts are equal but unrelated to this pair.
        if (!candidate.getOrDefault(source, source).equals(target)) return false;
        // Keeps the mapping one-to-one: a new pair may not claim a translated id that another
        // original already maps to; pairs that are already committed are not checked again.
        HashMap<SymbolId, SymbolId> usedTargets = new HashMap<>();
        map.forEach((original, translated) -> usedTargets.putIfAbsent(translated, original));
        for (Map.Entry<SymbolId, SymbolId> pair : candidate.entrySet()) {
            if (map.containsKey(pair.getKey())) continue;
            work.checkpoint();
            SymbolId previous = usedTargets.putIfAbsent(pair.getValue(), pair.getKey());
            if (previous != null && !previous.equals(pair.getKey())) return false;
        }
        // Only on success are the new pairs committed, and existing entries are never overwritten;
        // this growth is why complete() keeps looping until no pair is left unchecked.
        candidate.forEach(map::putIfAbsent);
        return true;
    }

    /**
     * Conversion functions are compared only by presence. Conversion factors must agree by
     * position in operator, kind, presence of a decimal and exact decimal value.
     */
    private boolean sameUnitConversion(UnitSymbol left, UnitSymbol right) {
        if (left.conversionFunction().isPresent() != right.conversionFunction().isPresent() ||
                left.conversionFactors().size() != right.conversionFactors().size()) return false;
        for (int i = 0; i < left.conversionFactors().size(); i++) {
            work.checkpoint();
            UnitSymbol.ConversionFactor a = left.conversionFactors().get(i);
            UnitSymbol.ConversionFactor b = right.conversionFactors().get(i);
            if (a.operator() != b.operator() || a.kind() != b.kind() ||
                    a.decimal().isPresent() != b.decimal().isPresent() ||
                    (a.decimal().isPresent() && a.decimal().get().exactValue()
                            .compareTo(b.decimal().get().exactValue()) != 0)) return false;
        }
        return true;
    }

    /**
     * Drawing values must be the same variant: expressions compare as one-element lists and
     * metaobjects by mapped id. Any other combination, including mixed variants, returns false.
     */
    private boolean sameDrawingValue(DrawingRuleSymbol.Value left, DrawingRuleSymbol.Value right,
                                     Map<SymbolId, SymbolId> map) {
        if (left instanceof DrawingRuleSymbol.ExpressionValue a &&
                right instanceof DrawingRuleSymbol.ExpressionValue b)
            return sameExpressionLists(List.of(a.expression()), List.of(b.expression()), map);
        if (left instanceof DrawingRuleSymbol.MetaObjectValue a &&
                right instanceof DrawingRuleSymbol.MetaObjectValue b) return sameMapped(a.object(), b.object(), map);
        if (left instanceof DrawingRuleSymbol.AccordingValue a &&
                right instanceof DrawingRuleSymbol.AccordingValue b) {
            if (!sameExpressionLists(List.of(a.selector()), List.of(b.selector()), map) ||
                    a.cases().size() != b.cases().size()) return false;
            // The cases of an according value name enumeration values, so both selectors must have
            // enumeration types; the cases are then compared by value position, not by name.
            TypeDescriptor at = effectiveDescriptor.apply(state.expression(a.selector()).typeId());
            TypeDescriptor bt = effectiveDescriptor.apply(state.expression(b.selector()).typeId());
            if (!(at instanceof EnumerationType ae) || !(bt instanceof EnumerationType be)) return false;
            List<String> ap = ae.values().stream().map(EnumerationValue::path).toList();
            List<String> bp = be.values().stream().map(EnumerationValue::path).toList();
            for (int i = 0; i < a.cases().size(); i++) {
                DrawingRuleSymbol.EnumAssignment x = a.cases().get(i), y = b.cases().get(i);
                // The first and optional last value of each case must sit at the same indexes in
                // their enumerations, and the assigned values are compared recursively.
                if (ap.indexOf(x.first()) != bp.indexOf(y.first()) ||
                        !x.last().map(ap::indexOf).equals(y.last().map(bp::indexOf)) ||
                        !sameDrawingValue(x.value(), y.value(), map)) return false;
            }
            return true;
        }
        return false;
    }
}
