/*
 * Builds the semantic symbols for INTERLIS views and reports view rule diagnostics. build takes a
 * view declaration through these steps: it resolves the inherited view, binds each basis through
 * buildBase, binds BASE extensions and the formation clause, copies ALL OF members, binds
 * attributes and selections, and finally records the effective members. factor builds inspection
 * factor expressions, and bindInspection and geometryElement turn an inspected path into a
 * structure element, creating synthetic LineGeometry, SurfaceEdge and SurfaceBoundary structures
 * for geometry. Shared maps hold projections, inspections, inspected targets, per-owner member
 * scopes and factor sources for later queries. The building set marks declarations under
 * construction, so re-entrant ensureSymbol calls are reported as cycles instead of recursing.
 * validateDependencies reads factorSources and the build order, so it must run after all views are
 * built.
 */
package guru.interlis.compiler.internal;

import guru.interlis.model.AttributeSymbol;
import guru.interlis.model.Cardinality;
import guru.interlis.model.CardinalityUpper;
import guru.interlis.model.CollectionKind;
import guru.interlis.model.CollectionType;
import guru.interlis.model.DeclaredName;
import guru.interlis.model.DerivationKind;
import guru.interlis.model.Documentation;
import guru.interlis.model.EffectiveMember;
import guru.interlis.model.EffectiveMemberOrigin;
import guru.interlis.model.ErrorExpression;
import guru.interlis.model.ErrorType;
import guru.interlis.model.ExpressionId;
import guru.interlis.model.ExpressionTypeState;
import guru.interlis.model.FunctionCallExpression;
import guru.interlis.model.GenericType;
import guru.interlis.model.GeometryKind;
import guru.interlis.model.GeometryType;
import guru.interlis.model.InspectionExpression;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.MetaAttributeSet;
import guru.interlis.model.Modifier;
import guru.interlis.model.ObjectArgumentType;
import guru.interlis.model.ObjectPath;
import guru.interlis.model.Origin;
import guru.interlis.model.PathExpression;
import guru.interlis.model.PathStep;
import guru.interlis.model.ReferenceUsage;
import guru.interlis.model.RoleSymbol;
import guru.interlis.model.StructureSymbol;
import guru.interlis.model.StructureValueType;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolHeader;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.TopicSymbol;
import guru.interlis.model.TypeId;
import guru.interlis.model.TypedExpression;
import guru.interlis.model.UnsupportedSymbol;
import guru.interlis.model.ViewSymbol;
import guru.interlis.syntax.InspectionExpressionSyntax;
import guru.interlis.syntax.NameSyntax;
import guru.interlis.syntax.PathExpressionSyntax;
import guru.interlis.syntax.ViewDeclarationSyntax;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

final class ViewBuilder {
    /**
     * Collaborators are supplied by the constructor and never reassigned. ensureSymbol is the
     * callback that yields the Symbol for a declaration, and header yields its SymbolHeader.
     */
    private final SemanticGraphRead.Symbols state;
    private final SemanticWork work;
    private final IndexedDeclarations index;
    private final SemanticDiagnostics diagnostics;
    private final NameResolver resolver;
    private final ReferenceBindings references;
    private final InheritanceBindings inheritance;
    private final ExpressionBindings expressions;
    private final TypeBindings typeBindings;
    private final ObjectPathBindings paths;
    private final StructureBindings structures;
    private final TopicBindings topics;
    private final LineForms lineForms;
    private final Function<DeclInfo, Symbol> ensureSymbol;
    private final Function<DeclInfo, SymbolHeader> header;
    /**
     * The key is the owner id plus ":" plus the geometry type id. Repeated inspections of the same
     * geometry by the same owner therefore reuse one contextualizer and its contextual segment
     * copies.
     */
    private final Map<String, SegmentContextualizer> segmentContexts = new HashMap<>();
    /**
     * These are the kinds of synthetic wrapper structure that geometryElement registers for one
     * geometry context.
     */
    enum GeometryElementRole { LINE_GEOMETRY, SURFACE_EDGE, SURFACE_BOUNDARY }
    record GeometryContext(GeometryType geometry, SegmentContextualizer segments) {}
    /**
     * Maps each synthetic wrapper structure to its context, together with its members, its
     * constraints and the contextual segment copies, so any of them can be traced back to the
     * geometry.
     */
    private final Map<SymbolId, GeometryContext> geometryContexts = new LinkedHashMap<>();
    /**
     * Keyed by contextualizer instance. A second registration with the same role replaces the
     * earlier wrapper id.
     */
    private final Map<SegmentContextualizer, EnumMap<GeometryElementRole, SymbolId>> geometryWrappers = new LinkedHashMap<>();
    /**
     * Returns null for symbols that were never registered through registerGeometryElement.
     */
    GeometryContext geometryContext(SymbolId symbol) { return geometryContexts.get(symbol); }
    Map<GeometryElementRole, SymbolId> geometryWrappers(GeometryContext context) {
        EnumMap<GeometryElementRole, SymbolId> values = geometryWrappers.get(context.segments());
        // Hands back a detached unmodifiable copy, so callers cannot change the internal EnumMap.
        // Contexts with no wrappers yield an empty map.
        return values == null ? Map.of() : Collections.unmodifiableMap(new EnumMap<>(values));
    }
    // Binds the synthetic structure, its members, constraints and contextual segment copies to one geometry context.
    private void registerGeometryElement(SymbolId symbol, GeometryType geometry, SegmentContextualizer segments, GeometryElementRole role) {
        GeometryContext binding = new GeometryContext(geometry, segments);
        geometryContexts.put(symbol, binding);
        // The cast relies on the id having been defined as a StructureSymbol by syntheticStructure
        // before registration.
        StructureSymbol structure = (StructureSymbol) state.symbol(symbol);
        for (SymbolId member : structure.members()) geometryContexts.put(member, binding);
        for (SymbolId constraint : structure.constraints()) geometryContexts.put(constraint, binding);
        // Contextual copies of predefined segment structures belong to the same context as the
        // wrappers that use them.
        for (SymbolId copied : segments.contextualSymbols().values()) geometryContexts.put(copied, binding);
        geometryWrappers.computeIfAbsent(segments, ignored -> new EnumMap<>(GeometryElementRole.class)).put(role, symbol);
    }
    /**
     * Maps a view id to its projection basis id. It is filled both for a view's own PROJECTION
     * formation and for views that inherit a projection.
     */
    private final Map<SymbolId, SymbolId> projections = new LinkedHashMap<>();
    /**
     * Maps a view id to its inspection formation, whether that formation is declared locally or
     * inherited.
     */
    private final Map<SymbolId, ViewSymbol.Inspection> inspections = new LinkedHashMap<>();
    /**
     * Maps an inspection basis id to the inspected element structure, which basisTarget then
     * returns instead of the basis target.
     */
    private final Map<SymbolId, SymbolId> inspectedTargets = new LinkedHashMap<>();
    /**
     * For each declaration that contains inspection factors, records the named views or sources
     * those factors read, in first-use order. validateDependencies consumes this map.
     */
    private final Map<SymbolId, Set<SymbolId>> factorSources = new LinkedHashMap<>();
    /**
     * Holds ids currently being built. build adds and removes view ids, and buildBase and factor
     * test membership to detect cycles.
     */
    private final Set<SymbolId> building = new HashSet<>();
    /**
     * Holds the members visible by name for each owner. For a view this is its scope, bases first
     * and then attributes. For a synthetic structure it is the attribute order. member() searches
     * this map.
     */
    private final Map<SymbolId, List<SymbolId>> members = new LinkedHashMap<>();
    ViewBuilder(SemanticGraphRead.Symbols state, SemanticWork work, IndexedDeclarations index, SemanticDiagnostics diagnostics, NameResolver resolver, ReferenceBindings references, InheritanceBindings inheritance, ExpressionBindings expressions, TypeBindings typeBindings, ObjectPathBindings paths, StructureBindings structures, TopicBindings topics, LineForms lineForms, Function<DeclInfo, Symbol> ensureSymbol, Function<DeclInfo, SymbolHeader> header) {
        this.state = state; this.work = work; this.index = index; this.diagnostics = diagnostics; this.resolver = resolver;
        this.references = references; this.inheritance = inheritance; this.expressions = expressions; this.typeBindings = typeBindings;
        this.paths = paths; this.structures = structures; this.topics = topics; this.lineForms = lineForms;
        this.ensureSymbol = ensureSymbol; this.header = header;
    }
    /**
     * Stores an immutable copy and replaces any earlier entry for the owner.
     */
    void contextualMembers(SymbolId owner, List<SymbolId> attributes) { members.put(owner, List.copyOf(attributes)); }
    /**
     * Only meaningful for views recorded in projections. The cast assumes the stored id is a basis
     * symbol.
     */
    ViewSymbol.Base projectionBase(SymbolId view) { return (ViewSymbol.Base) state.symbol(projections.get(view)); }
    ViewSymbol.Inspection inspection(SymbolId view) { return inspections.get(view); }
    /**
     * Example: for an INSPECTION basis whose path reaches structure S, this returns S. Any other
     * basis yields its plain target.
     */
    SymbolId basisTarget(ViewSymbol.Base base) { return inspectedTargets.getOrDefault(base.id(), base.target()); }
    /**
     * Returns the first name match in stored order. For a view, a basis therefore wins over an
     * attribute of the same name. An unknown owner yields empty.
     */
    Optional<SymbolId> member(SymbolId owner, String name) { return members.getOrDefault(owner, List.of()).stream().filter(id -> state.symbol(id).name().value().equals(name)).findFirst(); }

