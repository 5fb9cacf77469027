/*
 * Binds metadata basket declarations and the objects inside them, checks the INTERLIS rules on
 * basket inheritance, object classes and class parameters, and attaches reference-system and unit
 * meaning to numeric ranges. Baskets and objects are bound on demand through the ensureSymbol
 * callback, and the `active` set tracks baskets whose binding is still in progress so that a base
 * chain looping back is caught. When ordinary name resolution of an object reference fails, the
 * lookup falls back to walking the basket inheritance chain. The predefined metaobject,
 * reference-system, axis and sign types are synthesized on first request and memoized by
 * deterministic ids. validate() runs afterwards over every built symbol and declared type to check
 * parameters, ranges and coordinate rotations.
 */
package guru.interlis.compiler.internal;

import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.model.AttributeSymbol;
import guru.interlis.model.Cardinality;
import guru.interlis.model.CardinalityUpper;
import guru.interlis.model.ClassSymbol;
import guru.interlis.model.CollectionKind;
import guru.interlis.model.CollectionType;
import guru.interlis.model.ConstraintSymbol;
import guru.interlis.model.CoordinateType;
import guru.interlis.model.DomainSymbol;
import guru.interlis.model.EffectiveMember;
import guru.interlis.model.EffectiveMemberOrigin;
import guru.interlis.model.ExpressionId;
import guru.interlis.model.ExpressionTypeState;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.MetaObjectSymbol;
import guru.interlis.model.MetaObjectType;
import guru.interlis.model.MetadataBasketSymbol;
import guru.interlis.model.Modifier;
import guru.interlis.model.NumericRange;
import guru.interlis.model.NumericType;
import guru.interlis.model.ObjectPath;
import guru.interlis.model.Origin;
import guru.interlis.model.ParameterSymbol;
import guru.interlis.model.PathExpression;
import guru.interlis.model.PathStep;
import guru.interlis.model.ReferenceUsage;
import guru.interlis.model.StructureSymbol;
import guru.interlis.model.StructureValueType;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolHeader;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.TextKind;
import guru.interlis.model.TextType;
import guru.interlis.model.TypeId;
import guru.interlis.model.UniquenessConstraint;
import guru.interlis.model.internal.TypeCompatibility;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRange;
import guru.interlis.source.SourceRevision;
import guru.interlis.syntax.MetadataBasketDeclarationSyntax;
import guru.interlis.syntax.NameSyntax;
import guru.interlis.syntax.NumericTypeSyntax;
import guru.interlis.syntax.TopicSyntax;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

/// Binds metadata baskets, metadata objects and numeric reference-system semantics.
final class MetadataBindings {
    /**
     * Shared symbol graph: symbols are defined, replaced and looked up here, and baseOf supplies
     * the parent function used by every specialization test in this class.
     */
    private final SemanticGraphRead.Symbols state;
    private final SemanticWork work;
    private final IndexedDeclarations index;
    private final SemanticDiagnostics diagnostics;
    private final NameResolver resolver;
    private final NameBindings names;
    private final ReferenceBindings references;
    private final InheritanceBindings inheritance;
    private final UnitBindings units;
    /**
     * Type and expression bindings are reached through get() at each use rather than being
     * captured at construction.
     */
    private final java.util.function.Supplier<TypeBindings> typeBindings;
    private final ObjectPathBindings paths;
    private final StructureBindings structures;
    private final java.util.function.Supplier<ExpressionBindings> expressions;
    /**
     * Builds the symbol header for a declaration; basket and object symbols are built on it.
     */
    private final java.util.function.Function<DeclInfo, SymbolHeader> symbolHeader;
    /**
     * Returns the bound symbol for a declaration, binding it when needed; callers cast the result
     * to the kind they expect.
     */
    private final java.util.function.Function<DeclInfo, Symbol> ensureSymbol;
    /**
     * Ids of baskets whose binding has started but not finished. An id is added after the basket
     * symbol is defined and removed after its children are realized, so meeting a base that is
     * still in this set means the base chain loops.
     */
    private final Set<SymbolId> active = new HashSet<>();

    MetadataBindings(
        SemanticGraphRead.Symbols state,
        SemanticWork work,
        IndexedDeclarations index,
        SemanticDiagnostics diagnostics,
        NameResolver resolver,
        NameBindings names,
        ReferenceBindings references,
        InheritanceBindings inheritance,
        UnitBindings units,
        java.util.function.Supplier<TypeBindings> typeBindings,
        ObjectPathBindings paths,
        StructureBindings structures,
        java.util.function.Supplier<ExpressionBindings> expressions,
        java.util.function.Function<DeclInfo, SymbolHeader> symbolHeader,
        java.util.function.Function<DeclInfo, Symbol> ensureSymbol
    ) {
        this.state = state;
        this.work = work;
        this.index = index;
        this.diagnostics = diagnostics;
        this.resolver = resolver;
        this.names = names;
        this.references = references;
        this.inheritance = inheritance;
        this.units = units;
        this.typeBindings = typeBindings;
        this.paths = paths;
        this.structures = structures;
        this.expressions = expressions;
        this.symbolHeader = symbolHeader;
        this.ensureSymbol = ensureSymbol;
    }

