/*
 * Holds one immutable, cross-checked snapshot of a semantic model: symbols, type descriptors,
 * typed expressions and name references, each indexed by id, plus side tables that map symbols to
 * declared types, effective types and effective members. The constructor copies every input into
 * unmodifiable insertion-ordered collections and derives the qualified-name index. It then runs
 * validate, which walks every symbol, type, expression, reference and side-table entry and throws
 * IllegalArgumentException on the first dangling id or wrong symbol kind. subsetForModels gathers
 * the symbols under chosen models, follows them to the types and expressions they use, and builds
 * a new graph through the same constructor, so every subset is validated again.
 */
package guru.interlis.model;

import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Instances are only produced by the constructor, which throws unless every cross-reference
 * resolves. All collections returned by the accessors are unmodifiable, except the copy from
 * allSymbolIds.
 */
public final class SemanticGraph {
    private final SnapshotId snapshotId;
    /**
     * Keyed by each symbol's own id; the insertion order of the caller's collection is kept and
     * drives the order of validation, subsetting and qualified-name lists.
     */
    private final Map<SymbolId, Symbol> symbols;
    private final Map<TypeId, TypeDescriptor> types;
    private final Map<ExpressionId, TypedExpression> expressions;
    private final Map<ReferenceId, NameReference> references;
    private final Map<SymbolId, TypeId> declaredTypes;
    private final Map<SymbolId, EffectiveType> effectiveTypes;
    /**
     * Each list is copied on construction, so a caller keeping the original list cannot change the
     * graph afterwards.
     */
    private final Map<SymbolId, List<EffectiveMember>> effectiveMembers;
    /**
     * Derived from symbols rather than passed in. A name maps to a list because several symbols
     * can produce the same segment sequence.
     */
    private final Map<QualifiedName, List<SymbolId>> qualifiedNames;
    private final List<SymbolId> rootModels;
    private final List<SymbolId> models;
    private final Set<LanguageVersion> languageVersions;
    private final Map<SourceId, SourceRevision> sourceRevisions;

    /**
     * Argument order matters for callers: the four collections are indexed by id, while the maps
     * and lists are copied as given. Any null argument throws NullPointerException naming the
     * argument.
     */
    public SemanticGraph(
        SnapshotId snapshotId,
        Collection<Symbol> symbols,
        Collection<TypeDescriptor> types,
        Collection<TypedExpression> expressions,
        Collection<NameReference> references,
        Map<SymbolId, TypeId> declaredTypes,
        Map<SymbolId, EffectiveType> effectiveTypes,
        Map<SymbolId, List<EffectiveMember>> effectiveMembers,
        List<SymbolId> rootModels,
        List<SymbolId> models,
        Set<LanguageVersion> languageVersions,
        Map<SourceId, SourceRevision> sourceRevisions
    ) {
        this.snapshotId = Objects.requireNonNull(snapshotId, "snapshotId");
        // index throws on the first repeated id, so two symbols with the same id cannot coexist.
        this.symbols = index(symbols, Symbol::id, "symbol");
        this.types = index(types, TypeDescriptor::id, "type");
        this.expressions = index(expressions, TypedExpression::id, "expression");
        this.references = index(references, NameReference::id, "reference");
        this.declaredTypes = immutableMap(declaredTypes, "declaredTypes");
        this.effectiveTypes = immutableMap(effectiveTypes, "effectiveTypes");
        // List.copyOf and Set.copyOf also reject null elements, so a null model id or language
        // version fails here rather than in validate.
        this.rootModels = List.copyOf(Objects.requireNonNull(rootModels, "rootModels"));
        this.models = List.copyOf(Objects.requireNonNull(models, "models"));
        this.languageVersions = Set.copyOf(Objects.requireNonNull(languageVersions, "languageVersions"));
        this.sourceRevisions = immutableMap(sourceRevisions, "sourceRevisions");
        // Each member list is copied one by one because copying only the outer map would leave the
        // caller's inner lists shared.
        var members = new LinkedHashMap<SymbolId, List<EffectiveMember>>();
        Objects.requireNonNull(effectiveMembers, "effectiveMembers")
            .forEach((key, value) -> members.put(key, List.copyOf(value)));
        this.effectiveMembers = Collections.unmodifiableMap(new LinkedHashMap<>(members));
        // Built before validate, so a symbol whose owner is missing simply ends its name walk;
        // validate then rejects the graph for that missing owner.
        this.qualifiedNames = buildQualifiedNames(this.symbols);
        // Must stay last: validate reads every field assigned above.
        validate();
    }