    /**
     * Resolves a basis name to a class, structure, association or view and wraps it in a
     * ViewSymbol.Base.
     */
    Symbol buildBase(DeclInfo decl) {
        var name = (NameSyntax) decl.syntax();
        var resolution = resolver.resolve(decl.id(), name, Set.of(SymbolKind.CLASS, SymbolKind.STRUCTURE, SymbolKind.ASSOCIATION, SymbolKind.VIEW), false);
        // An unresolved basis becomes an UnsupportedSymbol of kind UNSUPPORTED. build skips it
        // because it is not a Base.
        if (resolution.target().isEmpty()) {
            diagnostics.unresolved(name);
            if (resolution.status() == NameResolver.Status.AMBIGUOUS) references.recordResolution(decl, name, resolution, ReferenceUsage.EXPRESSION);
            return new UnsupportedSymbol(new SymbolHeader(decl.id(), SymbolKind.UNSUPPORTED, DeclaredName.declared(decl.name()), decl.owner(), decl.order(), decl.origin(), decl.nameRange(), decl.language(), Documentation.empty(), MetaAttributeSet.empty(), Set.of(), List.of()), "VIEW_BASE", name.text());
        }
        var target = resolution.target().orElseThrow();
        var targetDecl = index.byId(target).orElseThrow();
        // If the target is itself under construction, calling ensureSymbol would recurse, so the
        // cycle is reported instead and the basis is still created.
        if (!building.contains(target)) ensureSymbol.apply(targetDecl);
        else diagnostics.emitRule(decl, "cyclic view formation", "VIEW_CYCLE");
        references.recordReference(decl, name, target, ReferenceUsage.EXPRESSION);
        // A basis declaration always has a view owner here; the owner's syntax is needed to find
        // the matching formation entry.
        var ownerSyntax = index.byId(decl.owner().orElseThrow()).orElseThrow().syntax();
        // a basis is optional when its formation entry is marked OR NULL
        boolean optional = ownerSyntax instanceof ViewDeclarationSyntax view && view.formation().stream().flatMap(f -> f.bases().stream()).anyMatch(base -> base.target().range().equals(name.range()) && base.orNull());
        return new ViewSymbol.Base(header.apply(decl), target, optional);
    }