    /**
     * Binds the topic and optional base basket names, defines the basket symbol, checks the base
     * against FINAL, kind and topic rules, and then realizes every nested declaration. The member
     * list is taken straight from the index children, so it holds all nested declarations in index
     * order.
     */
    MetadataBasketSymbol basket(DeclInfo decl) {
        var syntax = (MetadataBasketDeclarationSyntax) decl.syntax();
        // Diagnostic ids go into a throwaway list; the result is empty when the name does not
        // resolve to a TOPIC, and the basket is still built.
        var topic = names.bindTarget(decl, syntax.topic(), Set.of(SymbolKind.TOPIC), ReferenceUsage.TYPE_USE, new ArrayList<>());
        var base = syntax.baseBasket().flatMap(n -> names.bindTarget(decl, n, Set.of(SymbolKind.METADATA_BASKET), ReferenceUsage.BASE_TYPE, new ArrayList<>()));
        var result = new MetadataBasketSymbol(
            symbolHeader.apply(decl),
            syntax.basketKind(),
            topic,
            base,
            index.children(decl.id()).stream().map(DeclInfo::id).toList()
        );
        // The symbol is put into the shared state before the base checks and before child
        // realization, so those later steps can already find it.
        state.defineSymbol(result);
        active.add(decl.id());
        base.ifPresent(baseId -> {
            // Example: A extends B and B extends A. Binding A marks A active, ensureSymbol on B
            // marks B, B's base A is still active, so B reports the cycle and skips the other base
            // checks.
            if (active.contains(baseId)) {
                diagnostics.emitRule(decl, "cyclic metadata basket inheritance", "METADATA_BASKET_CYCLE");
                return;
            }
            // Binding the base may in turn bind its own base chain; the cast relies on bindTarget
            // having restricted the name to METADATA_BASKET.
            var super_ = (MetadataBasketSymbol) ensureSymbol.apply(index.byId(baseId).orElseThrow());
            if (super_.header().has(Modifier.FINAL)) {
                diagnostics.emitRule(decl, "cannot extend FINAL metadata basket", "METADATA_BASKET_FINAL");
            }
            // Kinds must match exactly; there is no widening from one basket kind to another.
            if (super_.basketKind() != syntax.basketKind()) {
                diagnostics.emitRule(decl, "metadata basket kind differs from base", "METADATA_BASKET_KIND");
            }
            // Only checked when both baskets name a topic; the derived basket's topic must be the
            // base's topic or reach it through its base-topic chain.
            if (topic.isPresent() && super_.topic().isPresent() && !topicSpecializes(topic.get(), super_.topic().get())) {
                diagnostics.emitRule(decl, "metadata basket topic must equal or extend its base topic", "METADATA_BASKET_TOPIC");
            }
        });
        // The statement list has not necessarily been bound yet. Realize the
        // nested declaration symbols now so objects can name inherited objects.
        for (var child : index.children(decl.id())) {
            work.checkpoint();
            ensureSymbol.apply(child);
        }
        active.remove(decl.id());
        return result;
    }

    /**
     * Walks the base-topic chain starting at actual, resolving each topic's base name afresh, and
     * reports whether expected is on it, actual itself included. The seen set ends a cyclic chain
     * with false.
     */
    private boolean topicSpecializes(SymbolId actual, SymbolId expected) {
        var seen = new HashSet<SymbolId>();
        SymbolId current = actual;
        while (current != null && seen.add(current)) {
            work.checkpoint();
            if (current.equals(expected)) {
                return true;
            }
            // Every topic reached must be indexed, and its syntax is assumed to be a TopicSyntax.
            var decl = index.byId(current).orElseThrow();
            var syntax = (TopicSyntax) decl.syntax();
            // A missing or unresolvable base name ends the walk with null.
            current = syntax.baseTopic()
                .flatMap(n -> resolver.resolve(decl.id(), n, Set.of(SymbolKind.TOPIC)).target())
                .orElse(null);
        }
        return false;
    }

