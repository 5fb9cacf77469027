/*
 * Turns unit declarations into UnitSymbol values by resolving their base, conversion target and
 * component names through NameBindings. Predefined INTERLIS units are created lazily the first
 * time a qualified name is requested, and each one recursively creates its parent chain. Once
 * symbols exist, validateUnits walks them in build order and reports zero conversion factors,
 * duplicate names, dependency cycles, and abstraction or extension mismatches. The numeric helpers
 * check bounds and units of ranges. Extension and convertibility queries all go through
 * extensionUnit, which builds a missing declared symbol on demand through the injected
 * ensureSymbol callback, and every loop calls work.checkpoint between steps.
 */
package guru.interlis.compiler.internal;

import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.model.CollectionType;
import guru.interlis.model.CoordinateType;
import guru.interlis.model.DecimalLiteral;
import guru.interlis.model.DeclaredName;
import guru.interlis.model.Documentation;
import guru.interlis.model.DomainReferenceType;
import guru.interlis.model.DomainSymbol;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.MetaAttributeSet;
import guru.interlis.model.Modifier;
import guru.interlis.model.NumericRange;
import guru.interlis.model.NumericType;
import guru.interlis.model.Origin;
import guru.interlis.model.ReferenceUsage;
import guru.interlis.model.RelationDecision;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolHeader;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeId;
import guru.interlis.model.TypeRelation;
import guru.interlis.model.UnitSymbol;
import guru.interlis.model.internal.TypeCompatibility;
import guru.interlis.source.SourceRange;
import guru.interlis.syntax.AttributeDeclarationSyntax;
import guru.interlis.syntax.GenericTypeSyntax;
import guru.interlis.syntax.NameSyntax;
import guru.interlis.syntax.NumericTypeSyntax;
import guru.interlis.syntax.UnitDeclarationSyntax;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/// Owns unit declaration binding and every unit-specific extension and numeric-range rule.
///
/// Binds declared units, defines the predefined INTERLIS units on demand, and validates
/// conversions, cycles, abstraction, extension, and numeric ranges that refer to units.
final class UnitBindings {
    /**
     * Symbols and types are only read through this view; new predefined units are registered
     * through definePredefinedUnit, and on-demand symbols through ensureSymbol.
     */
    private final SemanticGraphRead state;
    private final SemanticWork work;
    private final IndexedDeclarations index;
    private final SemanticDiagnostics diagnostics;
    private final NameBindings names;
    /**
     * The callbacks come from the owner so this class can find temporal units, register or build
     * symbols, and resolve type descriptors without holding that machinery itself.
     */
    private final Supplier<PredefinedTemporal> temporal;
    private final Consumer<UnitSymbol> definePredefinedUnit;
    private final Function<DeclInfo, SymbolHeader> symbolHeader;
    private final Function<DeclInfo, Symbol> ensureSymbol;
    private final Function<TypeId, TypeDescriptor> effectiveDescriptor;

    UnitBindings(SemanticGraphRead state, SemanticWork work, IndexedDeclarations index,
            SemanticDiagnostics diagnostics, NameBindings names,
            Supplier<PredefinedTemporal> temporal,
            Consumer<UnitSymbol> definePredefinedUnit,
            Function<DeclInfo, SymbolHeader> symbolHeader,
            Function<DeclInfo, Symbol> ensureSymbol,
            Function<TypeId, TypeDescriptor> effectiveDescriptor) {
        this.state = state; this.work = work; this.index = index; this.diagnostics = diagnostics;
        this.names = names; this.temporal = temporal;
        this.definePredefinedUnit = definePredefinedUnit; this.symbolHeader = symbolHeader;
        this.ensureSymbol = ensureSymbol; this.effectiveDescriptor = effectiveDescriptor;
    }

    /**
     * Names that fail to bind yield empty, so an unresolvable base or target becomes absent and an
     * unresolvable component empties the whole component list, as an invalid constant does for
     * conversion factors. A blank definition string is stored as an empty Optional.
     */
    UnitSymbol buildUnit(DeclInfo decl) {
        UnitDeclarationSyntax syntax = (UnitDeclarationSyntax) decl.syntax();
        Optional<SymbolId> base = syntax.base().flatMap(name -> bindUnit(decl, name));
        Optional<SymbolId> derived = syntax.derivedFrom().flatMap(name -> bindUnit(decl, name));
        List<UnitSymbol.Component> components = new ArrayList<>();
        for (UnitDeclarationSyntax.Component component : syntax.components()) {
            work.checkpoint();
            bindUnit(decl, component.unit()).ifPresent(id -> components.add(
                    new UnitSymbol.Component(component.operator(), id)));
        }
        if (components.size() < syntax.components().size()) components.clear();
        return new UnitSymbol(symbolHeader.apply(decl), syntax.designation(),
                syntax.abstractUnit(), base, derived, components,
                syntax.conversionFactors(), syntax.conversionFunction(),
                syntax.definition().isBlank() ? Optional.empty()
                        : Optional.of(syntax.definition()));
    }