    /**
     * The building guard and the finally block keep a view id marked exactly for the duration of
     * its own build.
     */
    ViewSymbol build(DeclInfo decl) {
        var syntax = (ViewDeclarationSyntax) decl.syntax();
        // Re-entry into a view that is still being built is a cycle. It yields an empty ViewSymbol
        // with no formation, bases or members.
        if (!building.add(decl.id())) { diagnostics.emitRule(decl, "cyclic view inheritance", "VIEW_CYCLE"); return new ViewSymbol(header.apply(decl), Optional.empty(), Optional.empty(), List.of(), List.of(), List.of(), List.of(), List.of()); }
        try {
        // bases includes inherited bases plus every basis child. ownBases holds only those named
        // in this view's own formation clause, and only ownBases feed the new formation.
        List<SymbolId> bases = new ArrayList<>(); List<SymbolId> ownBases = new ArrayList<>(); List<SymbolId> attributes = new ArrayList<>(); List<ExpressionId> selections = new ArrayList<>(); List<ViewSymbol.BaseExtension> baseExtensions = new ArrayList<>();
        Optional<SymbolId> inherited = Optional.empty(); Optional<ViewSymbol.Formation> formation = Optional.empty();
        // A view inherits either from an explicit base view name or, when it is EXTENDED without a
        // name, from the same-named view of the base topic.
        if (syntax.baseView().isPresent() || syntax.modifiers().contains(Modifier.EXTENDED)) {
            var name = syntax.baseView().orElse(null);
            if (name == null) inherited = inheritance.baseTopicMember(decl.id(), decl.name(), Set.of(SymbolKind.VIEW));
            else {
                var resolution = resolver.resolve(decl.id(), name, Set.of(SymbolKind.VIEW), false);
                inherited = resolution.target();
                if (resolution.status() == NameResolver.Status.AMBIGUOUS) references.recordResolution(decl, name, resolution, ReferenceUsage.EXPRESSION);
            }
            if (inherited.isEmpty()) { if (name != null) diagnostics.unresolved(name); else diagnostics.emitRule(decl, "EXTENDED view needs an inherited view", "EXTENDED_BASE"); }
            else {
                if (name != null) references.recordReference(decl, name, inherited.orElseThrow(), ReferenceUsage.EXPRESSION);
                // Building the inherited view here may recursively enter build. A cycle is then
                // caught by the building check.
                var base = (ViewSymbol) ensureSymbol.apply(index.byId(inherited.orElseThrow()).orElseThrow());
                inheritance.bindBase(decl.id(), base.id());
                if (base.header().has(Modifier.FINAL)) diagnostics.emitRule(decl, "cannot extend FINAL view", "VIEW_FINAL");
                // Inherited bases, members, selections, extensions and formation are copied first,
                // so local declarations append to or override them.
                bases.addAll(base.bases()); attributes.addAll(base.members()); selections.addAll(base.selections()); baseExtensions.addAll(base.baseExtensions()); formation = base.formation();
                // Recording inherited projection and inspection formations lets projectionBase and
                // inspection answer for subviews too.
                if (formation.orElse(null) instanceof ViewSymbol.Projection p) projections.put(decl.id(), p.base());
                if (formation.orElse(null) instanceof ViewSymbol.Inspection i) inspections.put(decl.id(), i);
            }
        }
        // Until the bases are bound, member lookups for this view see only the inherited
        // attributes.
        members.put(decl.id(), attributes);
        for (var child : index.children(decl.id())) {
            if (child.kind() != SymbolKind.VIEW_BASE) continue;
            work.checkpoint();
            var bound = ensureSymbol.apply(child);
            // Unresolved bases (UnsupportedSymbol) are neither added to bases nor checked for
            // duplicates.
            if (!(bound instanceof ViewSymbol.Base)) continue;
            // Uses syntax identity (==), not name equality, to decide that this basis belongs to
            // the view's own formation.
            if (syntax.formation().stream().flatMap(f -> f.bases().stream()).anyMatch(source -> source.target() == child.syntax())) ownBases.add(child.id());
            // The name clash is checked against all earlier bases, including inherited ones. The
            // duplicate is still added.
            if (bases.stream().anyMatch(id -> state.symbol(id).name().equals(bound.name()))) diagnostics.emitRule(child, "duplicate view basis", "VIEW_ALIAS_CONFLICT");
            bases.add(child.id());
        }
        // names visible in the view body: bases first, then attributes
        List<SymbolId> scope = new ArrayList<>(bases); scope.addAll(attributes);
        // scope is the live list stored in members. Later additions such as AGGREGATES and bound
        // attributes become visible to member() immediately.
        members.put(decl.id(), scope);
        // Each BASE extension names an existing basis and lists refined bases whose targets must
        // inherit from the original basis target.
        for (var extension : syntax.baseExtensions()) {
            var base = member(decl.id(), extension.base().text());
            if (base.isEmpty() || !(state.symbol(base.orElseThrow()) instanceof ViewSymbol.Base originalBase)) { diagnostics.unresolved(extension.base()); continue; }
            references.recordReference(decl, extension.base(), originalBase.id(), ReferenceUsage.EXPRESSION);
            var refinedBases = new ArrayList<SymbolId>();
            for (var refinedName : extension.extensions()) {
                var refinedBase = member(decl.id(), refinedName.alias().text());
                // Aliases that are not bases in scope are skipped without a diagnostic.
                if (refinedBase.isEmpty() || !(state.symbol(refinedBase.orElseThrow()) instanceof ViewSymbol.Base refined)) continue;
                // walk up the object inheritance chain until the original basis target is reached
                SymbolId referenced = refined.target(); var seen = new HashSet<SymbolId>();
                // Stops when the chain reaches the original target, runs out of parents (null) or
                // revisits a class. The seen set bounds the walk on cyclic inheritance. Example: a
                // refined target C extends B, which extends A, with the original target A, walks C
                // to B to A and passes. A refined target equal to the original passes without a
                // step.
                while (referenced != null && !referenced.equals(originalBase.target()) && seen.add(referenced)) { work.checkpoint(); referenced = inheritance.objectInheritanceBase(referenced).orElse(null); }
                if (referenced == null || !referenced.equals(originalBase.target())) diagnostics.emitRule(decl, "view base extension must specialize its base", "VIEW_BASE_EXTENSION");
                refinedBases.add(refined.id());
            }
            baseExtensions.add(new ViewSymbol.BaseExtension(originalBase.id(), refinedBases));
        }
        // The local clause is still bound below and replaces the inherited formation.
        if (inherited.isPresent() && syntax.formation().isPresent()) diagnostics.emitRule(decl, "extended view cannot change formation", "VIEW_FORMATION_OVERRIDE");
        if (syntax.formation().isPresent()) {
            var clause = syntax.formation().orElseThrow();
            // With no own bases the switch is skipped, so the formation stays inherited or empty
            // without a further diagnostic.
            if (!ownBases.isEmpty()) switch (clause.kind()) {
                // A projection uses only the first own basis.
                case PROJECTION -> { formation = Optional.of(new ViewSymbol.Projection(ownBases.getFirst())); projections.put(decl.id(), ownBases.getFirst()); }
                case JOIN -> formation = Optional.of(new ViewSymbol.Join(ownBases));
                case UNION -> formation = Optional.of(new ViewSymbol.Union(ownBases));
                // Builds one filter expression per clause path. It then defines a synthetic
                // transient, non-mandatory AGGREGATES attribute typed as BAG {0..*} of the first
                // basis target's structure.
                case AGGREGATION -> {
                    var filters = new ArrayList<ExpressionId>();
                    for (var aggregation : clause.paths()) filters.add(expressions.buildExpression(aggregation, decl.id()).id());
                    formation = Optional.of(new ViewSymbol.Aggregation(ownBases.getFirst(), filters));
                    var basis = (ViewSymbol.Base) state.symbol(ownBases.getFirst());
                    TypeId item = typeBindings.nextTypeId(); typeBindings.defineType(new StructureValueType(item, decl.origin(), Optional.of(basis.target()), List.of()));
                    TypeId bag = typeBindings.nextTypeId(); typeBindings.defineType(new CollectionType(bag, decl.origin(), CollectionKind.BAG, new Cardinality(BigInteger.ZERO, new CardinalityUpper.Unbounded()), item));
                    // The id is the view id plus ":AGGREGATES". It has order 0 and an ALIAS origin
                    // from the basis.
                    SymbolId aggregates = new SymbolId(decl.id().value()+":AGGREGATES"); var aggregatesHeader = new SymbolHeader(aggregates, SymbolKind.ATTRIBUTE, DeclaredName.synthetic("AGGREGATES"), Optional.of(decl.id()), 0, new Origin.DerivedOrigin(basis.id(), DerivationKind.ALIAS), Optional.empty(), decl.language(), Documentation.empty(), MetaAttributeSet.empty(), Set.of(Modifier.TRANSIENT), List.of());
                    // AGGREGATES is added to scope only, so it resolves by name but is not among
                    // the view's attributes or effective members.
                    state.defineSymbol(new AttributeSymbol(aggregatesHeader, bag, false, true, false, false, Optional.empty(), List.of())); typeBindings.bindDeclaredType(aggregates, bag); scope.add(aggregates);
                }
                case INSPECTION, AREA_INSPECTION -> {
                    var basis = (ViewSymbol.Base) state.symbol(ownBases.getFirst());
                    // Only the first clause path is used. It must be a PathExpressionSyntax.
                    var inspected = bindInspection(decl, basis.target(), clause.paths().getFirst(), clause.kind() == ViewDeclarationSyntax.FormationKind.AREA_INSPECTION);
                    // If bindInspection returns null, a diagnostic has already been emitted or the
                    // path failed. The formation is then left unchanged and no inspection is
                    // recorded.
                    if (inspected != null) { var inspection = new ViewSymbol.Inspection(basis.id(), inspected.path(), inspected.element(), inspected.parent(), inspected.area()); inspectedTargets.put(basis.id(), inspected.element()); inspections.put(decl.id(), inspection); formation = Optional.of(inspection); }
                }
            }
        } else if (inherited.isEmpty()) diagnostics.emitRule(decl, "view needs a formation or inherited view", "VIEW_FORMATION");
        for (var item : syntax.members()) {
            work.checkpoint();
            if (item instanceof ViewDeclarationSyntax.AllOf allOf) {
                // Checking the own clause kind as well catches an AREA INSPECTION whose binding
                // failed. After the diagnostic, the members are still copied.
                if (formation.orElse(null) instanceof ViewSymbol.Union || (formation.orElse(null) instanceof ViewSymbol.Inspection i && i.area()) || syntax.formation().map(f -> f.kind() == ViewDeclarationSyntax.FormationKind.AREA_INSPECTION).orElse(false)) diagnostics.emitRule(decl, "ALL OF is not allowed in UNION or AREA INSPECTION", "VIEW_ALL_OF");
                var base = member(decl.id(), allOf.base().text()).map(state::symbol).orElse(null);
                if (!(base instanceof ViewSymbol.Base originalBase)) { diagnostics.unresolved(allOf.base()); continue; }
                // A basis with a declared name range is referenced directly. Otherwise the
                // reference goes to the basis target.
                references.recordReference(decl, allOf.base(), originalBase.nameRange().isPresent() ? originalBase.id() : originalBase.target(), ReferenceUsage.EXPRESSION);
                List<SymbolId> targetMembers;
                // A view target supplies its member list directly. Other targets first have their
                // effective members collected, and their declared symbols are copied.
                if (state.symbol(basisTarget(originalBase)) instanceof ViewSymbol view) targetMembers = view.members();
                else {
                    index.byId(basisTarget(originalBase)).ifPresent(inheritance::collectEffective);
                    targetMembers = state.effectiveMembers(basisTarget(originalBase)).stream().map(EffectiveMember::declaredSymbol).toList();
                }
                for (var id : targetMembers) {
                    work.checkpoint();
                    var memberSymbol = state.symbol(id);
                    // roles are only copied for INTERLIS 2.4
                    if (!(memberSymbol instanceof AttributeSymbol || memberSymbol instanceof RoleSymbol && decl.language() == LanguageVersion.ILI24)) continue;
                    // The copy id is built from the view id, ":all:", the basis id and the member
                    // id. Example: view V, basis B and member A give "V:all:B:A", so a repeated
                    // ALL OF of the same basis collides and is skipped.
                    SymbolId copiedId = new SymbolId(decl.id().value()+":all:"+originalBase.id().value()+":"+id.value());
                    if (state.hasSymbol(copiedId)) { diagnostics.emitRule(decl, "duplicate view attribute or basis name", "VIEW_ATTRIBUTE_DUPLICATE"); continue; }
                    AttributeSymbol copied;
                    if (memberSymbol instanceof RoleSymbol role) {
                        copied = copyRole(decl, originalBase, allOf, role, copiedId, attributes.size());
                    } else {
                        AttributeSymbol source = (AttributeSymbol) memberSymbol;
                        // order is the current attribute count, which places the copy after every
                        // attribute gathered so far.
                        var copyHeader = new SymbolHeader(copiedId, SymbolKind.ATTRIBUTE, source.name(), Optional.of(decl.id()), attributes.size(), new Origin.DerivedOrigin(id, DerivationKind.ALIAS), Optional.empty(), decl.language(), source.header().documentation(), source.header().metaAttributes(), source.header().modifiers(), List.of());
                        var copiedExpression = new ExpressionId(copiedId.value()+":expression");
                        // The derivation is a resolved path of a ViewBaseStep through the basis
                        // followed by an AttributeStep. Both steps carry the ALL OF name range,
                        // and the path uses the source's declared type.
                        expressions.defineExpression(new PathExpression(copiedExpression, source.declaredType(), ExpressionTypeState.RESOLVED, allOf.base().range(), List.of(), new ObjectPath(List.of(new PathStep.ViewBaseStep(originalBase.id(), basisTarget(originalBase), allOf.base().range()), new PathStep.AttributeStep(source.name().value(), source.id(), allOf.base().range())))));
                        // The copy is mandatory only if the source is mandatory and the basis is
                        // not OR NULL. Example: mandatory source with an OR NULL basis gives
                        // optional.
                        copied = new AttributeSymbol(copyHeader, source.declaredType(), source.mandatory() && !originalBase.orNull(), source.transientAttribute(), source.continuous(), source.subdivision(), Optional.empty(), List.of(copiedExpression));
                    }
                    // add reports a name clash with any basis or attribute in scope but still
                    // appends the copy.
                    state.defineSymbol(copied); typeBindings.bindDeclaredType(copied.id(), copied.declaredType()); add(decl, copied, attributes, scope);
                }
                continue;
            }
            var attributeSyntax = ((ViewDeclarationSyntax.Attribute) item).declaration();
            // The member declaration is found by syntax identity among the view's children. The
            // index must contain it.
            var memberDecl = index.children(decl.id()).stream().filter(child -> child.syntax() == attributeSyntax).findFirst().orElseThrow();
            var attribute = (AttributeSymbol) ensureSymbol.apply(memberDecl);
            // Looks up the first same-named attribute already present, which may be inherited,
            // copied by ALL OF or declared earlier.
            var previous = attributes.stream().filter(id -> state.symbol(id).name().equals(attribute.name())).findFirst();
            if (previous.isPresent() && attribute.header().has(Modifier.EXTENDED)) {
                var base = (AttributeSymbol) state.symbol(previous.orElseThrow());
                // An override whose base is owned by this view targets a sibling, not an inherited
                // member. It is reported but still applied.
                if (base.owner().filter(decl.id()::equals).isPresent()) diagnostics.emitRule(memberDecl, "EXTENDED requires an inherited attribute", "EXTENDED_BASE");
                inheritance.validateAttributeOverrideProperties(memberDecl, attribute, base);
                if (inheritance.isFinalDeclaration(base.id())) diagnostics.emitRule(memberDecl, "cannot override FINAL attribute", "VIEW_FINAL");
                if (!typeBindings.assignable(attribute.declaredType(), base.declaredType())) diagnostics.emitRule(memberDecl, "view override must specialize the inherited type", "VIEW_ATTRIBUTE_TYPE");
                // The override takes the inherited attribute's position in attributes, keeping
                // member order. In scope, it moves to the end.
                attributes.set(attributes.indexOf(base.id()), attribute.id()); scope.remove(base.id()); scope.add(attribute.id());
                state.replaceSymbol(inheritance.withAttributeOverride(memberDecl, attribute, base.id())); continue;
            }
            // A same-named non-EXTENDED attribute falls through to add, which reports the
            // duplicate.
            if (attribute.header().has(Modifier.EXTENDED)) diagnostics.emitRule(memberDecl, "EXTENDED attribute needs an inherited member", "EXTENDED_BASE");
            add(decl, attribute, attributes, scope);
        }
        for (var selection : syntax.selections()) {
            var result = expressions.buildBooleanExpression(selection, decl.id()); selections.add(result.id());
            // Concrete views may not reach abstract attributes through a selection path.
            if (!decl.modifiers().contains(Modifier.ABSTRACT)) validateConcreteExpression(decl, result.id(), new HashSet<>());
            // The BOOLEAN mismatch is reported only when the expression built without error, to
            // avoid a second diagnostic.
            if (!result.error() && !typeBindings.isBoolean(result.typeId())) diagnostics.emitTypeMismatch(decl.sourceId(), selection.range(), typeBindings.typeName(result.typeId()), "BOOLEAN");
        }
        List<SymbolId> constraints = new ArrayList<>();
        // Only constraint children are bound here; their ids are collected in child order.
        for (var child : index.children(decl.id())) if (child.kind() == SymbolKind.CONSTRAINT) { ensureSymbol.apply(child); constraints.add(child.id()); }
        if (syntax.endName().isPresent() && !syntax.name().equals(syntax.endName().orElseThrow())) diagnostics.emitRule(decl, "view end name mismatch", "VIEW_END_NAME");
        for (var id : attributes) {
            var attribute = (AttributeSymbol) state.symbol(id);
            if (!decl.modifiers().contains(Modifier.ABSTRACT) && attribute.header().has(Modifier.ABSTRACT)) diagnostics.emitRule(decl, "concrete view contains abstract attribute", "VIEW_ABSTRACT_ATTRIBUTE");
            // For mandatory attributes, the bases reached by every derivation along the override
            // chain are collected.
            if (attribute.mandatory()) {
                var usedBases = new HashSet<SymbolId>();
                for (var expression : effectiveDerivations(attribute)) collectBases(expression, usedBases, new HashSet<>());
                if (usedBases.stream().anyMatch(basis -> ((ViewSymbol.Base) state.symbol(basis)).orNull())) diagnostics.emitRule(decl, "mandatory view attribute uses an optional join basis", "VIEW_NULLABLE_ATTRIBUTE");
                // Example: a UNION of b1 and b2 with a mandatory attribute derived only through b1
                // gives usedBases {b1}, which is reported.
                if (formation.orElse(null) instanceof ViewSymbol.Union && !usedBases.containsAll(((ViewSymbol.Union) formation.orElseThrow()).bases())) diagnostics.emitRule(decl, "mandatory union attribute needs every basis", "VIEW_UNION_ATTRIBUTE");
            }
            if (!decl.modifiers().contains(Modifier.ABSTRACT)) for (var expression : effectiveDerivations(attribute)) validateConcreteExpression(decl, expression, new HashSet<>());
        }
        // Effective members follow attribute order. Each entry's index is its position, and its
        // path extends the inherited view's path with this view.
        List<EffectiveMember> effective = new ArrayList<>();
        for (SymbolId id : attributes) {
            var attribute = (AttributeSymbol) state.symbol(id);
            boolean local = attribute.owner().filter(decl.id()::equals).isPresent();
            // Example: an attribute inherited from V0 with path [V0] gets path [V0, V1] when V1 is
            // built. Local attributes start with just [V1].
            var inheritedPath = new ArrayList<SymbolId>(); if (!local && inherited.isPresent()) state.effectiveMembers(inherited.orElseThrow()).stream().filter(m -> m.declaredSymbol().equals(id)).findFirst().ifPresent(m -> inheritedPath.addAll(m.inheritancePath()));
            // Owned by this view with an override gives OVERRIDDEN, owned without one gives LOCAL,
            // and otherwise INHERITED.
            inheritedPath.add(decl.id()); effective.add(new EffectiveMember(id, decl.id(), inheritedPath, effective.size(), local ? attribute.overrides().isPresent() ? EffectiveMemberOrigin.OVERRIDDEN : EffectiveMemberOrigin.LOCAL : EffectiveMemberOrigin.INHERITED, attribute.overrides().isPresent()));
        }
        inheritance.setEffectiveMembers(decl.id(), List.copyOf(effective));
        return new ViewSymbol(header.apply(decl), inherited, formation, bases, baseExtensions, selections, attributes, constraints);
        } finally { building.remove(decl.id()); }
    }