    /**
     * Finds the object's class in the basket topic or its base topics, checks that the class
     * belongs to the right predefined family, reports duplicate names, and returns the object
     * symbol with the class, or with none when it is not found.
     */
    MetaObjectSymbol object(DeclInfo decl) {
        var syntax = (MetadataBasketDeclarationSyntax.ObjectDeclaration) decl.syntax();
        var owner = index.byId(decl.owner().orElseThrow()).orElseThrow();
        var ownerSymbol = state.symbol(owner.id());
        // If the owning basket has not been bound yet, it is bound here, which also defines it in
        // the shared state.
        var basket = ownerSymbol instanceof MetadataBasketSymbol symbol ? symbol : basket(owner);
        // Object classes live in the basket topic (including inherited topics).
        Optional<SymbolId> target = Optional.empty();
        SymbolId currentTopic = basket.topic().orElse(null);
        var seenTopics = new HashSet<SymbolId>();
        // Stops at the first topic that has a CLASS child whose simple name equals the full text
        // of the written class name, so a class in the basket's own topic hides a same-named class
        // in a base topic.
        while (currentTopic != null && seenTopics.add(currentTopic) && target.isEmpty()) {
            work.checkpoint();
            target = index.children(currentTopic).stream()
                .filter(child -> child.kind() == SymbolKind.CLASS && child.name().equals(syntax.objectClass().text()))
                .map(DeclInfo::id)
                .findFirst();
            var topicDecl = index.byId(currentTopic).orElseThrow();
            var topicSyntax = (TopicSyntax) topicDecl.syntax();
            currentTopic = topicSyntax.baseTopic()
                .flatMap(n -> resolver.resolve(topicDecl.id(), n, Set.of(SymbolKind.TOPIC)).target())
                .orElse(null);
        }
        // The reference is recorded even when no class was found, then with a null target.
        references.recordReference(decl, syntax.objectClass(), target.orElse(null), ReferenceUsage.TYPE_USE);
        if (target.isEmpty()) {
            diagnostics.emitRule(decl, "metadata object class is not declared in the basket topic", "METAOBJECT_CLASS");
        }
        target.ifPresent(id -> {
            // Walks the class's base chain through objectInheritanceBase before specializes reads
            // state.baseOf.
            ensureBases(id);
            // REFSYSTEM baskets need a class derived from INTERLIS.REFSYSTEM; every other basket
            // kind needs one derived from INTERLIS.SIGN.
            var family = basket.basketKind() == MetadataBasketSymbol.Kind.REFSYSTEM ? "INTERLIS.REFSYSTEM" : "INTERLIS.SIGN";
            // orElseThrow holds because both names are in predefined's list of known names and
            // CLASS is allowed for them.
            var requiredFamily = predefined(decl, family, Set.of(SymbolKind.CLASS)).orElseThrow();
            if (!specializes(id, requiredFamily)) {
                diagnostics.emitRule(decl, "metadata object class has the wrong metadata family", "METAOBJECT_CLASS_KIND");
            }
        });
        // Counts every child of the basket with this name, this object included, so a count above
        // one means another declaration shares it; each duplicate reports on its own binding.
        var sameName = index.children(owner.id()).stream()
            .filter(child -> child.name().equals(decl.name())).count();
        if (sameName > 1) {
            diagnostics.emitRule(decl, "duplicate metadata object name", "METAOBJECT_NAME");
        }
        return new MetaObjectSymbol(symbolHeader.apply(decl), target);
    }

    /**
     * Follows objectInheritanceBase from id until it yields nothing or an id repeats. Results are
     * discarded; the method exists for the effect of those calls.
     */
    void ensureBases(SymbolId id) {
        var seen = new HashSet<SymbolId>();
        SymbolId current = id;
        while (current != null && seen.add(current)) {
            work.checkpoint();
            current = inheritance.objectInheritanceBase(current).orElse(null);
        }
    }

    /**
     * Delegates to TypeCompatibility, using state.baseOf as the parent function.
     */
    private boolean specializes(SymbolId actual, SymbolId expected) {
        return TypeCompatibility.specializes(actual, expected, state::baseOf);
    }

    /**
     * Builds a NumericRange from the syntax, binding the optional unit and reference system;
     * diagnostic ids from both bindings are added to the caller's errors list.
     */
    NumericRange numeric(NumericTypeSyntax syntax, DeclInfo context, List<DiagnosticId> errors) {
        var unit = syntax.unit().flatMap(n -> units.bindUnit(context, n, errors));
        var ref = syntax.referenceSystem().flatMap(r -> {
            // Axis numbers are one-based: axis 0 or below drops the reference system and reports,
            // while the rest of the range is still built.
            if (r.axis().isPresent() && r.axis().getAsInt() < 1) {
                errors.add(diagnostics.emitRule(context, "reference-system axis numbers start at one", "REFSYSTEM_AXIS"));
                return Optional.<NumericRange.ReferenceSystem>empty();
            }
            // The domain flag decides whether the target names a DOMAIN or a metadata object.
            var target = r.domain()
                ? names.bindTarget(context, r.target(), Set.of(SymbolKind.DOMAIN), ReferenceUsage.TYPE_USE, errors)
                : objectReference(context, r.target(), errors);
            // An unbound target gives an empty reference system rather than a failure.
            return target.map(id -> new NumericRange.ReferenceSystem(id, r.domain(), r.axis()));
        });
        return new NumericRange(
            syntax.minimum(),
            syntax.maximum(),
            syntax.circular(),
            syntax.direction(),
            unit,
            ref
        );
    }

    /**
     * Same lookup, but the diagnostic ids are collected into a list that is then dropped.
     */
    Optional<SymbolId> objectReference(DeclInfo context, NameSyntax name) {
        return objectReference(context, name, new ArrayList<>());
    }