    /**
     * The fresh error list is never returned, so callers of this overload learn only whether
     * binding succeeded.
     */
    Optional<SymbolId> bindUnit(DeclInfo decl, NameSyntax name) {
        return bindUnit(decl, name, new ArrayList<>());
    }

    /**
     * Binding is restricted to UNIT symbols used as a type, so every id returned here names a
     * unit.
     */
    Optional<SymbolId> bindUnit(DeclInfo decl, NameSyntax name,
            List<DiagnosticId> errors) {
        return names.bindTarget(decl, name, Set.of(SymbolKind.UNIT),
                ReferenceUsage.TYPE_USE, errors, false);
    }

    /**
     * Names without the "INTERLIS." prefix are never predefined. Temporal units are tried before
     * the fixed table. The context id must be indexed, otherwise orElseThrow fails. For example,
     * "INTERLIS.m" maps to parent LENGTH, which recursively defines "INTERLIS.LENGTH" with parent
     * ANYUNIT, which defines "INTERLIS.ANYUNIT" with an empty parent, and so on down the chain.
     */
    Optional<SymbolId> builtinUnit(SymbolId context, String name) {
        if (!name.startsWith("INTERLIS.")) return Optional.empty();
        Optional<SymbolId> timeUnit = temporal.get().find(
                index.byId(context).orElseThrow(),
                name, Set.of(SymbolKind.UNIT));
        if (timeUnit.isPresent()) return timeUnit;
        String shortName = name.substring("INTERLIS.".length());
        // A null parent means the name is not in the table. The empty string marks ANYUNIT as the
        // root that has no base.
        String parent = switch (shortName) {
            case "m" -> "LENGTH";
            case "kg" -> "MASS";
            case "s" -> "TIME";
            case "A" -> "ELECTRIC_CURRENT";
            case "K" -> "TEMPERATURE";
            case "mol" -> "AMOUNT_OF_MATTER";
            case "rad" -> "ANGLE";
            case "sr" -> "SOLID_ANGLE";
            case "cd" -> "LUMINOUS_INTENSITY";
            case "LENGTH", "MASS", "TIME", "ELECTRIC_CURRENT", "TEMPERATURE",
                    "AMOUNT_OF_MATTER", "ANGLE", "SOLID_ANGLE", "LUMINOUS_INTENSITY",
                    "DIMENSIONLESS", "MONEY" -> "ANYUNIT";
            case "ANYUNIT" -> "";
            default -> null;
        };
        if (parent == null) return Optional.empty();
        LanguageVersion language = index.byId(context).orElseThrow().language();
        // The id includes the language version, so each version gets its own set of predefined
        // units.
        SymbolId id = new SymbolId("predefined:" + language + ":unit:" + name);
        // Reusing an existing id makes repeated lookups return the same symbol and stops the
        // recursion from registering a parent twice.
        if (state.hasSymbol(id)) return Optional.of(id);
        // The recursion registers the parent before this unit, so the base id already exists when
        // the child is defined.
        Optional<SymbolId> base = parent.isEmpty() ? Optional.empty()
                : builtinUnit(context, "INTERLIS." + parent);
        // ANYUNIT and its direct children, the dimension units including DIMENSIONLESS and MONEY,
        // are abstract. Leaf units such as m or kg are concrete.
        boolean abstractUnit = parent.isEmpty() || parent.equals("ANYUNIT");
        String designation = switch (shortName) {
            case "m" -> "METER";
            // Only kg has a language-dependent designation. Dimension units fall through to the
            // default and use their short name.
            case "kg" -> language == LanguageVersion.ILI23 ? "KILOGRAMM" : "KILOGRAM";
            case "s" -> "SECOND";
            case "A" -> "AMPERE";
            case "K" -> "DEGREE_KELVIN";
            case "mol" -> "MOLE";
            case "rad" -> "RADIAN";
            case "sr" -> "STERADIAN";
            case "cd" -> "CANDELA";
            default -> shortName;
        };
        Origin origin = new Origin.PredefinedOrigin(language, name);
        // The synthetic name is the full qualified name, such as "INTERLIS.ANYUNIT", which is what
        // unitExtends compares against. These units have no owner, components or conversion.
        definePredefinedUnit.accept(new UnitSymbol(new SymbolHeader(id, SymbolKind.UNIT,
                DeclaredName.synthetic(name), Optional.empty(), 0,
                origin, Optional.empty(), language, Documentation.empty(),
                MetaAttributeSet.empty(), abstractUnit
                        ? Set.of(Modifier.ABSTRACT) : Set.of(), List.of()),
                designation, abstractUnit, base, Optional.empty(), List.of(),
                List.of(), Optional.empty(), Optional.empty()));
        return Optional.of(id);
    }