    // derivations along the override chain, the most general attribute first
    private List<ExpressionId> effectiveDerivations(AttributeSymbol attribute) {
        var chain = new ArrayList<AttributeSymbol>(); var seen = new HashSet<SymbolId>();
        // Follows overrides until a missing or non-attribute symbol or a repeat, so a cyclic
        // override link ends the walk.
        for (var current = attribute; current != null && seen.add(current.id());) { work.checkpoint(); chain.add(current); current = current.overrides().map(state::symbol).filter(AttributeSymbol.class::isInstance).map(AttributeSymbol.class::cast).orElse(null); }
        // Example: C overrides B, which overrides A. The chain is [C, B, A], and the result lists
        // A's derivations, then B's, then C's.
        var result = new ArrayList<ExpressionId>(); for (int i = chain.size()-1; i >= 0; i--) result.addAll(chain.get(i).derivations()); return result;
    }

    /**
     * Turns an association role into a view attribute typed by the role's value type. It is never
     * mandatory and keeps only the ABSTRACT and FINAL modifiers.
     */
    private AttributeSymbol copyRole(DeclInfo decl, ViewSymbol.Base basis, ViewDeclarationSyntax.AllOf allOf, RoleSymbol source, SymbolId copiedId, int order) {
        TypeId type = paths.roleValueType(source, decl.id(), allOf.base().range()); var modifiers = new HashSet<>(source.header().modifiers()); modifiers.retainAll(Set.of(Modifier.ABSTRACT, Modifier.FINAL));
        SymbolHeader copyHeader = new SymbolHeader(copiedId, SymbolKind.ATTRIBUTE, source.name(), Optional.of(decl.id()), order, new Origin.DerivedOrigin(source.id(), DerivationKind.ALIAS), Optional.empty(), decl.language(), source.header().documentation(), source.header().metaAttributes(), modifiers, List.of());
        var expressionId = new ExpressionId(copiedId.value()+":expression");
        // The derivation path is a ViewBaseStep through the basis followed by a RoleStep, both
        // ranged at the ALL OF basis name.
        expressions.defineExpression(new PathExpression(expressionId, type, ExpressionTypeState.RESOLVED, allOf.base().range(), List.of(), new ObjectPath(List.of(new PathStep.ViewBaseStep(basis.id(), basisTarget(basis), allOf.base().range()), new PathStep.RoleStep(source.name().value(), source.id(), allOf.base().range())))));
        return new AttributeSymbol(copyHeader, type, false, false, false, false, Optional.empty(), List.of(expressionId));
    }