    /**
     * Resolves the name as METAOBJECT first; when it is unresolved, tries an inherited object of a
     * single metadata basket, then records the reference and realizes the target symbol.
     */
    private Optional<SymbolId> objectReference(DeclInfo context, NameSyntax name, List<DiagnosticId> errors) {
        var resolution = resolver.resolve(context.id(), name, Set.of(SymbolKind.METAOBJECT));
        var target = resolution.target();
        // An unresolved name may still denote an inherited object: when a unique
        // metadata basket is named by the prefix or found in an enclosing scope,
        // look the object up through the basket inheritance chain.
        if (resolution.status() == NameResolver.Status.UNRESOLVED) {
            List<SymbolId> baskets = new ArrayList<>();
            // For a qualified name, all segments but the last are resolved as a basket; for
            // example `B.O` resolves `B` as the basket and looks for `O` in it.
            if (name.segments().size() > 1) {
                var owner = new NameSyntax(
                    name.id(),
                    name.range(),
                    name.segments().subList(0, name.segments().size() - 1)
                );
                resolver.resolve(context.id(), owner, Set.of(SymbolKind.METADATA_BASKET)).target()
                    .ifPresent(baskets::add);
            } else {
                // For a simple name, walks from the context outward through owners and gathers the
                // METADATA_BASKET children of the first scope that has any.
                SymbolId scope = context.id();
                while (scope != null && baskets.isEmpty()) {
                    for (var child : index.children(scope)) {
                        if (child.kind() == SymbolKind.METADATA_BASKET) {
                            baskets.add(child.id());
                        }
                    }
                    scope = index.byId(scope).flatMap(DeclInfo::owner).orElse(null);
                }
            }
            // Only a single candidate basket triggers the inherited lookup; no basket or several
            // leave the target empty, and the reference is reported.
            if (baskets.size() == 1) {
                target = inheritedObject(
                    baskets.getFirst(),
                    name.segments().getLast().text(),
                    new HashSet<>()
                );
            }
        }
        // On success the concrete target is recorded; otherwise the raw resolution is recorded and
        // a METAOBJECT_REFERENCE diagnostic is added to errors.
        if (target.isPresent()) {
            references.recordReference(context, name, target.orElseThrow(), ReferenceUsage.TYPE_USE);
        } else {
            references.recordResolution(context, name, resolution, ReferenceUsage.TYPE_USE);
            errors.add(diagnostics.emitRule(context, "metadata object reference is missing or ambiguous: " + name.text(), "METAOBJECT_REFERENCE"));
        }
        // Realizes the object's symbol, so the shared state holds it when validateRange later
        // reads the reference target.
        target.ifPresent(id -> ensureSymbol.apply(index.byId(id).orElseThrow()));
        return target;
    }

    /**
     * Looks for objectName among the basket's own children (of any kind), then down its base
     * chain. Exactly one local match wins; two or more local matches yield empty without
     * consulting the base, so a local name always hides the base's. visited ends a cyclic chain.
     */
    private Optional<SymbolId> inheritedObject(SymbolId basketId, String objectName, Set<SymbolId> visited) {
        if (!visited.add(basketId)) return Optional.empty();
        // Binding the basket is what provides its baseBasket for the recursive step.
        var basket = (MetadataBasketSymbol) ensureSymbol.apply(index.byId(basketId).orElseThrow());
        var local = index.children(basketId).stream()
            .filter(child -> child.name().equals(objectName))
            .map(DeclInfo::id)
            .toList();
        if (!local.isEmpty()) {
            return local.size() == 1 ? Optional.of(local.getFirst()) : Optional.empty();
        }
        return basket.baseBasket().flatMap(baseId -> inheritedObject(baseId, objectName, visited));
    }

    /**
     * Runs after binding: first checks every parameter owned by something other than a model, then
     * checks the reference-system ranges and rotations of every declared numeric and coordinate
     * type.
     */
    void validate() {
        // Iterates over a snapshot because validateParameter replaces symbols and predefined may
        // define new ones during the loop.
        for (var symbol : List.copyOf(state.symbolsInBuildOrder())) {
            var decl = index.byId(symbol.id()).orElse(null);
            if (decl == null) {
                continue;
            }
            if (symbol instanceof ParameterSymbol parameter) {
                var owner = index.byId(decl.owner().orElseThrow()).orElseThrow();
                // Parameters declared directly in a MODEL are skipped.
                if (owner.kind() != SymbolKind.MODEL) {
                    validateParameter(decl, parameter);
                }
            }
        }
        // Also a snapshot, since predefined can define new types while the loop runs.
        for (var entry : List.copyOf(state.declaredTypesInBuildOrder())) {
            var decl = index.byId(entry.getKey()).orElse(null);
            if (decl == null) {
                continue;
            }
            var type = typeBindings.get().effectiveDescriptor(entry.getValue());
            if (type instanceof NumericType numeric) {
                validateRange(decl, numeric.range());
            }
            if (type instanceof CoordinateType coordinate) {
                coordinate.axes().forEach(range -> validateRange(decl, range));
                coordinate.rotation().ifPresent(rotation -> {
                    // Rotation axes are one-based and must differ: in a 2-D coordinate, zeroAxis 1
                    // with quarterTurnAxis 2 passes, while 0, 3, or 1 with 1 each report.
                    if (rotation.zeroAxis() < 1 || rotation.quarterTurnAxis() < 1 || rotation.zeroAxis() > coordinate.dimensions() || rotation.quarterTurnAxis() > coordinate.dimensions() || rotation.zeroAxis() == rotation.quarterTurnAxis()) {
                        diagnostics.emitRule(decl, "coordinate rotation needs two distinct existing axes", "COORDINATE_ROTATION");
                    }
                });
            }
        }
    }