    /**
     * Copies into a LinkedHashMap so the caller's iteration order is kept and later changes to the
     * caller's map do not show through the unmodifiable view.
     */
    private static <K, V> Map<K, V> immutableMap(Map<K, V> source, String name) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(source, name)));
    }

    /**
     * The key function extracts each value's id. A repeated key throws IllegalArgumentException
     * with the category in its message, for example "duplicate type id".
     */
    private static <K, V> Map<K, V> index(Collection<V> values, Function<V, K> key, String category) {
        var map = new LinkedHashMap<K, V>();
        for (var value : Objects.requireNonNull(values, category)) {
            // Map.put returns the previous value, so a non-null result means the key was already
            // present.
            if (map.put(key.apply(value), value) != null) {
                throw new IllegalArgumentException("duplicate " + category + " id");
            }
        }
        return Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    /**
     * Symbols whose qualifiedName is null (synthetic names, or an empty walk) are left out of the
     * index. Lists keep symbol insertion order and are frozen with List.copyOf before the map is
     * wrapped.
     */
    private static Map<QualifiedName, List<SymbolId>> buildQualifiedNames(Map<SymbolId, Symbol> symbols) {
        var result = new LinkedHashMap<QualifiedName, List<SymbolId>>();
        for (var symbol : symbols.values()) {
            var name = qualifiedName(symbol, symbols);
            if (name != null) {
                result.computeIfAbsent(name, ignored -> new ArrayList<>()).add(symbol.id());
            }
        }
        var frozen = new LinkedHashMap<QualifiedName, List<SymbolId>>();
        result.forEach((key, value) -> frozen.put(key, List.copyOf(value)));
        return Collections.unmodifiableMap(new LinkedHashMap<>(frozen));
    }

    /**
     * Predefined symbols with a key starting "INTERLIS." take their segments straight from the
     * key, split at each dot. For example a key with three dot-separated parts yields three
     * segments, and the owner chain is not consulted.
     */
    private static QualifiedName qualifiedName(Symbol symbol, Map<SymbolId, Symbol> symbols) {
        if (symbol.origin() instanceof Origin.PredefinedOrigin predefined
            && predefined.key().startsWith("INTERLIS.")) {
            return new QualifiedName(List.of(predefined.key().split("\\.")));
        }
        // Only the symbol's own name is checked for being synthetic; owner names met on the walk
        // are used as they are.
        if (symbol.name().synthetic()) {
            return null;
        }
        var segments = new ArrayList<String>();
        var current = symbol;
        // Walk up the owner chain; the guard stops runaway loops on cyclic ownership.
        for (int guard = 0; current != null && guard++ < 64;
             current = current.owner().map(symbols::get).orElse(null)) {
            // addFirst prepends, so for a symbol C owned by B owned by A the segments come out as
            // A, B, C. An owner id absent from the map yields null and ends the walk; at most 64
            // names are collected.
            segments.addFirst(current.name().value());
        }
        return segments.isEmpty() ? null : new QualifiedName(segments);
    }

    /**
     * Used by subsetForModels. It gathers the expression ids a drawing value depends on,
     * descending into every case of an according-value so nested selectors and expressions are
     * included. It does not check that they exist.
     */
    private void collectDrawingExpressions(DrawingRuleSymbol.Value value,
                                           Set<ExpressionId> result) {
        if (value instanceof DrawingRuleSymbol.ExpressionValue e) {
            result.add(e.expression());
        }
        if (value instanceof DrawingRuleSymbol.AccordingValue a) {
            result.add(a.selector());
            a.cases().forEach(c -> collectDrawingExpressions(c.value(), result));
        }
    }

    /**
     * Mirrors collectDrawingExpressions for validation: expressions must exist, an optional
     * meta-object must have kind METAOBJECT, and according-values are checked recursively case by
     * case.
     */
    private void validateDrawingValue(DrawingRuleSymbol.Value value) {
        if (value instanceof DrawingRuleSymbol.ExpressionValue e) {
            requireExpression(e.expression());
        }
        if (value instanceof DrawingRuleSymbol.MetaObjectValue m) {
            m.object().ifPresent(id -> requireKind(id, SymbolKind.METAOBJECT));
        }
        if (value instanceof DrawingRuleSymbol.AccordingValue a) {
            requireExpression(a.selector());
            a.cases().forEach(c -> validateDrawingValue(c.value()));
        }
    }

    /**
     * A range's optional unit must be a UNIT symbol. Its optional reference system must point at a
     * DOMAIN symbol when flagged as a domain, otherwise at a METAOBJECT symbol.
     */
    private void validateRange(NumericRange range) {
        range.unit().ifPresent(id -> requireKind(id, SymbolKind.UNIT));
        range.referenceSystem().ifPresent(r -> requireKind(
            r.target(),
            r.domain() ? SymbolKind.DOMAIN : SymbolKind.METAOBJECT
        ));
    }

    /**
     * Runs once per construction and fails fast: the first broken reference throws
     * IllegalArgumentException and no graph is created. It checks, in order, symbols, type
     * descriptors, expressions, references, the declared-type, effective-type and effective-member
     * tables, then the model lists.
     */
    private void validate() {
        for (var symbol : symbols.values()) {
            // Every owner must itself be a symbol of this graph; with this check in place the
            // owner walks in qualifiedName and subsetForModels only stop at top-level symbols or
            // at the 64-step guard.
            symbol.owner().ifPresent(owner -> {
                if (!symbols.containsKey(owner)) {
                    throw new IllegalArgumentException(
                        "missing owner " + owner + " for " + symbol.id()
                    );
                }
            });
            // Applies to every symbol kind before the kind-specific switch: each OID rule that
            // names a domain must name a DOMAIN symbol.
            symbol.header().oidRules()
                .forEach(rule -> rule.domain().ifPresent(
                    domain -> requireKind(domain, SymbolKind.DOMAIN)));
            // Symbol kinds without a case fall to the default branch and get only the owner and
            // OID-rule checks above.
            switch (symbol) {
                case ClassSymbol c -> {
                    c.baseType().ifPresent(base -> {
                        // requireSymbol runs first so the following symbols.get cannot return
                        // null.
                        requireSymbol(base);
                        var baseKind = symbols.get(base).kind();
                        // Unlike a structure, whose base must be a STRUCTURE, a class may extend
                        // either a class or a structure.
                        if (baseKind != SymbolKind.CLASS
                            && baseKind != SymbolKind.STRUCTURE) {
                            throw new IllegalArgumentException(
                                "class base is not a class or structure"
                            );
                        }
                    });
                    c.members().forEach(this::requireSymbol);
                }
                case StructureSymbol s -> {
                    s.baseType().ifPresent(base -> requireKind(
                        base,
                        SymbolKind.STRUCTURE
                    ));
                    s.members().forEach(this::requireSymbol);
                }
                case TopicSymbol t -> {
                    t.baseTopic().ifPresent(base -> requireKind(
                        base,
                        SymbolKind.TOPIC
                    ));
                    t.members().forEach(this::requireSymbol);
                    t.deferredGenerics().forEach(generic -> requireKind(
                        generic,
                        SymbolKind.DOMAIN
                    ));
                    // Each generic binding must name a DOMAIN as the generic domain, only DOMAIN
                    // symbols as alternatives and only CONTEXT symbols as contexts.
                    t.genericBindings().forEach(binding -> {
                        requireKind(binding.genericDomain(), SymbolKind.DOMAIN);
                        binding.alternatives().forEach(a -> requireKind(
                            a,
                            SymbolKind.DOMAIN
                        ));
                        binding.contexts().forEach(c -> requireKind(
                            c,
                            SymbolKind.CONTEXT
                        ));
                    });
                }
                case MetadataBasketSymbol b -> {
                    b.topic().ifPresent(topic -> requireKind(
                        topic,
                        SymbolKind.TOPIC
                    ));
                    b.baseBasket().ifPresent(basket -> requireKind(
                        basket,
                        SymbolKind.METADATA_BASKET
                    ));
                    b.objects().forEach(object -> requireKind(
                        object,
                        SymbolKind.METAOBJECT
                    ));
                }
                case MetaObjectSymbol o -> o.objectClass().ifPresent(
                    objectClass -> requireKind(objectClass, SymbolKind.CLASS)
                );
                case LineFormSymbol f -> f.segmentStructure().ifPresent(
                    structure -> requireKind(structure, SymbolKind.STRUCTURE)
                );
                case UnitSymbol u -> {
                    u.base().ifPresent(base -> requireKind(
                        base,
                        SymbolKind.UNIT
                    ));
                    u.derivedFrom().ifPresent(source -> requireKind(
                        source,
                        SymbolKind.UNIT
                    ));
                    u.components().forEach(component -> requireKind(
                        component.unit(),
                        SymbolKind.UNIT
                    ));
                }
                case RoleSymbol r -> {
                    r.derivation().ifPresent(this::requireExpression);
                    // A target's restrictions and its base are checked the same way: each must
                    // exist and be a CLASS or an ASSOCIATION.
                    for (RoleTarget target : r.targets()) {
                        var ids = new ArrayList<SymbolId>(target.restrictions());
                        ids.add(target.base());
                        for (SymbolId id : ids) {
                            requireSymbol(id);
                            var kind = symbols.get(id).kind();
                            if (kind != SymbolKind.CLASS
                                && kind != SymbolKind.ASSOCIATION) {
                                throw new IllegalArgumentException(
                                    "role target is not a class or association"
                                );
                            }
                        }
                    }
                }
                case FunctionSymbol f -> {
                    f.parameters().forEach(
                        parameter -> requireType(parameter.typeId())
                    );
                    requireType(f.returnType());
                }
                case DomainSymbol d -> requireType(d.typeId());
                case ConstraintSymbol c -> {
                    // All expression ids the definition uses are first gathered by
                    // collectConstraint, the same helper subsetForModels uses, so validation and
                    // subsetting agree on which expressions a constraint needs.
                    var ids = new LinkedHashSet<ExpressionId>();
                    collectConstraint(c.definition(), ids);
                    for (ExpressionId id : ids) {
                        if (!expressions.containsKey(id)) {
                            throw new IllegalArgumentException(
                                "missing constraint expression " + id
                            );
                        }
                    }
                    // Only existence constraints refer to symbols, the viewables of their targets;
                    // the other kinds have no symbol references to check.
                    switch (c.definition()) {
                        case MandatoryConstraint ignored -> {}
                        case PlausibilityConstraint ignored -> {}
                        case UniquenessConstraint ignored -> {}
                        case DomainConstraint ignored -> {}
                        case SetConstraint ignored -> {}
                        case ExistenceConstraint existence ->
                            existence.targets().forEach(
                                t -> requireSymbol(t.viewable()));
                    }
                }
                case AssociationSymbol a -> {
                    a.baseAssociation().ifPresent(base -> requireKind(
                        base,
                        SymbolKind.ASSOCIATION
                    ));
                    // The association's optional derivation source must be a VIEW_BASE symbol.
                    a.derivedFrom().ifPresent(source -> requireKind(
                        source,
                        SymbolKind.VIEW_BASE
                    ));
                    a.roles().forEach(role -> requireKind(role, SymbolKind.ROLE));
                    a.attributes().forEach(
                        attribute -> requireKind(attribute, SymbolKind.ATTRIBUTE)
                    );
                }
                case GraphicSymbol graphic -> {
                    graphic.baseGraphic().ifPresent(base -> requireKind(
                        base,
                        SymbolKind.GRAPHIC
                    ));
                    graphic.basis().ifPresent(this::requireSymbol);
                    graphic.rules().forEach(rule -> requireKind(
                        rule,
                        SymbolKind.DRAWING_RULE
                    ));
                    // Both the declared rules and the effective rule list must consist of
                    // DRAWING_RULE symbols.
                    graphic.effectiveRules().forEach(rule -> requireKind(
                        rule,
                        SymbolKind.DRAWING_RULE
                    ));
                    graphic.selections().forEach(this::requireExpression);
                }
                case DrawingRuleSymbol rule -> {
                    rule.signatureClass().ifPresent(
                        signature -> requireKind(signature, SymbolKind.CLASS)
                    );
                    rule.overrides().ifPresent(
                        override -> requireKind(override, SymbolKind.DRAWING_RULE)
                    );
                    // Every clause condition must be an expression of the graph; each assignment's
                    // optional parameter must be a PARAMETER symbol and its value is checked
                    // through validateDrawingValue.
                    for (var clause : rule.clauses()) {
                        clause.condition().ifPresent(this::requireExpression);
                        for (var assignment : clause.assignments()) {
                            assignment.parameter().ifPresent(
                                parameter -> requireKind(
                                    parameter,
                                    SymbolKind.PARAMETER
                                )
                            );
                            validateDrawingValue(assignment.value());
                        }
                    }
                }
                case ModelSymbol m -> {
                    m.members().forEach(this::requireSymbol);
                    // A translation's optional source target must be a MODEL, and both ends of
                    // every correspondence must exist, with no kind restriction.
                    m.translation().ifPresent(translation -> {
                        translation.sourceTarget().ifPresent(target -> requireKind(
                            target,
                            SymbolKind.MODEL
                        ));
                        translation.correspondences().forEach(link -> {
                            requireSymbol(link.original());
                            requireSymbol(link.translated());
                        });
                    });
                }
                case ParameterSymbol p -> {
                    requireType(p.typeId());
                    p.overrides().ifPresent(override -> requireKind(
                        override,
                        SymbolKind.PARAMETER
                    ));
                }
                case ContextSymbol c -> c.mappings().forEach(mapping -> {
                    requireKind(mapping.genericDomain(), SymbolKind.DOMAIN);
                    mapping.alternatives().forEach(
                        alternative -> requireKind(
                            alternative,
                            SymbolKind.DOMAIN
                        )
                    );
                });
                case AttributeSymbol a -> {
                    requireType(a.declaredType());
                    a.derivations().forEach(this::requireExpression);
                }
                case ViewSymbol.Base b -> requireSymbol(b.target());
                case ViewSymbol v -> {
                    v.baseView().ifPresent(this::requireSymbol);
                    v.bases().forEach(this::requireSymbol);
                    v.baseExtensions().forEach(baseExtension -> {
                        requireSymbol(baseExtension.base());
                        baseExtension.extensions().forEach(this::requireSymbol);
                    });
                    v.members().forEach(this::requireSymbol);
                    v.constraints().forEach(this::requireSymbol);
                    v.selections().forEach(this::requireExpression);
                    // An aggregation formation needs its equality expressions; an inspection
                    // formation needs its path expression and its element and parent symbols.
                    v.formation().ifPresent(formation -> {
                        if (formation instanceof ViewSymbol.Aggregation a) {
                            a.equal().forEach(this::requireExpression);
                        }
                        if (formation instanceof ViewSymbol.Inspection i) {
                            requireExpression(i.path());
                            requireSymbol(i.element());
                            requireSymbol(i.parent());
                        }
                    });
                }
                default -> {}
            }
        }
        // Second pass: type descriptors may refer to symbols, expressions and other types, all of
        // which are already indexed.
        for (var type : types.values()) {
            switch (type) {
                case GeometryType g -> {
                    g.lineForms().forEach(lineForm -> requireKind(lineForm, SymbolKind.LINE_FORM));
                    g.vertexDomain().ifPresent(domain -> requireKind(domain, SymbolKind.DOMAIN));
                    g.lineAttributes().ifPresent(structure -> requireKind(structure, SymbolKind.STRUCTURE));
                    // Only the TrackWidth variant of overlap refers to a symbol, so other variants
                    // are skipped by the filter.
                    g.overlap()
                        .filter(GeometryType.TrackWidth.class::isInstance)
                        .map(GeometryType.TrackWidth.class::cast)
                        .ifPresent(t -> requireKind(t.coordinateDomain(), SymbolKind.DOMAIN));
                }
                case DomainReferenceType d -> requireSymbol(d.targetDomain());
                case MetaObjectType m -> m.target().ifPresent(target -> requireKind(target, SymbolKind.CLASS));
                case ReferenceType r -> {
                    r.target().ifPresent(this::requireSymbol);
                    r.restrictions().forEach(this::requireSymbol);
                }
                case StructureValueType s -> {
                    s.target().ifPresent(this::requireSymbol);
                    s.restrictions().forEach(this::requireSymbol);
                }
                case ObjectArgumentType o -> {
                    o.base().ifPresent(this::requireSymbol);
                    o.restrictions().forEach(this::requireSymbol);
                }
                case ClassValueType c -> c.restrictions().forEach(this::requireSymbol);
                case AttributePathType p -> {
                    p.owner().ifPresent(owner -> {
                        if (owner instanceof AttributePathType.ClassAttribute classAttribute) {
                            requireExpression(classAttribute.path());
                        }
                        if (owner instanceof AttributePathType.Argument argument) {
                            requireKind(argument.function(), SymbolKind.FUNCTION);
                            // requireKind runs first so the lookup is non-null. The index must be
                            // below the function's parameter count: with two parameters, indexes 0
                            // and 1 pass and 2 throws.
                            if (argument.index()
                                >= ((FunctionSymbol) symbols.get(argument.function())).parameters().size()) {
                                throw new IllegalArgumentException("missing function argument");
                            }
                        }
                        if (owner instanceof AttributePathType.Viewable viewable) {
                            requireSymbol(viewable.target());
                        }
                    });
                    // Restrictions of an attribute path type are type ids, not symbol ids.
                    p.restrictions().forEach(this::requireType);
                }
                case NumericType n -> validateRange(n.range());
                case CoordinateType c -> c.axes().forEach(this::validateRange);
                case CollectionType c -> requireType(c.elementType());
                case OidType oid -> oid.valueType().ifPresent(this::requireType);
                case EnumerationType e -> e.baseType().ifPresent(this::requireType);
                case FormattedType f -> {
                    f.baseDomain().ifPresent(this::requireSymbol);
                    f.structure().ifPresent(this::requireSymbol);
                    f.parts().forEach(part -> {
                        part.attribute().ifPresent(this::requireSymbol);
                        part.format().ifPresent(this::requireSymbol);
                    });
                }
                // An error type is only accepted when it carries at least one diagnostic id.
                case ErrorType e -> {
                    if (e.diagnosticIds().isEmpty()) {
                        throw new IllegalArgumentException("error type without diagnostic");
                    }
                }
                case PendingType ignored -> {}
                default -> {}
            }
        }
        // Third pass: every expression needs its result type, and each expression kind adds checks
        // on the symbols and types it names.
        for (var expression : expressions.values()) {
            requireType(expression.typeId());
            if (expression instanceof FunctionCallExpression call) {
                call.targetFunction().ifPresent(id -> requireKind(id, SymbolKind.FUNCTION));
                for (var path : call.argumentPaths().values()) {
                    requireType(path.expectedType());
                    // A binding must resolve to a PathExpression of this graph; an absent id also
                    // fails, because a null lookup is not an instance of PathExpression.
                    path.binding().ifPresent(binding -> {
                        if (!(expressions.get(binding) instanceof PathExpression)) {
                            throw new IllegalArgumentException(
                                "function argument path is not a bound path: " + binding
                            );
                        }
                    });
                }
            }
            if (expression instanceof SymbolValueExpression value) {
                requireSymbol(value.target());
            }
            if (expression instanceof InspectionExpression inspected) {
                inspected.view().ifPresent(view -> requireKind(view, SymbolKind.VIEW));
                requireSymbol(inspected.source());
                requireSymbol(inspected.element());
            }
            if (expression instanceof PathExpression path) {
                // Each step kind names different symbols and types; steps of other kinds are not
                // checked.
                for (var step : path.path().steps()) {
                    if (step instanceof PathStep.ViewBaseStep base) {
                        requireKind(base.base(), SymbolKind.VIEW_BASE);
                        requireSymbol(base.target());
                    } else if (step instanceof PathStep.InspectionStep viewInspection) {
                        requireKind(viewInspection.view(), SymbolKind.VIEW);
                        requireSymbol(viewInspection.target());
                    } else if (step instanceof PathStep.IndexStep selection) {
                        requireType(selection.resultType());
                    } else if (step instanceof PathStep.AssociationAccessStep access) {
                        requireKind(access.association(), SymbolKind.ASSOCIATION);
                        requireKind(access.sourceRole(), SymbolKind.ROLE);
                        requireKind(access.targetRole(), SymbolKind.ROLE);
                        requireType(access.resultType());
                    } else if (step instanceof PathStep.AssociationSourceStep sourceAccess) {
                        requireKind(sourceAccess.association(), SymbolKind.ASSOCIATION);
                        requireKind(sourceAccess.sourceRole(), SymbolKind.ROLE);
                        requireType(sourceAccess.resultType());
                    }
                }
            }
            // Only the presence of children is checked, not their types; a child's own checks run
            // when the loop reaches it.
            expression.children().forEach(child -> {
                if (!expressions.containsKey(child)) {
                    throw new IllegalArgumentException("missing expression child " + child);
                }
            });
        }
        for (var reference : references.values()) {
            // Unresolved segments carry no target and are accepted; resolved segments must point
            // at existing symbols.
            reference.segments().forEach(segment -> segment.target().ifPresent(this::requireSymbol));
        }
        // The side tables must only mention symbols and types of this graph; keys are checked for
        // existence but not for kind.
        for (var entry : declaredTypes.entrySet()) {
            requireSymbol(entry.getKey());
            requireType(entry.getValue());
        }
        for (var entry : effectiveTypes.entrySet()) {
            requireSymbol(entry.getKey());
            requireType(entry.getValue().declaredType());
            requireType(entry.getValue().effectiveType());
        }
        for (var entry : effectiveMembers.entrySet()) {
            requireSymbol(entry.getKey());
            for (var member : entry.getValue()) {
                requireSymbol(member.declaredSymbol());
                requireSymbol(member.effectiveOwner());
            }
        }
        // Model lists are checked only for existence, not for kind MODEL.
        rootModels.forEach(this::requireSymbol);
        models.forEach(this::requireSymbol);
    }

    private void requireSymbol(SymbolId id) {
        if (!symbols.containsKey(id)) {
            throw new IllegalArgumentException("missing symbol " + id);
        }
    }

    private void requireType(TypeId id) {
        if (!types.containsKey(id)) {
            throw new IllegalArgumentException("missing type " + id);
        }
    }

    private void requireExpression(ExpressionId id) {
        if (!expressions.containsKey(id)) {
            throw new IllegalArgumentException("missing expression " + id);
        }
    }

    /**
     * Combines existence and kind in one check: both an unknown id and a symbol of another kind
     * produce the same "is not" message.
     */
    private void requireKind(SymbolId id, SymbolKind kind) {
        var symbol = symbols.get(id);
        if (symbol == null || symbol.kind() != kind) {
            throw new IllegalArgumentException("symbol " + id + " is not " + kind);
        }
    }

    /**
     * Builds a smaller validated graph holding the symbols under the allowed models plus the
     * top-level predefined symbols of their language versions, then the types and expressions
     * those symbols reach. schemaRoots becomes the new root model list, keeping only selected ids
     * in the caller's order. Throws IllegalArgumentException from the constructor if a kept item
     * refers to something that was not kept.
     */
    public SemanticGraph subsetForModels(Set<SymbolId> allowedModels, List<SymbolId> schemaRoots) {
        Objects.requireNonNull(allowedModels, "allowedModels");
        // Allowed ids unknown to this graph are ignored here, so they add no language version.
        var selectedLanguages = allowedModels.stream()
            .map(symbols::get)
            .filter(Objects::nonNull)
            .map(Symbol::languageVersion)
            .collect(Collectors.toSet());
        var selected = new LinkedHashSet<SymbolId>();
        for (var symbol : symbols.values()) {
            var current = symbol.id();
            // A symbol is kept if an ancestor is an allowed model or a predefined root of a selected language.
            for (int guard = 0; current != null && guard++ < 64;
                 current = symbols.get(current) == null
                         ? null
                         : symbols.get(current).owner().orElse(null)) {
                var ancestor = symbols.get(current);
                // The predefined test requires an owner-less ancestor, so only the symbols under a
                // predefined top-level symbol of a selected language version are pulled in, not
                // every predefined symbol.
                if (allowedModels.contains(current)
                    || (ancestor != null
                           && ancestor.owner().isEmpty()
                           && ancestor.origin() instanceof Origin.PredefinedOrigin
                           && selectedLanguages.contains(ancestor.languageVersion()))) {
                    selected.add(symbol.id());
                    break;
                }
            }
        }
        selected.retainAll(symbols.keySet());
        var selectedSymbols = selected.stream().map(symbols::get).toList();
        var selectedTypes = new LinkedHashSet<TypeId>();
        var selectedExpressions = new LinkedHashSet<ExpressionId>();
        // Seeds the reachable types and expressions from each kept symbol: its declared and
        // effective types, function signature types and the expressions named by attributes,
        // roles, graphics, drawing rules, views and constraints.
        for (var symbol : selectedSymbols) {
            var declared = declaredTypes.get(symbol.id());
            if (declared != null) {
                collectType(declared, selectedTypes, selectedExpressions);
            }
            var effective = effectiveTypes.get(symbol.id());
            if (effective != null) {
                collectType(effective.declaredType(), selectedTypes, selectedExpressions);
                collectType(effective.effectiveType(), selectedTypes, selectedExpressions);
            }
            if (symbol instanceof FunctionSymbol function) {
                function.parameters().forEach(p -> collectType(
                    p.typeId(),
                    selectedTypes,
                    selectedExpressions
                ));
                collectType(function.returnType(), selectedTypes, selectedExpressions);
            }
            if (symbol instanceof AttributeSymbol attribute) {
                selectedExpressions.addAll(attribute.derivations());
            }
            if (symbol instanceof RoleSymbol role) {
                role.derivation().ifPresent(selectedExpressions::add);
            }
            if (symbol instanceof GraphicSymbol graphic) {
                selectedExpressions.addAll(graphic.selections());
            }
            if (symbol instanceof DrawingRuleSymbol rule) {
                for (var clause : rule.clauses()) {
                    clause.condition().ifPresent(selectedExpressions::add);
                    for (var assignment : clause.assignments()) {
                        collectDrawingExpressions(
                            assignment.value(),
                            selectedExpressions
                        );
                    }
                }
            }
            if (symbol instanceof ViewSymbol view) {
                selectedExpressions.addAll(view.selections());
                view.formation().ifPresent(f -> {
                    if (f instanceof ViewSymbol.Aggregation a) {
                        selectedExpressions.addAll(a.equal());
                    }
                    if (f instanceof ViewSymbol.Inspection i) {
                        selectedExpressions.add(i.path());
                    }
                });
            }
            if (symbol instanceof ConstraintSymbol constraint) {
                collectConstraint(constraint.definition(), selectedExpressions);
            }
        }
        // Iterates over a copy because collectExpressionTypes adds to selectedExpressions during
        // the walk; ids added that way are handled by its own recursion. Each seed gets a fresh
        // visited set, and the target sets stop duplicates.
        for (var expressionId : List.copyOf(selectedExpressions)) {
            collectExpressionTypes(
                expressionId,
                selectedTypes,
                selectedExpressions,
                new LinkedHashSet<>()
            );
        }
        // Ids that were collected but are unknown to this graph are dropped here; the same is done
        // for type ids below.
        var selectedExpressionList = selectedExpressions.stream()
            .map(expressions::get)
            .filter(Objects::nonNull)
            .toList();
        var selectedDeclared = new LinkedHashMap<SymbolId, TypeId>();
        // Side-table entries are kept only for selected symbols and are passed on unchanged; the
        // new constructor copies them again.
        declaredTypes.forEach((key, value) -> {
            if (selected.contains(key)) {
                selectedDeclared.put(key, value);
            }
        });
        var selectedEffective = new LinkedHashMap<SymbolId, EffectiveType>();
        effectiveTypes.forEach((key, value) -> {
            if (selected.contains(key)) {
                selectedEffective.put(key, value);
            }
        });
        var selectedMembers =
            new LinkedHashMap<SymbolId, List<EffectiveMember>>();
        effectiveMembers.forEach((key, value) -> {
            if (selected.contains(key)) {
                selectedMembers.put(key, value);
            }
        });
        // A reference is kept only when its original scope is the scope ScopeId.forOwner gives for
        // a selected symbol.
        var selectedScopes = selected.stream()
            .map(ScopeId::forOwner)
            .collect(Collectors.toSet());
        var selectedReferences = references.values().stream()
            .filter(ref -> selectedScopes.contains(ref.originalScope()))
            .toList();
        var selectedSources = new LinkedHashSet<SourceId>();
        // Only symbols with a declared origin contribute a source, so revisions of sources that
        // declare no selected symbol are dropped.
        for (var symbol : selectedSymbols) {
            if (symbol.origin() instanceof Origin.DeclaredOrigin declared) {
                selectedSources.add(declared.range().source());
            }
        }
        var selectedRevisions = new LinkedHashMap<SourceId, SourceRevision>();
        sourceRevisions.forEach((key, value) -> {
            if (selectedSources.contains(key)) {
                selectedRevisions.put(key, value);
            }
        });
        var selectedRoots = schemaRoots.stream()
            .filter(selected::contains)
            .toList();
        var selectedModels = models.stream().filter(selected::contains).toList();
        // The full set of language versions is passed on, not only those of the allowed models.
        return new SemanticGraph(
            snapshotId,
            selectedSymbols,
            selectedTypes.stream().map(types::get).filter(Objects::nonNull).toList(),
            selectedExpressionList,
            selectedReferences,
            selectedDeclared,
            selectedEffective,
            selectedMembers,
            selectedRoots,
            selectedModels,
            languageVersions,
            selectedRevisions
        );
    }

    /**
     * Adds a type id and the types it structurally depends on to target, plus the expressions an
     * attribute path type refers to. The add comes first: an id already in target ends the call,
     * which stops cycles, and an unknown id is still recorded but not followed.
     */
    private void collectType(TypeId id, Set<TypeId> target,
                             Set<ExpressionId> targetExpressions) {
        while (true) {
            if (!target.add(id)) {
                return;
            }
            var type = types.get(id);
            if (type == null) {
                return;
            }
            // Follow enumeration base types iteratively.
            if (type instanceof EnumerationType enumeration && enumeration.baseType().isPresent()) {
                id = enumeration.baseType().orElseThrow();
                continue;
            }
            switch (type) {
                case AttributePathType path -> {
                    path.restrictions().forEach(
                        t -> collectType(t, target, targetExpressions));
                    // Only class-attribute owners carry a path expression; it is added and its own
                    // types collected. Argument and viewable owners name symbols, which are not
                    // followed.
                    path.owner()
                        .filter(AttributePathType.ClassAttribute.class::isInstance)
                        .map(AttributePathType.ClassAttribute.class::cast)
                        .ifPresent(owner -> {
                            targetExpressions.add(owner.path());
                            collectExpressionTypes(
                                owner.path(),
                                target,
                                targetExpressions,
                                new LinkedHashSet<>()
                            );
                        });
                }
                case CollectionType collection -> collectType(
                    collection.elementType(),
                    target,
                    targetExpressions
                );
                case OidType oid -> oid.valueType().ifPresent(
                    t -> collectType(t, target, targetExpressions)
                );
                // These types name symbols only; they are recorded but nothing further is
                // collected, since symbol selection is decided by the ownership walk.
                case DomainReferenceType reference -> {}
                case StructureValueType ignored -> {}
                case ReferenceType ignored -> {}
                default -> {
                }
            }
            return;
        }
    }

    /**
     * Adds every expression id a constraint definition uses, without checking that they exist. The
     * switch has no default, so every definition kind must be listed here.
     */
    private void collectConstraint(ConstraintDefinition definition,
                                   Set<ExpressionId> target) {
        switch (definition) {
            case MandatoryConstraint mandatory ->
                target.add(mandatory.condition());
            case PlausibilityConstraint plausibility ->
                target.add(plausibility.condition());
            case UniquenessConstraint uniqueness -> {
                uniqueness.where().ifPresent(target::add);
                target.addAll(uniqueness.keys());
                // A local uniqueness key contributes both its prefix expression and each field
                // expression.
                for (var local : uniqueness.localKeys()) {
                    target.add(local.prefix());
                    target.addAll(local.fields());
                }
            }
            case DomainConstraint domain ->
                target.add(domain.condition());
            case SetConstraint set -> {
                set.where().ifPresent(target::add);
                target.add(set.condition());
            }
            case ExistenceConstraint existence -> {
                target.add(existence.source());
                existence.targets().forEach(t -> target.add(t.path()));
            }
        }
    }

    /**
     * Walks an expression tree depth first, adding to targetTypes the expression's result type,
     * the result types of its path steps and the expected types of function-call arguments.
     * Argument bindings and children are added to targetExpressions and walked recursively.
     * visited stops repeat visits and cycles within one walk; an unknown id ends that branch
     * quietly.
     */
    private void collectExpressionTypes(ExpressionId id,
                                        Set<TypeId> targetTypes,
                                        Set<ExpressionId> targetExpressions,
                                        Set<ExpressionId> visited) {
        if (!visited.add(id)) {
            return;
        }
        var expression = expressions.get(id);
        if (expression == null) {
            return;
        }
        // collectType may in turn start a fresh walk through an attribute path type, so the two
        // methods recurse into each other.
        collectType(expression.typeId(), targetTypes, targetExpressions);
        if (expression instanceof PathExpression path) {
            for (var segment : path.path().steps()) {
                // Only index and association steps carry result types; other step kinds add
                // nothing.
                if (segment instanceof PathStep.IndexStep selection) {
                    collectType(
                        selection.resultType(),
                        targetTypes,
                        targetExpressions
                    );
                }
                if (segment instanceof PathStep.AssociationAccessStep access) {
                    collectType(
                        access.resultType(),
                        targetTypes,
                        targetExpressions
                    );
                }
                if (segment instanceof PathStep.AssociationSourceStep sourceAccess) {
                    collectType(
                        sourceAccess.resultType(),
                        targetTypes,
                        targetExpressions
                    );
                }
            }
        }
        if (expression instanceof FunctionCallExpression call) {
            for (var argumentPath : call.argumentPaths().values()) {
                collectType(
                    argumentPath.expectedType(),
                    targetTypes,
                    targetExpressions
                );
                argumentPath.binding().ifPresent(binding -> {
                    targetExpressions.add(binding);
                    collectExpressionTypes(
                        binding,
                        targetTypes,
                        targetExpressions,
                        visited
                    );
                });
            }
        }
        for (var child : expression.children()) {
            targetExpressions.add(child);
            collectExpressionTypes(
                child,
                targetTypes,
                targetExpressions,
                visited
            );
        }
    }

    public SnapshotId snapshotId() {
        return snapshotId;
    }

    /**
     * Returns an unmodifiable view in insertion order; the same holds for types, expressions and
     * references below.
     */
    public Collection<Symbol> symbols() {
        return symbols.values();
    }

    public Collection<TypeDescriptor> types() {
        return types.values();
    }

    public Collection<TypedExpression> expressions() {
        return expressions.values();
    }

    public Collection<NameReference> references() {
        return references.values();
    }

    /**
     * A null id throws NullPointerException, while an unknown id gives an empty Optional; the
     * other id lookups below behave the same way.
     */
    public Optional<Symbol> symbol(SymbolId id) {
        return Optional.ofNullable(symbols.get(Objects.requireNonNull(id, "id")));
    }

    public Optional<TypeDescriptor> type(TypeId id) {
        return Optional.ofNullable(types.get(Objects.requireNonNull(id, "id")));
    }

    public Optional<TypedExpression> expression(ExpressionId id) {
        return Optional.ofNullable(expressions.get(Objects.requireNonNull(id, "id")));
    }

    public Optional<NameReference> reference(ReferenceId id) {
        return Optional.ofNullable(references.get(Objects.requireNonNull(id, "id")));
    }

    /**
     * Unlike symbol(id), there is no null check here; an absent key gives an empty Optional.
     */
    public Optional<TypeId> declaredType(SymbolId id) {
        return Optional.ofNullable(declaredTypes.get(id));
    }

    public Optional<EffectiveType> effectiveType(SymbolId id) {
        return Optional.ofNullable(effectiveTypes.get(id));
    }

    /**
     * An unknown viewable and a viewable with no members both give an empty list; use
     * hasEffectiveMembers to tell them apart.
     */
    public List<EffectiveMember> effectiveMembers(SymbolId viewable) {
        return effectiveMembers.getOrDefault(viewable, List.of());
    }

    /**
     * True whenever an entry exists, even one holding an empty list.
     */
    public boolean hasEffectiveMembers(SymbolId viewable) {
        return effectiveMembers.containsKey(viewable);
    }

    public Map<QualifiedName, List<SymbolId>> qualifiedNames() {
        return qualifiedNames;
    }

    public List<SymbolId> rootModels() {
        return rootModels;
    }

    public List<SymbolId> models() {
        return models;
    }

    public Set<LanguageVersion> languageVersions() {
        return languageVersions;
    }

    public Map<SourceId, SourceRevision> sourceRevisions() {
        return sourceRevisions;
    }

    /**
     * Sorts by source id text, then start offset within that source, then declarationOrder, then
     * id text. Symbols without a declared origin share one source key and use Integer.MAX_VALUE as
     * offset, so they are ordered among themselves by declarationOrder and id.
     */
    public List<Symbol> declarationsInOrder() {
        var result = new ArrayList<>(symbols.values());
        result.sort(
            Comparator.<Symbol, String>comparing(s -> {
                var origin = s.origin();
                return origin instanceof Origin.DeclaredOrigin d
                    ? d.range().source().value() : "";
            })
            .thenComparingInt(s -> {
                var origin = s.origin();
                return origin instanceof Origin.DeclaredOrigin d
                    ? d.range().startOffset() : Integer.MAX_VALUE;
            })
            .thenComparingInt(Symbol::declarationOrder)
            .thenComparing(s -> s.id().value())
        );
        // The sorted list is returned as an unmodifiable copy, so callers cannot reorder it.
        return List.copyOf(result);
    }

    /**
     * Returns a new mutable set in insertion order; changing it does not affect the graph.
     */
    public Set<SymbolId> allSymbolIds() {
        return new LinkedHashSet<>(symbols.keySet());
    }
}