    /**
     * path is the bound inspection path expression, element is the structure each inspected item
     * has, parent is the structure holding it, and area marks AREA inspections.
     */
    record Inspected(ExpressionId path, SymbolId element, SymbolId parent, boolean area) {}
    /**
     * Returns null when a path fails to bind or the inspected type is unsuitable. Only the second
     * case emits a diagnostic here.
     */
    Inspected bindInspection(DeclInfo decl, SymbolId basis, PathExpressionSyntax pathSyntax, boolean area) {
        var path = paths.inspectionPath(pathSyntax, decl.id(), basis);
        if (path.error()) return null;
        // With a single-segment path, the parent stays the basis itself.
        var type = typeBindings.effectiveDescriptor(path.typeId()); SymbolId parent = basis;
        if (pathSyntax.segments().size() > 1) {
            // the parent is the element reached by the path without its last segment
            var prefixSyntax = new PathExpressionSyntax(pathSyntax.id(), pathSyntax.range(), pathSyntax.segments().subList(0, pathSyntax.segments().size()-1));
            var parentPath = paths.inspectionPath(prefixSyntax, decl.id(), basis);
            if (parentPath.error()) return null;
            var parentType = typeBindings.effectiveDescriptor(parentPath.typeId());
            // A collection parent is replaced by its element type before looking for a structure
            // or geometry.
            if (parentType instanceof CollectionType collection) parentType = typeBindings.effectiveDescriptor(collection.elementType());
            // A structure parent maps to its target. A geometry parent maps to its non-area
            // wrapper. Any other type leaves the basis as parent.
            if (parentType instanceof StructureValueType structure) parent = structures.target(structure);
            else if (parentType instanceof GeometryType geometry) parent = geometryElement(decl, geometry, false);
        }
        SymbolId element = null;
        if (type instanceof CollectionType collection) type = typeBindings.effectiveDescriptor(collection.elementType());
        // Structures qualify only for non-area inspections. Geometry qualifies for any kind
        // without AREA, but only AREA or MULTIAREA with it. Example: AREA INSPECTION of a POLYLINE
        // yields null and the diagnostic.
        if (type instanceof StructureValueType structure && !area) element = structures.target(structure);
        else if (type instanceof GeometryType geometry && (!area || geometry.geometryKind() == GeometryKind.AREA || geometry.geometryKind() == GeometryKind.MULTIAREA)) element = geometryElement(decl, geometry, area);
        if (element == null) { diagnostics.emitRule(decl, "inspection requires a structure/geometry attribute, AREA requires an area", "VIEW_INSPECTION_TYPE"); return null; }
        return new Inspected(path.id(), element, parent, area);
    }