    /**
     * Two rule sets apply: signature classes allow any parameter name with override checks, while
     * axis and reference-system classes may only refine the inherited Unit. Both paths end by
     * replacing the parameter symbol with one that records its inherited parameter.
     */
    private void validateParameter(DeclInfo decl, ParameterSymbol parameter) {
        var owner = decl.owner().orElseThrow();
        // All three predefined types are created on first use here if they do not exist yet.
        var axis = predefined(decl, "INTERLIS.AXIS", Set.of(SymbolKind.STRUCTURE)).orElseThrow();
        var refSystem = predefined(decl, "INTERLIS.REFSYSTEM", Set.of(SymbolKind.CLASS)).orElseThrow();
        var sign = predefined(decl, "INTERLIS.SIGN", Set.of(SymbolKind.CLASS)).orElseThrow();
        if (specializes(owner, sign)) {
            // The search starts at the owner's base, so the parameter being checked is never found
            // as its own inherited parameter.
            var inherited = parameter(state.baseOf(owner), decl.name());
            var localCount = index.children(owner).stream().filter(child -> child.kind() == SymbolKind.PARAMETER && child.name().equals(decl.name())).count();
            if (localCount > 1) {
                diagnostics.emitRule(decl, "duplicate signature parameter", "PARAMETER_NAME_UNIQUE");
            }
            // EXTENDED must be present exactly when a parameter is inherited: an inherited
            // parameter without EXTENDED and EXTENDED without an inherited parameter both report.
            if (inherited.isPresent() != decl.modifiers().contains(Modifier.EXTENDED)) {
                diagnostics.emitRule(decl, "signature parameter override needs an inherited parameter and EXTENDED", "PARAMETER_OVERRIDE");
            }
            inherited.ifPresent(inheritedId -> {
                var base = (ParameterSymbol) state.symbol(inheritedId);
                if (base.header().has(Modifier.FINAL)) diagnostics.emitRule(decl, "cannot override FINAL parameter", "PARAMETER_FINAL");
                // The new type must be assignable to the inherited one, and a mandatory parameter
                // cannot turn optional; an optional base with a mandatory override passes.
                if (!typeBindings.get().assignable(parameter.typeId(), base.typeId()) || (base.mandatory() && !parameter.mandatory())) {
                    diagnostics.emitRule(decl, "signature parameter must refine inherited type and mandatory state", "PARAMETER_TYPE");
                }
            });
            // The stored symbol is replaced by a copy carrying the inherited parameter id, or
            // empty when none exists.
            state.replaceSymbol(new ParameterSymbol(parameter.header(), parameter.typeId(), parameter.mandatory(), inherited));
            return;
        }
        // Reference-system and axis parameters may only refine the inherited `Unit`
        // parameter of the base class, which itself may be inherited.
        boolean referenceSystem = specializes(owner, axis) || specializes(owner, refSystem);
        if (!referenceSystem) {
            diagnostics.emitRule(decl, "class parameters require a reference-system, axis or signature class", "PARAMETER_OWNER");
            return;
        }
        var inherited = parameter(state.baseOf(owner), decl.name());
        // The name must be exactly `Unit` and an inherited Unit must exist; the predefined Unit
        // sits on AXIS and SCALSYSTEM, so a class extending INTERLIS.REFSYSTEM or
        // INTERLIS.COORDSYSTEM directly has none and reports.
        if (!decl.name().equals("Unit") || inherited.isEmpty()) {
            diagnostics.emitRule(decl, "reference-system and axis parameters may only refine the predefined Unit", "PARAMETER_UNIT");
            return;
        }
        if (!decl.modifiers().contains(Modifier.EXTENDED)) {
            diagnostics.emitRule(decl, "parameter override requires EXTENDED", "PARAMETER_OVERRIDE");
        }
        var parent = (ParameterSymbol) state.symbol(inherited.get());
        var actual = typeBindings.get().effectiveDescriptor(parameter.typeId());
        var expected = typeBindings.get().effectiveDescriptor(parent.typeId());
        // Both types must be numeric, and if the inherited type has a unit, the new one needs a
        // unit that extends it; when the inherited type has no unit, any numeric type passes.
        if (!(actual instanceof NumericType actualNumeric)
            || !(expected instanceof NumericType expectedNumeric)
            || (expectedNumeric.range().unit().isPresent()
                && (actualNumeric.range().unit().isEmpty()
                    || !units.unitExtends(actualNumeric.range().unit().get(), expectedNumeric.range().unit().get())))) {
            diagnostics.emitRule(decl, "Unit parameter must specialize the inherited numeric unit", "PARAMETER_UNIT_TYPE");
        }
        if (parent.header().has(Modifier.FINAL)) {
            diagnostics.emitRule(decl, "cannot override FINAL parameter", "PARAMETER_FINAL");
        }
        // The inherited id is present on this path, so the replacement always links to the parent
        // Unit.
        state.replaceSymbol(new ParameterSymbol(parameter.header(), parameter.typeId(), parameter.mandatory(), inherited));
    }

    /**
     * Walks from start through state.baseOf, scanning declared class or structure members (not
     * effective members) for the first parameter with this name. A null start, or a chain that
     * repeats, ends with empty.
     */
    Optional<SymbolId> parameter(SymbolId start, String name) {
        var seen = new HashSet<SymbolId>();
        SymbolId owner = start;
        while (owner != null && seen.add(owner)) {
            work.checkpoint();
            var symbol = state.symbol(owner);
            // Symbols that are neither classes nor structures contribute no members, but the walk
            // still moves on to their base.
            List<SymbolId> members = symbol instanceof ClassSymbol clazz ? clazz.members()
                : symbol instanceof StructureSymbol structure ? structure.members() : List.of();
            for (var memberId : members) {
                if (state.symbol(memberId) instanceof ParameterSymbol parameter
                    && parameter.name().value().equals(name)) {
                    return Optional.of(memberId);
                }
            }
            owner = state.baseOf(owner);
        }
        return Optional.empty();
    }