    void validateUnits() {
        // Only units with an indexed declaration are checked, so predefined units are skipped by
        // the continue below.
        for (Symbol symbol : state.symbolsInBuildOrder()) if (symbol instanceof UnitSymbol unit) {
            DeclInfo decl = index.byId(unit.id()).orElse(null);
            if (decl == null) continue;
            work.checkpoint();
            UnitDeclarationSyntax syntax = (UnitDeclarationSyntax) decl.syntax();
            for (UnitSymbol.ConversionFactor factor : unit.conversionFactors()) {
                work.checkpoint();
                // Zero is tested on the exact value, so "0.000" is caught as well. Factors without
                // a decimal value are not checked.
                if (factor.decimal()
                        .filter(value -> value.exactValue().signum() == 0)
                        .isPresent()) {
                    boolean divide = factor.operator() == UnitSymbol.Operator.DIVIDE;
                    diagnostics.emitRule(decl, divide
                            ? "unit conversion divides by zero"
                            : "unit conversion multiplies by zero",
                            divide ? "UNIT_CONVERSION_ZERO_DIVISOR"
                                   : "UNIT_CONVERSION_ZERO_FACTOR", factor.range());
                }
            }
            // Siblings under the same owner are compared by name. Each duplicate reports on its
            // own pass, so two clashing units produce two diagnostics. Every declared unit must
            // have an owner.
            if (index.children(decl.owner().orElseThrow()).stream().anyMatch(other -> !other.id().equals(decl.id()) && other.name().equals(decl.name()))) diagnostics.emitRule(decl, "unit short name is not unique in its scope", "UNIT_NAME_UNIQUE");
            // A breadth-first walk over base, target and components. Reaching the unit itself
            // reports a cycle once and stops. The seen set keeps the walk finite when a cycle does
            // not pass through this unit. For example, A derived from B and B derived from A:
            // pending is [B], then B's dependency A is added, and A matches the start, so
            // UNIT_CYCLE is emitted.
            ArrayDeque<SymbolId> pending = new ArrayDeque<>(unitDependencies(unit));
            Set<SymbolId> seen = new HashSet<>();
            while (!pending.isEmpty()) {
                work.checkpoint();
                SymbolId next = pending.removeFirst();
                if (next.equals(unit.id())) { diagnostics.emitRule(decl, "cyclic unit dependency", "UNIT_CYCLE"); break; }
                if (seen.add(next) && state.symbol(next) instanceof UnitSymbol dependency) pending.addAll(unitDependencies(dependency));
            }
            for (UnitSymbol.Component component : unit.components()) {
                UnitSymbol target = (UnitSymbol) state.symbol(component.unit());
                // Abstraction must match in both directions: a concrete composite with an abstract
                // component fails, and so does the reverse.
                if (target.abstractUnit() != unit.abstractUnit()) diagnostics.emitRule(decl, "composed unit and all components must agree on abstraction", "UNIT_COMPONENT_ABSTRACT");
            }
            if (unit.derivedFrom().isPresent()) {
                UnitSymbol target = (UnitSymbol) state.symbol(unit.derivedFrom().orElseThrow());
                // Both the derived unit and its conversion target must be concrete.
                if (unit.abstractUnit() || target.abstractUnit()) diagnostics.emitRule(decl, "derived units require a concrete conversion target and are concrete", "UNIT_DERIVED_ABSTRACT");
            }
            // A base id that does not resolve to a unit becomes null, and the extension checks are
            // skipped.
            UnitSymbol base = unit.base().map(state::symbol).filter(UnitSymbol.class::isInstance).map(UnitSymbol.class::cast).orElse(null);
            if (base != null) {
                if (!base.abstractUnit()) diagnostics.emitRule(decl, "only abstract units can be extended", "UNIT_BASE_ABSTRACT");
                // The presence of components is read from the syntax, while the comparison uses
                // the bound components. A base without components always fails. For example, a
                // base LENGTH/TIME extended by m/s matches in size and operators, and m extends
                // LENGTH, so it is compatible.
                if (!syntax.components().isEmpty()) {
                    boolean compatible = !base.components().isEmpty()
                            && base.components().size() == unit.components().size();
                    if (compatible) for (int i = 0; i < unit.components().size(); i++) {
                        UnitSymbol.Component actual = unit.components().get(i);
                        UnitSymbol.Component expected = base.components().get(i);
                        if (actual.operator() != expected.operator() || !unitExtends(actual.unit(), expected.unit())) compatible = false;
                    }
                    if (!compatible) diagnostics.emitRule(decl, "composition must specialize the base component by component", "UNIT_COMPOSITION_EXTENSION");
                } else if (unit.derivedFrom().isPresent() && !unitExtends(unit.derivedFrom().orElseThrow(), base.id())) diagnostics.emitRule(decl, "conversion target must specialize the declared abstract base", "UNIT_DERIVED_EXTENSION");
            }
        }
    }