    /**
     * Binds an inspection factor either from a named INSPECTION view or from an inline formation.
     * The result is typed BAG {0..*} of the inspected element structure.
     */
    ExpressionBindings.ExpressionResult factor(ExpressionId id, InspectionExpressionSyntax syntax, SymbolId owner) {
        var decl = index.byId(owner).orElseThrow(); Optional<SymbolId> view = Optional.empty(); SymbolId source = null; Inspected inspected = null;
        if (syntax.view().isPresent()) {
            var name = syntax.view().orElseThrow();
            var resolution = resolver.resolve(owner, name, Set.of(SymbolKind.VIEW), false);
            if (resolution.target().isEmpty()) { diagnostics.unresolved(name); if (resolution.status() == NameResolver.Status.AMBIGUOUS) references.recordResolution(decl, name, resolution, ReferenceUsage.EXPRESSION); }
            else {
                var target = resolution.target().orElseThrow(); references.recordReference(decl, name, target, ReferenceUsage.EXPRESSION);
                // A target still being built is reported as a cycle and leaves no inspection
                // bound.
                if (building.contains(target)) diagnostics.emitRule(decl, "cyclic inspection factor", "VIEW_CYCLE");
                else { var viewSymbol = (ViewSymbol) ensureSymbol.apply(index.byId(target).orElseThrow()); if (viewSymbol.formation().orElse(null) instanceof ViewSymbol.Inspection i) { view = Optional.of(target); source = ((ViewSymbol.Base) state.symbol(i.base())).target(); inspected = new Inspected(i.path(), i.element(), i.parent(), i.area()); } }
            }
        } else {
            // The inline form uses the first basis and the first path of the formation.
            var formation = syntax.formation().orElseThrow(); var base = formation.bases().getFirst().target();
            var resolution = resolver.resolve(owner, base, Set.of(SymbolKind.CLASS, SymbolKind.STRUCTURE, SymbolKind.VIEW, SymbolKind.ASSOCIATION), false);
            if (resolution.target().isEmpty()) { diagnostics.unresolved(base); if (resolution.status() == NameResolver.Status.AMBIGUOUS) references.recordResolution(decl, base, resolution, ReferenceUsage.EXPRESSION); }
            else { source = resolution.target().orElseThrow(); references.recordReference(decl, base, source, ReferenceUsage.EXPRESSION); if (building.contains(source)) diagnostics.emitRule(decl, "cyclic inspection factor", "VIEW_CYCLE"); else {
                // A view source is built first so that its members can be resolved along the
                // inspection path.
                if (index.byId(source).orElseThrow().kind() == SymbolKind.VIEW) ensureSymbol.apply(index.byId(source).orElseThrow());
                inspected = bindInspection(decl, source, formation.paths().getFirst(), formation.kind() == ViewDeclarationSyntax.FormationKind.AREA_INSPECTION);
            }}
        }
        // The restriction is built even when binding failed, so its expression becomes a child of
        // the error expression.
        var restriction = syntax.restriction().map(expression -> expressions.buildExpression(expression, owner));
        if (inspected == null) {
            var diagnostic = diagnostics.emitRule(decl, "factor requires a bound inspection", "INSPECTION_FACTOR_TARGET");
            // Failure defines an ErrorType and an ErrorExpression carrying the diagnostic, and the
            // result is marked as an error.
            var error = typeBindings.nextTypeId(); typeBindings.defineType(new ErrorType(error, new Origin.DeclaredOrigin(syntax.range()), List.of(diagnostic)));
            expressions.defineExpression(new ErrorExpression(id, error, ExpressionTypeState.ERROR, syntax.range(), restriction.stream().map(ExpressionBindings.ExpressionResult::id).toList(), List.of(diagnostic)));
            return new ExpressionBindings.ExpressionResult(id, error, true);
        }
        // Records the named view if present, otherwise the source, under the owning declaration
        // for the topic dependency checks.
        factorSources.computeIfAbsent(decl.id(), ignored -> new LinkedHashSet<>()).add(view.orElse(source));
        boolean error = restriction.map(ExpressionBindings.ExpressionResult::error).orElse(false);
        if (restriction.isPresent() && !error) {
            // The restriction must be assignable to one object whose class specializes the
            // inspection source.
            TypeId expectedType = typeBindings.nextTypeId(); typeBindings.defineType(new ObjectArgumentType(expectedType, decl.origin(), Optional.of(source), List.of(), false));
            if (!typeBindings.assignable(restriction.orElseThrow().typeId(), expectedType)) { diagnostics.emitRule(decl, "inspection restriction requires one object specializing its source", "INSPECTION_FACTOR_RESTRICTION"); error = true; }
        }
        TypeId structure = typeBindings.nextTypeId(); typeBindings.defineType(new StructureValueType(structure, decl.origin(), Optional.of(inspected.element()), List.of()));
        TypeId bag = typeBindings.nextTypeId(); typeBindings.defineType(new CollectionType(bag, decl.origin(), CollectionKind.BAG, Cardinality.unboundedFrom(0), structure));
        // The expression is defined even when the restriction failed. Only its type state becomes
        // ERROR.
        expressions.defineExpression(new InspectionExpression(id, bag, error ? ExpressionTypeState.ERROR : ExpressionTypeState.RESOLVED, syntax.range(), view, source, inspected.element(), inspected.path(), restriction.map(ExpressionBindings.ExpressionResult::id), inspected.area()));
        return new ExpressionBindings.ExpressionResult(id, bag, error);
    }