    /**
     * Derives the unit that the range's reference system requires, from a domain or from a
     * metadata object's class, then checks that the range states a compatible unit. Ranges without
     * a reference system are not checked.
     */
    void validateRange(DeclInfo decl, NumericRange range) {
        if (range.referenceSystem().isEmpty()) return;
        var ref = range.referenceSystem().get();
        Optional<SymbolId> requiredUnit = Optional.empty();
        if (ref.domain()) {
            // The domain may be missing from the state; a null type then falls through to the
            // REFSYSTEM_DOMAIN report.
            var domain = (DomainSymbol) state.symbol(ref.target());
            var domainType = domain == null ? null : typeBindings.get().effectiveDescriptor(domain.typeId());
            // A numeric domain without an axis number requires that domain's own unit.
            if (domainType instanceof NumericType numeric && ref.axis().isEmpty()) {
                requiredUnit = numeric.range().unit();
            } else if (domainType instanceof CoordinateType coordinate && ref.axis().isPresent() && ref.axis().getAsInt() <= coordinate.dimensions()) {
                requiredUnit = coordinate.axes().get(ref.axis().getAsInt() - 1).unit();
            } else if (domainType instanceof CoordinateType coordinate && ref.axis().isEmpty() && (coordinate.rotation().isPresent() || domain.generic())) {
                // A direction reference on a coordinate domain needs an angular unit.
                if (range.unit().isPresent() && !units.unitExtends(range.unit().get(), units.builtinUnit(decl.id(), "INTERLIS.ANGLE").orElseThrow())) {
                    // This branch sets no required unit, so the unit checks at the end are skipped
                    // for direction references.
                    diagnostics.emitRule(decl, "a coordinate direction reference requires an angular unit", "REFSYSTEM_DIRECTION_UNIT");
                }
            } else {
                // Reached for a numeric domain with an axis, an axis past the coordinate's
                // dimensions, a plain coordinate domain without an axis, or any other type.
                diagnostics.emitRule(decl, "reference-system domain must be numeric or select an existing coordinate axis", "REFSYSTEM_DOMAIN");
            }
        } else {
            // Metadata object branch; a missing object or an object without a class ends the check
            // without a report.
            var object = (MetaObjectSymbol) state.symbol(ref.target());
            if (object == null || object.objectClass().isEmpty()) return;
            var clazz = object.objectClass().get();
            // With an axis number the object's class must derive from COORDSYSTEM; without one any
            // REFSYSTEM passes, including COORDSYSTEM and SCALSYSTEM, which derive from it.
            var requiredFamily = predefined(decl, ref.axis().isPresent() ? "INTERLIS.COORDSYSTEM" : "INTERLIS.REFSYSTEM", Set.of(SymbolKind.CLASS)).orElseThrow();
            if (!specializes(clazz, requiredFamily)) {
                diagnostics.emitRule(decl, "reference-system object has the wrong scalar/coordinate family", "REFSYSTEM_OBJECT");
                return;
            }
            if (ref.axis().isPresent()) {
                // The predefined COORDSYSTEM declares Axis as a list of AXIS structures with a
                // finite upper bound of three, so axis 4 against it reports.
                var axisAttribute = paths.findMember(clazz, "Axis").map(state::symbol).orElse(null);
                if (axisAttribute instanceof AttributeSymbol attribute
                    && typeBindings.get().effectiveDescriptor(attribute.declaredType()) instanceof CollectionType collection) {
                    if (collection.cardinality().upper() instanceof CardinalityUpper.Finite upper
                        && java.math.BigInteger.valueOf(ref.axis().getAsInt()).compareTo(upper.value()) > 0) {
                        diagnostics.emitRule(decl, "reference-system axis is outside the declared axis list", "REFSYSTEM_AXIS");
                    }
                    var element = typeBindings.get().effectiveDescriptor(collection.elementType());
                    // When the list elements are structures, clazz switches to that structure, so
                    // the Unit lookup below reads the axis structure's Unit instead of the system
                    // class's.
                    if (element instanceof StructureValueType axisStructure) clazz = structures.target(axisStructure);
                }
            }
            // Without an axis this reads the class's own or inherited Unit, which the predefined
            // SCALSYSTEM provides.
            var unitParameter = parameter(clazz, "Unit").map(state::symbol).orElse(null);
            if (unitParameter instanceof ParameterSymbol parameter
                && typeBindings.get().effectiveDescriptor(parameter.typeId()) instanceof NumericType unit) {
                requiredUnit = unit.range().unit();
            }
        }
        // A range without a unit is accepted only when the required unit is the ANYUNIT built-in.
        if (requiredUnit.isPresent() && range.unit().isEmpty()
            && !requiredUnit.get().equals(units.builtinUnit(decl.id(), "INTERLIS.ANYUNIT").orElseThrow())) {
            diagnostics.emitRule(decl, "reference system with a specific Unit requires an explicit numeric unit", "REFSYSTEM_UNIT_REQUIRED");
        }
        // An explicit unit passes when it extends the required unit or is convertible to it.
        if (requiredUnit.isPresent() && range.unit().isPresent()
            && !units.unitExtends(range.unit().get(), requiredUnit.get())
            && !units.unitsConvertible(range.unit().get(), requiredUnit.get())) {
            diagnostics.emitRule(decl, "numeric unit is incompatible with its reference system", "REFSYSTEM_UNIT");
        }
    }