    /**
     * The result holds base, target, then components in order. Duplicates are kept, and the cycle
     * walk tolerates them.
     */
    private List<SymbolId> unitDependencies(UnitSymbol unit) {
        List<SymbolId> result = new ArrayList<>();
        unit.base().ifPresent(result::add); unit.derivedFrom().ifPresent(result::add);
        unit.components().forEach(c -> result.add(c.unit())); return result;
    }

    /**
     * The walk follows only base and derivedFrom links, not components. An expected ANYUNIT
     * accepts any actual id without walking. An expected id that does not resolve to a unit always
     * fails.
     */
    boolean unitExtends(SymbolId actual, SymbolId expected) {
        UnitSymbol target = extensionUnit(expected);
        if (target == null) return false;
        if (target.name().value().equals("INTERLIS.ANYUNIT")) return true;
        ArrayDeque<SymbolId> pending = new ArrayDeque<>();
        pending.add(actual);
        Set<SymbolId> seen = new HashSet<>();
        while (!pending.isEmpty()) {
            work.checkpoint();
            SymbolId next = pending.removeFirst();
            if (next.equals(expected)) return true;
            if (!seen.add(next)) continue;
            UnitSymbol unit = extensionUnit(next);
            if (unit == null) continue;
            // Two units with SyntheticOrigin and equal names count as the same unit even when
            // their ids differ.
            if (unit.header().origin() instanceof Origin.SyntheticOrigin
                    && target.header().origin() instanceof Origin.SyntheticOrigin
                    && unit.name().equals(target.name()))
                return true;
            unit.base().ifPresent(pending::add); unit.derivedFrom().ifPresent(pending::add);
        }
        return false;
    }

    /**
     * Only an ALLOWED decision counts. A missing relation or any other decision gives false.
     */
    boolean unitsConvertible(SymbolId actual, SymbolId expected) {
        return TypeCompatibility.unitRelation(actual, expected, this::extensionUnit)
                .filter(relation -> relation.decision() == RelationDecision.ALLOWED)
                .isPresent();
    }

    /**
     * Indexed declarations that are not yet built are built here through ensureSymbol, so checks
     * can run before build order reaches a unit. Unknown ids and non-unit symbols yield null.
     */
    UnitSymbol extensionUnit(SymbolId id) {
        work.checkpoint();
        Symbol symbol = state.symbol(id);
        if (symbol == null) {
            symbol = index.byId(id).map(ensureSymbol::apply).orElse(null);
        }
        return symbol instanceof UnitSymbol unit ? unit : null;
    }

    /**
     * Delegates to TypeCompatibility, using extensionUnit to resolve the units named in either
     * type.
     */
    TypeRelation numericExtension(NumericType actual, NumericType base,
            LanguageVersion language) {
        return TypeCompatibility.numericExtension(actual, base, language, this::extensionUnit);
    }