    /**
     * Reports a missing DEPENDS ON only when both scope roots are topics and the current topic
     * neither extends nor depends on the other.
     */
    private void requireDependency(DeclInfo decl, SymbolId target) {
        var current = paths.scopeRoot(decl.id()); var other = paths.scopeRoot(target);
        if (index.byId(current).map(d -> d.kind() == SymbolKind.TOPIC).orElse(false) && index.byId(other).map(d -> d.kind() == SymbolKind.TOPIC).orElse(false) && !topics.isTopicSubtype(current, other) && !topics.topicDependencies(current).contains(other)) diagnostics.emitRule(decl, "inspection source topic requires DEPENDS ON", "VIEW_TOPIC_DEPENDENCY");
    }
    /**
     * Name clashes are checked against the whole scope, bases included. The attribute is added
     * regardless.
     */
    private void add(DeclInfo decl, AttributeSymbol attribute, List<SymbolId> attributes, List<SymbolId> scope) { if (scope.stream().anyMatch(id -> state.symbol(id).name().equals(attribute.name()))) diagnostics.emitRule(decl, "duplicate view attribute or basis name", "VIEW_ATTRIBUTE_DUPLICATE"); attributes.add(attribute.id()); scope.add(attribute.id()); }

    /**
     * Returns the wrapper structure for inspecting a geometry: LineGeometry for lines, SurfaceEdge
     * for AREA inspections of surfaces, and SurfaceBoundary for other surface inspections.
     */
    SymbolId geometryElement(DeclInfo owner, GeometryType geometry, boolean area) {
        // The vertex domain's declaration is built first so that its declared type is bound before
        // it is read.
        TypeId vertex = geometry.vertexDomain().map(id -> { index.byId(id).ifPresent(ensureSymbol::apply); return state.declaredType(id); }).orElse(null);
        // Without a vertex type, a synthetic LineSegment structure with no members is returned and
        // no context is registered.
        if (vertex == null) { diagnostics.emitUnsupported(owner.sourceId(), owner.syntax().range(), "INSPECTION_GEOMETRY_VERTEX", "geometry inspection needs a bound vertex type"); return syntheticStructure(owner, geometry, "LineSegment", Map.of()); }
        var segments = segmentContexts.computeIfAbsent(owner.id().value() + ":" + geometry.id().value(), ignored -> new SegmentContextualizer(state, work, index, this, owner, geometry, inheritance, typeBindings, expressions, lineForms, ensureSymbol));
        // Uses the contextualizer's copies of the predefined segment structures, not the
        // predefined ones themselves.
        SymbolId segment = segments.symbol(lineForms.predefined(owner, "INTERLIS.LineSegment", Set.of(SymbolKind.STRUCTURE)).orElseThrow());
        SymbolId start = segments.symbol(lineForms.predefined(owner, "INTERLIS.StartSegment", Set.of(SymbolKind.STRUCTURE)).orElseThrow());
        TypeId segmentList = collection(owner, segment);
        SymbolId line = syntheticStructure(owner, geometry, "LineGeometry", Map.of("Segments", segmentList));
        // Adds the start-segment constraint to the LineGeometry wrapper.
        lineForms.startConstraint(owner, line, segment, start, owner.syntax().range());
        registerGeometryElement(line, geometry, segments, GeometryElementRole.LINE_GEOMETRY);
        if (geometry.geometryKind() == GeometryKind.POLYLINE || geometry.geometryKind() == GeometryKind.MULTIPOLYLINE) return line;
        // surfaces are inspected through edges (AREA) or boundaries made of edges
        TypeId polyline = typeBindings.nextTypeId(); typeBindings.defineType(new GeometryType(polyline, geometry.origin(), GeometryKind.POLYLINE, geometry.lineForms(), geometry.vertexDomain(), geometry.lineAttributes(), true, geometry.withoutOverlaps(), geometry.overlap()));
        var members = new LinkedHashMap<String, TypeId>(); members.put("Geometry", polyline);
        // Only INTERLIS 2.3 edges get LineAttrs. It is typed by the declared line attribute
        // structure, or ANYSTRUCTURE when none is declared.
        if (owner.language() == LanguageVersion.ILI23) { TypeId lineAttributes = typeBindings.nextTypeId(); if (geometry.lineAttributes().isPresent()) { SymbolId attributes = geometry.lineAttributes().orElseThrow(); index.byId(attributes).ifPresent(ensureSymbol::apply); typeBindings.defineType(new StructureValueType(lineAttributes, geometry.origin(), Optional.of(attributes), List.of())); } else typeBindings.defineType(new GenericType(lineAttributes, geometry.origin(), "ANYSTRUCTURE")); members.put("LineAttrs", lineAttributes); }
        // AREA inspections stop at the edge. Other surface inspections continue to a boundary
        // holding a list of edges.
        SymbolId surface = syntheticStructure(owner, geometry, "SurfaceEdge", members); registerGeometryElement(surface, geometry, segments, GeometryElementRole.SURFACE_EDGE); if (area) return surface;
        SymbolId boundary = syntheticStructure(owner, geometry, "SurfaceBoundary", Map.of("Lines", collection(owner, surface))); registerGeometryElement(boundary, geometry, segments, GeometryElementRole.SURFACE_BOUNDARY); return boundary;
    }
    /**
     * Defines a LIST {0..*} whose items are values of the given structure.
     */
    private TypeId collection(DeclInfo owner, SymbolId structure) { TypeId item = typeBindings.nextTypeId(); typeBindings.defineType(new StructureValueType(item, owner.origin(), Optional.of(structure), List.of())); TypeId collection = typeBindings.nextTypeId(); typeBindings.defineType(new CollectionType(collection, owner.origin(), CollectionKind.LIST, Cardinality.unboundedFrom(0), item)); return collection; }
    private SymbolId syntheticStructure(DeclInfo owner, GeometryType geometry, String name, Map<String, TypeId> members) {
        // The id is deterministic per owner, geometry and name. An existing structure is returned
        // unchanged, so the members from the first call persist.
        SymbolId id = new SymbolId(owner.id().value()+":inspection:"+geometry.id().value()+":"+name); if (state.hasSymbol(id)) return id;
        // The predefined INTERLIS structure of the same name must exist, and each member key must
        // match one of its members.
        SymbolId standard = lineForms.predefined(owner, "INTERLIS."+name, Set.of(SymbolKind.STRUCTURE)).orElseThrow();
        SymbolHeader itemHeader = new SymbolHeader(id, SymbolKind.STRUCTURE, DeclaredName.synthetic(name), Optional.of(owner.id()), 0, new Origin.DerivedOrigin(standard, DerivationKind.CONTEXTUALIZATION), Optional.empty(), owner.language(), Documentation.empty(), MetaAttributeSet.empty(), Set.of(), List.of());
        List<SymbolId> order = new ArrayList<>(); List<EffectiveMember> effective = new ArrayList<>();
        for (var entry : members.entrySet()) {
            SymbolId attribute = new SymbolId(id.value()+":"+entry.getKey()); var canonical = (StructureSymbol) state.symbol(standard);
            var declared = canonical.members().stream().filter(member -> state.symbol(member).name().value().equals(entry.getKey())).findFirst().orElseThrow();
            var attributeHeader = new SymbolHeader(attribute, SymbolKind.ATTRIBUTE, DeclaredName.synthetic(entry.getKey()), Optional.of(id), order.size(), new Origin.DerivedOrigin(declared, DerivationKind.CONTEXTUALIZATION), Optional.empty(), owner.language(), Documentation.empty(), MetaAttributeSet.empty(), Set.of(), List.of());
            // Members are mandatory only when named SegmentEndPoint or ArcPoint. Each declared
            // type is bound, and each member becomes a LOCAL effective member.
            state.defineSymbol(new AttributeSymbol(attributeHeader, entry.getValue(), entry.getKey().equals("SegmentEndPoint") || entry.getKey().equals("ArcPoint"), false, false, false, Optional.empty(), List.of())); typeBindings.bindDeclaredType(attribute, entry.getValue()); order.add(attribute); effective.add(new EffectiveMember(attribute, id, List.of(id), effective.size(), EffectiveMemberOrigin.LOCAL, false));
        }
        // Registering the member order lets member() resolve names inside the synthetic structure.
        this.members.put(id, order); inheritance.setEffectiveMembers(id, effective); state.defineSymbol(new StructureSymbol(itemHeader, Optional.empty(), order, List.of())); return id;
    }