    /**
     * Synthesizes a predefined metaobject-family type on first request and returns its id
     * afterwards. It creates the base type first, then the members, constraints and
     * effective-member list, and returns empty for unknown names or kinds that are not allowed.
     */
    Optional<SymbolId> predefined(DeclInfo context, String qualifiedName, Set<SymbolKind> allowed) {
        // Only these seven names are synthesized; any other qualified name returns empty.
        if (!Set.of(
            "INTERLIS.METAOBJECT",
            "INTERLIS.METAOBJECT_TRANSLATION",
            "INTERLIS.REFSYSTEM",
            "INTERLIS.COORDSYSTEM",
            "INTERLIS.SCALSYSTEM",
            "INTERLIS.AXIS",
            "INTERLIS.SIGN"
        ).contains(qualifiedName)) {
            return Optional.empty();
        }
        var kind = qualifiedName.equals("INTERLIS.AXIS") ? SymbolKind.STRUCTURE : SymbolKind.CLASS;
        // For example, asking for INTERLIS.AXIS with only CLASS allowed returns empty.
        if (!allowed.contains(kind)) {
            return Optional.empty();
        }
        var language = context.language();
        // The id depends only on the language version and the short name (the name after the
        // 9-character `INTERLIS.` prefix), so repeated calls for one version meet the same id.
        // Every class except METAOBJECT_TRANSLATION is abstract.
        var header = header(
            language,
            qualifiedName.substring(9),
            kind,
            Optional.empty(),
            0,
            kind == SymbolKind.CLASS && !qualifiedName.equals("INTERLIS.METAOBJECT_TRANSLATION") ? Set.of(Modifier.ABSTRACT) : Set.of()
        );
        if (state.hasSymbol(header.id())) {
            return Optional.of(header.id());
        }
        // The recursion builds the base first: METAOBJECT under REFSYSTEM and SIGN, and REFSYSTEM
        // under COORDSYSTEM and SCALSYSTEM.
        Optional<SymbolId> base = switch (qualifiedName) {
            case "INTERLIS.REFSYSTEM", "INTERLIS.SIGN" -> predefined(context, "INTERLIS.METAOBJECT", Set.of(SymbolKind.CLASS));
            case "INTERLIS.COORDSYSTEM", "INTERLIS.SCALSYSTEM" -> predefined(context, "INTERLIS.REFSYSTEM", Set.of(SymbolKind.CLASS));
            default -> Optional.empty();
        };
        base.ifPresent(b -> inheritance.bindBase(header.id(), b));
        List<SymbolId> members = new ArrayList<>();
        List<SymbolId> constraints = new ArrayList<>();
        if (qualifiedName.equals("INTERLIS.METAOBJECT") || qualifiedName.equals("INTERLIS.METAOBJECT_TRANSLATION")) {
            // One NAME text type of length 255 is shared by all the Name attributes of this type.
            var text = typeBindings.get().nextTypeId();
            typeBindings.get().defineType(new TextType(text, header.origin(), TextKind.NAME, OptionalInt.of(255)));
            // METAOBJECT gets Name; METAOBJECT_TRANSLATION gets Name and NameInBaseLanguage.
            var names = qualifiedName.equals("INTERLIS.METAOBJECT") ? List.of("Name") : List.of("Name", "NameInBaseLanguage");
            for (int index = 0; index < names.size(); index++) {
                work.checkpoint();
                // Mandatory attributes ordered by their position.
                members.add(member(header, names.get(index), text, false, true, index));
            }
            // Predefined uniqueness constraints have no source text; they get an
            // empty range in a synthetic source.
            var range = new SourceRange(
                new SourceId("predefined:/INTERLIS-" + language),
                SourceRevision.initial(),
                0,
                0
            );
            // One uniqueness constraint per attribute, ordered after the members: with two names
            // the attributes take orders 0 and 1 and the constraints 2 and 3.
            for (int index = 0; index < names.size(); index++) {
                work.checkpoint();
                var constraintHeader = header(
                    language,
                    qualifiedName.substring(9) + "." + names.get(index) + "Unique",
                    SymbolKind.CONSTRAINT,
                    Optional.of(header.id()),
                    names.size() + index,
                    Set.of()
                );
                // The expression id is derived from the constraint id, so it is stable across
                // calls.
                var expression = new ExpressionId(constraintHeader.id().value() + ":path");
                // The path has one step to the matching member and is already RESOLVED, typed as
                // the shared text type.
                expressions.get().defineExpression(new PathExpression(
                    expression,
                    text,
                    ExpressionTypeState.RESOLVED,
                    range,
                    List.of(),
                    new ObjectPath(List.of(new PathStep.AttributeStep(names.get(index), members.get(index), range)))
                ));
                state.defineSymbol(new ConstraintSymbol(
                    constraintHeader,
                    new UniquenessConstraint(Optional.empty(), false, Optional.empty(), List.of(expression), List.of()),
                    Optional.empty()
                ));
                constraints.add(constraintHeader.id());
            }
        }
        // AXIS and SCALSYSTEM get an optional Unit parameter whose type is an unbounded numeric
        // range with no direction, tied to ANYUNIT when that built-in is found.
        if (qualifiedName.equals("INTERLIS.AXIS") || qualifiedName.equals("INTERLIS.SCALSYSTEM")) {
            var type = typeBindings.get().nextTypeId();
            typeBindings.get().defineType(new NumericType(
                type,
                header.origin(),
                new NumericRange(
                    Optional.empty(),
                    Optional.empty(),
                    false,
                    guru.interlis.model.NumericDirection.NONE,
                    units.builtinUnit(context.id(), "INTERLIS.ANYUNIT"),
                    Optional.empty()
                )
            ));
            members.add(member(header, "Unit", type, true, false, 0));
        }
        if (qualifiedName.equals("INTERLIS.COORDSYSTEM")) {
            // COORDSYSTEM gets an optional Axis attribute holding a list of one to three AXIS
            // structure values; AXIS is created first if needed.
            var axis = predefined(context, "INTERLIS.AXIS", Set.of(SymbolKind.STRUCTURE)).orElseThrow();
            var element = typeBindings.get().nextTypeId();
            typeBindings.get().defineType(new StructureValueType(element, header.origin(), Optional.of(axis), List.of()));
            var collection = typeBindings.get().nextTypeId();
            typeBindings.get().defineType(new CollectionType(
                collection,
                header.origin(),
                CollectionKind.LIST,
                Cardinality.of(1L, 3L),
                element
            ));
            members.add(member(header, "Axis", collection, false, false, 0));
        }
        // SIGN gets a mandatory Sign parameter of an unrestricted metaobject type.
        if (qualifiedName.equals("INTERLIS.SIGN")) {
            var sign = typeBindings.get().nextTypeId();
            typeBindings.get().defineType(new MetaObjectType(sign, header.origin(), Optional.empty()));
            members.add(member(header, "Sign", sign, true, false, 0));
        }
        state.defineSymbol(kind == SymbolKind.CLASS
            ? new ClassSymbol(header, base, members, constraints)
            : new StructureSymbol(header, base, members, constraints));
        // Effective members: the base's members as inherited, then the local attributes.
        List<EffectiveMember> effective = new ArrayList<>();
        // The base's effective members are copied with this type as owner, a path of base then
        // this type, and positions counted from zero. The base's list exists already because the
        // recursion above completed it.
        base.ifPresent(baseId -> state.effectiveMembers(baseId).forEach(member -> effective.add(new EffectiveMember(
            member.declaredSymbol(),
            header.id(),
            List.of(baseId, header.id()),
            effective.size(),
            EffectiveMemberOrigin.INHERITED,
            false
        ))));
        // Only attributes become effective members; for example SCALSYSTEM ends with the inherited
        // Name alone, since its Unit is a parameter.
        for (var memberId : members) {
            if (state.symbol(memberId).kind() == SymbolKind.ATTRIBUTE) {
                effective.add(new EffectiveMember(
                    memberId,
                    header.id(),
                    List.of(header.id()),
                    effective.size(),
                    EffectiveMemberOrigin.LOCAL,
                    false
                ));
            }
        }
        inheritance.setEffectiveMembers(header.id(), List.copyOf(effective));
        return Optional.of(header.id());
    }