    /**
     * Checks run only when both bounds are written. Minimum must not exceed maximum, and both
     * bounds need the same number of fractional digits, so 0.0 .. 10.00 (one digit versus two)
     * yields NUMERIC_PRECISION. The emitted ids are returned as an unmodifiable copy.
     */
    List<DiagnosticId> numericErrors(NumericTypeSyntax syntax, DeclInfo declaration) {
        List<DiagnosticId> errors = new ArrayList<>();
        if (syntax.minimum().isPresent() && syntax.maximum().isPresent()) {
            DecimalLiteral minimum = syntax.minimum().orElseThrow();
            DecimalLiteral maximum = syntax.maximum().orElseThrow();
            if (minimum.exactValue().compareTo(maximum.exactValue()) > 0)
                errors.add(diagnostics.emitRule(declaration, "numeric minimum exceeds maximum",
                        "NUMERIC_BOUNDS", syntax.range()));
            if (minimum.precision().fractionalDigits()
                    != maximum.precision().fractionalDigits()) {
                errors.add(diagnostics.emitRule(declaration, "numeric bounds must have the same precision",
                        "NUMERIC_PRECISION", syntax.range()));
            }
        }
        return List.copyOf(errors);
    }

    /**
     * Only closed ranges with a unit are checked. An unresolvable unit is skipped. Any diagnostic
     * id is appended to the caller's list rather than returned.
     */
    void validateNumericUnit(NumericRange range, DeclInfo declaration,
            SourceRange sourceRange, List<DiagnosticId> errors) {
        if (range.minimum().isPresent() && range.maximum().isPresent()
                && range.unit().isPresent()) {
            UnitSymbol unit = extensionUnit(range.unit().orElseThrow());
            if (unit != null && unit.abstractUnit()) errors.add(diagnostics.emitRule(
                    declaration, "concrete numeric range requires a concrete unit",
                    "NUMERIC_ABSTRACT_UNIT", sourceRange));
        }
    }

    /**
     * Only domains and attributes are checked. Collection types are unwrapped repeatedly down to
     * the innermost element type.
     */
    void validateNumericUses() {
        for (Map.Entry<SymbolId, TypeId> entry : state.declaredTypesInBuildOrder()) {
            work.checkpoint();
            DeclInfo declaration = index.byId(entry.getKey()).orElse(null);
            if (declaration == null || (declaration.kind() != SymbolKind.DOMAIN && declaration.kind() != SymbolKind.ATTRIBUTE)) continue;
            TypeDescriptor type = effectiveDescriptor.apply(entry.getValue());
            while (type instanceof CollectionType collection) {
                type = effectiveDescriptor.apply(collection.elementType());
            }
            // A numeric type missing either bound counts as incomplete, and so does a coordinate
            // type where any axis misses either bound.
            boolean incomplete = (type instanceof NumericType number
                    && (number.range().minimum().isEmpty()
                    || number.range().maximum().isEmpty()))
                    || (type instanceof CoordinateType coordinate
                    && coordinate.axes().stream()
                    .anyMatch(axis -> axis.minimum().isEmpty() || axis.maximum().isEmpty()));
            // ABSTRACT declarations and attributes typed with the generic INFERRED type are
            // exempt.
            if (incomplete && !declaration.modifiers().contains(Modifier.ABSTRACT)
                    && !(declaration.syntax() instanceof AttributeDeclarationSyntax attribute
                            && attribute.type() instanceof GenericTypeSyntax inferred
                            && inferred.name().equals("INFERRED"))) {
                // In ILI24 a coordinate type is also exempt when it is marked GENERIC or reaches a
                // generic domain through a chain of domain references.
                boolean generic = declaration.language() == LanguageVersion.ILI24
                        && type instanceof CoordinateType
                        && (declaration.modifiers().contains(Modifier.GENERIC)
                        || genericCoordinateType(entry.getValue(), new HashSet<>()));
                if (!generic) {
                    diagnostics.emitRule(declaration, "incomplete numeric or coordinate declaration requires ABSTRACT",
                            "NUMERIC_ABSTRACT");
                }
            }
        }
    }

    /**
     * Follows domain references until a generic domain is found. The seen set returns false on a
     * revisit, so cyclic references terminate.
     */
    private boolean genericCoordinateType(TypeId id, Set<TypeId> seen) {
        if (!seen.add(id)) return false;
        if (state.type(id) instanceof DomainReferenceType reference
                && state.symbol(reference.targetDomain()) instanceof DomainSymbol domain) {
            return domain.generic() || genericCoordinateType(domain.typeId(), seen);
        }
        return false;
    }

}