    /**
     * Walks path steps, function-call argument bindings and child expressions. visited stops
     * shared or cyclic subexpressions from being visited twice.
     */
    private void collectBases(ExpressionId id, Set<SymbolId> used, Set<ExpressionId> visited) {
        if (!visited.add(id)) return; work.checkpoint();
        TypedExpression expression = state.expression(id);
        if (expression instanceof PathExpression path) for (PathStep step : path.path().steps()) if (step instanceof PathStep.ViewBaseStep base) used.add(base.base());
        if (expression instanceof FunctionCallExpression call) call.argumentPaths().values().forEach(item -> item.binding().ifPresent(binding -> collectBases(binding, used, visited)));
        expression.children().forEach(child -> collectBases(child, used, visited));
    }

    /**
     * Uses the same traversal as collectBases. Each abstract attribute step found emits its own
     * diagnostic.
     */
    private void validateConcreteExpression(DeclInfo decl, ExpressionId id, Set<ExpressionId> visited) {
        if (!visited.add(id)) return;
        work.checkpoint();
        TypedExpression expression = state.expression(id);
        if (expression instanceof PathExpression path) for (PathStep step : path.path().steps()) if (step instanceof PathStep.AttributeStep attribute && state.symbol(attribute.target()).header().has(Modifier.ABSTRACT)) diagnostics.emitRule(decl, "concrete view refers to an abstract attribute", "VIEW_ABSTRACT_ATTRIBUTE");
        if (expression instanceof FunctionCallExpression call) call.argumentPaths().values().forEach(item -> item.binding().ifPresent(binding -> validateConcreteExpression(decl, binding, visited)));
        expression.children().forEach(child -> validateConcreteExpression(decl, child, visited));
    }

    /**
     * Runs two passes: factor sources against their declaring topic, then view bases against the
     * view's topic. Both are reported under the same rule code.
     */
    void validateDependencies() {
        for (var entry : factorSources.entrySet()) {
            work.checkpoint();
            var decl = index.byId(entry.getKey()).orElseThrow();
            for (SymbolId target : entry.getValue()) {
                work.checkpoint();
                requireDependency(decl, target);
            }
        }
        // Only views whose scope root is a topic are checked. Bases whose targets lie outside any
        // topic need no DEPENDS ON.
        for (Symbol symbol : state.symbolsInBuildOrder()) if (symbol instanceof ViewSymbol view) {
            DeclInfo decl = index.byId(view.id()).orElseThrow();
            SymbolId scope = paths.scopeRoot(view.id());
            if (!(state.symbol(scope) instanceof TopicSymbol)) continue;
            for (SymbolId baseId : view.bases()) {
                ViewSymbol.Base base = (ViewSymbol.Base) state.symbol(baseId);
                SymbolId source = paths.scopeRoot(base.target());
                if (state.symbol(source) instanceof TopicSymbol && !topics.isTopicSubtype(scope, source) && !topics.topicDependencies(scope).contains(source)) diagnostics.emitRule(decl, "view basis topic requires DEPENDS ON", "VIEW_TOPIC_DEPENDENCY");
            }
        }
    }
}