    /**
     * Defines one predefined attribute or parameter owned by owner and binds its declared type.
     * The id is qualified, for example the one ending in `SIGN.Sign`, while the visible name is
     * just `Sign`.
     */
    private SymbolId member(SymbolHeader owner, String name, TypeId type, boolean parameter, boolean mandatory, int order) {
        // substring(9) strips the `INTERLIS.` prefix from the owner's synthetic name before the
        // member name is appended.
        var base = header(owner.languageVersion(), owner.name().value().substring(9) + "." + name, parameter ? SymbolKind.PARAMETER : SymbolKind.ATTRIBUTE, Optional.of(owner.id()), order, Set.of());
        // The member keeps the qualified id but is declared under its short name.
        var header = new SymbolHeader(
            base.id(), base.kind(), guru.interlis.model.DeclaredName.declared(name), base.owner(),
            order, base.origin(), Optional.empty(), base.languageVersion(), guru.interlis.model.Documentation.empty(),
            guru.interlis.model.MetaAttributeSet.empty(), Set.of(), List.of()
        );
        state.defineSymbol(parameter
            ? new ParameterSymbol(header, type, mandatory, Optional.empty())
            : new AttributeSymbol(header, type, mandatory, false, false, false, Optional.empty(), List.of()));
        // Binding the declared type lets later lookups such as effectiveDescriptor on
        // attribute.declaredType() find the member's type.
        typeBindings.get().bindDeclaredType(header.id(), type);
        return header.id();
    }

    /**
     * Builds a header for a predefined symbol: a top-level type (no owner) gets the synthetic name
     * `INTERLIS.` plus its name, an owned member a declared name, and both get a predefined origin
     * for the language version.
     */
    private SymbolHeader header(LanguageVersion version, String name, SymbolKind kind, Optional<SymbolId> owner, int order, Set<Modifier> modifiers) {
        return new SymbolHeader(
            new SymbolId("predefined:" + version + ":" + name),
            kind,
            owner.isEmpty() ? guru.interlis.model.DeclaredName.synthetic("INTERLIS." + name) : guru.interlis.model.DeclaredName.declared(name),
            owner, order, new Origin.PredefinedOrigin(version, "INTERLIS." + name),
            Optional.empty(), version, guru.interlis.model.Documentation.empty(), guru.interlis.model.MetaAttributeSet.empty(), modifiers, List.of()
        );
    }
}
