/*
 * Decides three relations between INTERLIS type descriptors: whether one type may extend another,
 * whether a value of one type may be assigned to another, and whether two expression types may be
 * compared. Every public decision returns a TypeRelation holding ALLOWED or DISALLOWED plus a
 * short reason string, built by the allowed and disallowed helpers at the end. Callers pass
 * lookups as functions: resolve maps a TypeId to its descriptor, baseOf moves one step up a
 * symbol's inheritance, domainType or declaredType map a symbol to its declared type, and units
 * maps a unit symbol. Extension applies family-specific rules first and falls back to NORMAL
 * assignment, and both recurse into collection elements. The class keeps no state; every loop
 * guards against cycles with its own local seen set.
 */
package guru.interlis.model.internal;

import guru.interlis.model.AlignmentType;
import guru.interlis.model.AssignmentContext;
import guru.interlis.model.AttributePathType;
import guru.interlis.model.BooleanType;
import guru.interlis.model.CardinalityUpper;
import guru.interlis.model.ClassValueType;
import guru.interlis.model.CollectionKind;
import guru.interlis.model.CollectionType;
import guru.interlis.model.ComparisonOperator;
import guru.interlis.model.CoordinateType;
import guru.interlis.model.DecimalLiteral;
import guru.interlis.model.DecimalPrecision;
import guru.interlis.model.EnumArgumentType;
import guru.interlis.model.EnumerationType;
import guru.interlis.model.ErrorType;
import guru.interlis.model.FormattedType;
import guru.interlis.model.GenericType;
import guru.interlis.model.GeometryKind;
import guru.interlis.model.GeometryType;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.MetaObjectType;
import guru.interlis.model.NumericDirection;
import guru.interlis.model.NumericRange;
import guru.interlis.model.NumericType;
import guru.interlis.model.ObjectArgumentType;
import guru.interlis.model.OidKind;
import guru.interlis.model.OidType;
import guru.interlis.model.Origin;
import guru.interlis.model.PendingType;
import guru.interlis.model.PrecisionOrigin;
import guru.interlis.model.ReferenceType;
import guru.interlis.model.RelationDecision;
import guru.interlis.model.StructureValueType;
import guru.interlis.model.SymbolId;
import guru.interlis.model.TextKind;
import guru.interlis.model.TextType;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeId;
import guru.interlis.model.TypeRelation;
import guru.interlis.model.UnitRelation;
import guru.interlis.model.UnitSymbol;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * INTERLIS type compatibility relations.
 */
public final class TypeCompatibility {

    /**
     * Private constructor; everything here is static, so the class is never instantiated.
     */
    private TypeCompatibility() {
    }

    /**
     * Decides whether {@code derived} legally extends {@code base} in the
     * requested language version.
     */
    public static TypeRelation extend(TypeDescriptor derived,
                                      TypeDescriptor base,
                                      LanguageVersion language,
                                      Function<TypeId, TypeDescriptor> resolve,
                                      Function<SymbolId, SymbolId> baseOf,
                                      Function<SymbolId, TypeDescriptor> domainType,
                                      Function<SymbolId, UnitSymbol> units) {
        // The language is checked up front because numeric extension picks its range rule by
        // version; the lookup functions are not null-checked here.
        Objects.requireNonNull(language, "language");
        // Missing, error and pending descriptors cannot be judged, so they are refused before the
        // id comparison below would dereference them.
        if (derived == null || base == null || derived instanceof ErrorType || base instanceof ErrorType
                || derived instanceof PendingType || base instanceof PendingType) {
            return disallowed("unresolved-type");
        }
        // This runs before the identity test, so an undefined type is refused even when derived
        // and base share the same id.
        if (isUndefined(derived) || isUndefined(base)) {
            return disallowed("undefined-is-a-value-not-a-type-extension");
        }
        // Identical ids extend trivially, and no family rule is consulted.
        if (derived.id().equals(base.id())) {
            return allowed("same-type");
        }
        // Only the tree-values flag is checked here; when both enumerations agree, the pair falls
        // through to assign, which requires the derived enumeration's base chain to reach the base
        // enumeration.
        if (derived instanceof EnumerationType de && base instanceof EnumerationType be
                && de.treeValues() != be.treeValues()) {
            return disallowed("enumeration-value-kind-changed");
        }
        // Numeric pairs are decided entirely by numericExtension, which applies the
        // version-specific range rule and never reaches assign.
        if (derived instanceof NumericType dn && base instanceof NumericType bn) {
            return numericExtension(dn, bn, language, units);
        }
        // Both the layout prefix (related structures and matching leading parts) and the value
        // interval must pass, and a failure of either gives the same reason.
        if (derived instanceof FormattedType df && base instanceof FormattedType bf) {
            boolean prefix = formattedPrefix(df, bf, baseOf, domainType);
            return prefix && formattedContained(df, bf, domainType)
                    ? allowed("formatted-extension")
                    : disallowed("formatted-layout-or-range-widens");
        }
        // Geometry pairs are decided by geometryExtension, which allows only narrowing and does
        // not fall back to assign.
        if (derived instanceof GeometryType dg && base instanceof GeometryType bg) {
            return geometryExtension(dg, bg, baseOf, domainType);
        }
        // The derived coordinate may have more dimensions than the base but must keep the
        // multi-coordinate flag; assignment, by contrast, requires equal dimensions.
        if (derived instanceof CoordinateType dc && base instanceof CoordinateType bc) {
            if (dc.dimensions() < bc.dimensions() || dc.multiCoordinate() != bc.multiCoordinate()) {
                return disallowed("coordinate-dimensions");
            }
            // A rotation or reference system fixed by the base must be repeated exactly; if the
            // base leaves one open, the derived type may set any.
            if ((bc.rotation().isPresent() && !dc.rotation().equals(bc.rotation()))
                    || (bc.referenceSystem().isPresent() && !dc.referenceSystem().equals(bc.referenceSystem()))) {
                return disallowed("coordinate-reference-changed");
            }
            // Only the base's axes are checked, each through numericExtension after wrapping the
            // axis range in a temporary NumericType; for a 2-axis base and 3-axis derived type the
            // loop runs for i = 0 and 1, and the third derived axis goes unchecked.
            for (int i = 0; i < bc.dimensions(); i++) {
                TypeRelation axis = numericExtension(
                        new NumericType(dc.id(), dc.origin(), dc.axes().get(i)),
                        new NumericType(bc.id(), bc.origin(), bc.axes().get(i)), language, units);
                if (axis.decision() != RelationDecision.ALLOWED) {
                    // The axis reason is kept as a suffix, so a widened first axis reports
                    // "coordinate-axis-numeric-range-widens".
                    return disallowed("coordinate-axis-" + axis.reason());
                }
            }
            return allowed("coordinate-extension");
        }
        if (derived instanceof CollectionType dc && base instanceof CollectionType bc) {
            // Kinds may differ only when the base is a BAG; for example, a LIST may extend a BAG,
            // but a BAG may not extend a LIST.
            if (dc.collectionKind() != bc.collectionKind() && bc.collectionKind() != CollectionKind.BAG) {
                return disallowed("collection-kind-differs");
            }
            // Cardinality may only narrow. Against a base of {1..*}, a derived {0..5} fails on the
            // lower bound (0 < 1), while {2..5} passes because upperCompare returns 0 against an
            // unbounded base.
            if (dc.cardinality().lower().compareTo(bc.cardinality().lower()) < 0
                    || upperCompare(dc, bc) > 0) {
                return disallowed("collection-cardinality-widens");
            }
            // Element types are resolved and checked recursively with extend; a resolve returning
            // null ends as "collection-element-unresolved-type".
            TypeRelation element = extend(resolve.apply(dc.elementType()), resolve.apply(bc.elementType()),
                    language, resolve, baseOf, domainType, units);
            return element.decision() == RelationDecision.ALLOWED
                    ? allowed("collection-extension")
                    : disallowed("collection-element-" + element.reason());
        }
        // Only adding EXTERNAL is refused here; every other pair of references falls through to
        // assign, which checks that the target roots are contained.
        if (derived instanceof ReferenceType dr && base instanceof ReferenceType br
                && dr.external() && !br.external()) {
            return disallowed("reference-external-added");
        }
        // Extension keeps the text kind fixed, which is stricter than assign, where a TEXT target
        // also accepts a NAME or URI source.
        if (derived instanceof TextType dt && base instanceof TextType bt && dt.textKind() != bt.textKind()) {
            return disallowed("text-extension-kind-changed");
        }
        // A NAME or URI text type may only be repeated with an identical length; any change to the
        // maximum length is refused.
        if (derived instanceof TextType dt && base instanceof TextType bt
                && (bt.textKind() == TextKind.NAME || bt.textKind() == TextKind.URI)) {
            return dt.textKind() == bt.textKind() && dt.maxLength().equals(bt.maxLength())
                    ? allowed("unchanged-final-text-type")
                    : disallowed("final-text-type");
        }
        // All remaining pairs, including mixed families, pass as an extension exactly when a
        // derived value could be assigned to the base in the NORMAL context.
        return assign(derived, base, resolve, baseOf, domainType, units, AssignmentContext.NORMAL);
    }

    /** Geometry extension may only narrow the base geometry definition. */
    public static TypeRelation geometryExtension(GeometryType derived,
                                                 GeometryType base,
                                                 Function<SymbolId, SymbolId> baseOf,
                                                 Function<SymbolId, TypeDescriptor> domainType) {
        // The family may stay the same or narrow from SURFACE to AREA or from MULTISURFACE to
        // MULTIAREA; the reverse direction is refused.
        boolean family = derived.geometryKind() == base.geometryKind()
                || (base.geometryKind() == GeometryKind.SURFACE && derived.geometryKind() == GeometryKind.AREA)
                || (base.geometryKind() == GeometryKind.MULTISURFACE
                && derived.geometryKind() == GeometryKind.MULTIAREA);
        if (!family) {
            return disallowed("geometry-family-changed");
        }
        // A direction may be added but not removed.
        if (base.directed() && !derived.directed()) {
            return disallowed("geometry-direction-removed");
        }
        // An empty line-form list is treated as unrestricted: an empty base accepts any list, but
        // a restricted base needs a non-empty subset. For a base of {STRAIGHTS, ARCS}, {STRAIGHTS}
        // passes, while an empty list or one adding another form fails.
        if (!base.lineForms().isEmpty()
                && (derived.lineForms().isEmpty() || !base.lineForms().containsAll(derived.lineForms()))) {
            return disallowed("geometry-line-forms-widen");
        }
        // Both vertex domains are looked up and must be coordinate types, with the derived one
        // refining the base under coordinateRefines (same dimensions, axes within bounds); a
        // domain that cannot be resolved to a coordinate type is refused.
        if (base.vertexDomain().isPresent()) {
            if (derived.vertexDomain().isEmpty()) {
                return disallowed("geometry-vertex-missing");
            }
            TypeDescriptor dv = domainType.apply(derived.vertexDomain().orElseThrow());
            TypeDescriptor bv = domainType.apply(base.vertexDomain().orElseThrow());
            if (!(dv instanceof CoordinateType dc) || !(bv instanceof CoordinateType bc)
                    || !coordinateRefines(dc, bc)) {
                return disallowed("geometry-vertex-widens");
            }
        }
        // Once the base sets an overlap tolerance, the derived tolerance must be the same value;
        // assign, by contrast, accepts a smaller one through toleranceContained.
        if (base.overlap().isPresent() && !sameTolerance(derived.overlap(), base.overlap())) {
            return disallowed("geometry-tolerance-changed");
        }
        // WITHOUT OVERLAPS may be added but not dropped.
        if (base.withoutOverlaps() && !derived.withoutOverlaps()) {
            return disallowed("geometry-overlaps-allowed");
        }
        // This is checked only when both sides declare line attributes; the derived structure must
        // reach the base structure through baseOf, and a derived type without line attributes
        // passes.
        if (base.lineAttributes().isPresent() && derived.lineAttributes().isPresent()
                && !specializes(derived.lineAttributes().orElseThrow(), base.lineAttributes().orElseThrow(), baseOf)) {
            return disallowed("geometry-line-attributes-widen");
        }
        return allowed("geometry-extension");
    }

    /**
     * Two absent tolerances are equal, and absent against present is not. Explicit values are
     * compared numerically regardless of scale, so 0.10 and 0.1 match; other tolerance kinds fall
     * back to equals.
     */
    public static boolean sameTolerance(Optional<GeometryType.Tolerance> left,
                                        Optional<GeometryType.Tolerance> right) {

        if (left.isEmpty() || right.isEmpty()) {
            return left.isEmpty() && right.isEmpty();
        }
        if (left.orElseThrow() instanceof GeometryType.Explicit le
                && right.orElseThrow() instanceof GeometryType.Explicit re) {
            return le.value().exactValue().compareTo(re.value().exactValue()) == 0;
        }
        return left.equals(right);
    }

    private static boolean toleranceContained(Optional<GeometryType.Tolerance> source,
                                              Optional<GeometryType.Tolerance> target,
                                              Function<SymbolId, TypeDescriptor> domainType) {
        // Equal tolerances, including two absent ones, are contained. Otherwise both sides are
        // reduced to one comparable measure, and the source may not exceed the target.
        if (sameTolerance(source, target)) {
            return true;
        }
        // Converting both sides the same way lets an explicit tolerance be compared with a
        // track-width tolerance; if either side is absent or gives null, the tolerance is not
        // contained.
        BigDecimal left = toleranceSquaredTwice(source.orElse(null), domainType);
        BigDecimal right = toleranceSquaredTwice(target.orElse(null), domainType);
        return left != null && right != null && left.compareTo(right) <= 0;
    }

    private static BigDecimal toleranceSquaredTwice(GeometryType.Tolerance tolerance,
                                                    Function<SymbolId, TypeDescriptor> domainType) {
        // An explicit tolerance t gives 2·t², so 0.05 gives 0.0050; a negative value yields null,
        // which makes containment fail.
        if (tolerance instanceof GeometryType.Explicit explicit) {
            BigDecimal value = explicit.value().exactValue();
            return value.signum() < 0 ? null : value.multiply(value).multiply(BigDecimal.valueOf(2L));
        }
        // A track width is measured only when its coordinate domain resolves to a coordinate type
        // whose first axis has a minimum, because that minimum supplies the precision.
        if (tolerance instanceof GeometryType.TrackWidth trackWidth
                && domainType.apply(trackWidth.coordinateDomain()) instanceof CoordinateType coordinate
                && coordinate.axes().getFirst().minimum().isPresent()) {
            // The track width is derived from the quantum of the first coordinate axis.
            DecimalPrecision precision = coordinate.axes().getFirst().minimum().orElseThrow().precision();
            // The quantum is 10^(exponent − fractionalDigits); with 3 fractional digits and
            // exponent 0 it is 0.001, and the square returned is 0.000001, without the factor 2
            // used for explicit values.
            BigDecimal quantum = BigDecimal.ONE.scaleByPowerOfTen(
                    precision.exponent() - precision.fractionalDigits());
            return quantum.multiply(quantum);
        }
        // Any other tolerance shape gives null, so toleranceContained refuses it unless the two
        // tolerances are the same.
        return null;
    }

    /** Decides whether the unit of {@code actual} is compatible with the unit of {@code base}. */
    public static TypeRelation numericUnitExtension(NumericType actual,
                                                    NumericType base,
                                                    Function<SymbolId, UnitSymbol> lookup) {
        Objects.requireNonNull(actual, "actual");
        Objects.requireNonNull(base, "base");
        Objects.requireNonNull(lookup, "lookup");
        // An absent unit means the range is unitless.
        Optional<SymbolId> sourceUnit = actual.range().unit();
        Optional<SymbolId> targetUnit = base.range().unit();
        // Declared units are looked up first, so a unit the lookup cannot find is refused before
        // any comparison.
        UnitSymbol sourceSymbol = sourceUnit.map(lookup).orElse(null);
        UnitSymbol targetSymbol = targetUnit.map(lookup).orElse(null);
        if ((sourceUnit.isPresent() && sourceSymbol == null)
                || (targetUnit.isPresent() && targetSymbol == null)) {
            return disallowed("numeric-unit-unresolved");
        }
        if (targetUnit.isEmpty()) {
            // Against a unitless base, a unit may be added only when the base has no bounds at
            // all; a base of 0..100 with no unit refuses a unit-bearing source.
            boolean knownBounds = base.range().minimum().isPresent() || base.range().maximum().isPresent();
            return sourceUnit.isPresent() && knownBounds
                    ? disallowed("numeric-unit-added-to-unitless-base")
                    : allowed("numeric-unit-unconstrained");
        }
        // A base with a unit refuses a unitless source.
        if (sourceUnit.isEmpty()) {
            return disallowed("numeric-unit-missing");
        }
        // The same unit symbol is accepted without walking any unit ancestry.
        if (sourceUnit.equals(targetUnit)) {
            return allowed("numeric-unit-unchanged");
        }
        // A concrete base unit cannot be replaced, even by a related unit; only an abstract base
        // unit can be specialized.
        if (!targetSymbol.abstractUnit()) {
            return disallowed("numeric-concrete-unit-changed");
        }
        // The predefined abstract INTERLIS.ANYUNIT accepts any resolvable source unit.
        if (targetSymbol.header().origin() instanceof Origin.PredefinedOrigin predefined
                && predefined.key().equals("INTERLIS.ANYUNIT")) {
            return allowed("numeric-unit-specialization");
        }
        // Breadth-first walk from the source unit through its base and derivedFrom links, allowed
        // as soon as the target is reached. If U derives from V and V's base is the abstract
        // target T, the visits are U, V, T. The seen set stops cyclic definitions, and an
        // intermediate unit the lookup cannot find refuses.
        ArrayDeque<SymbolId> pending = new ArrayDeque<>();
        HashSet<SymbolId> seen = new HashSet<>();
        pending.add(sourceUnit.orElseThrow());
        while (!pending.isEmpty()) {
            SymbolId current = pending.removeFirst();
            if (!seen.add(current)) {
                continue;
            }
            UnitSymbol unit = lookup.apply(current);
            if (unit == null) {
                return disallowed("numeric-unit-unresolved");
            }
            if (current.equals(targetUnit.orElseThrow())) {
                return allowed("numeric-unit-specialization");
            }
            unit.base().ifPresent(pending::add);
            unit.derivedFrom().ifPresent(pending::add);
        }
        return disallowed("numeric-unit-not-specialization");
    }

    public static TypeRelation numericExtension(NumericType source,
                                                NumericType target,
                                                LanguageVersion language,
                                                Function<SymbolId, UnitSymbol> units) {
        // The unit decision comes first, and its reason is returned unchanged when it refuses.
        TypeRelation unit = numericUnitExtension(source, target, units);
        if (unit.decision() == RelationDecision.DISALLOWED) {
            return unit;
        }
        // A reference system fixed by the base must be repeated exactly.
        if (target.range().referenceSystem().isPresent()
                && !source.range().referenceSystem().equals(target.range().referenceSystem())) {
            return disallowed("numeric-reference-changed");
        }
        // A base direction of NONE leaves the direction free; any other base direction must be
        // kept.
        if (target.range().direction() != NumericDirection.NONE
                && source.range().direction() != target.range().direction()) {
            return disallowed("numeric-direction-changed");
        }
        // CIRCULAR may be added but not removed.
        if (target.range().circular() && !source.range().circular()) {
            return disallowed("numeric-circular-removed");
        }
        Objects.requireNonNull(language, "language");
        // ILI23 rounds each derived bound to the base bound's precision before comparing and
        // ignores precision changes; other versions need exact containment and an unchanged number
        // of fractional digits. With a base minimum of 0.0, a derived minimum of -0.04 rounds to
        // 0.0 and passes under ILI23, while -0.05 rounds to -0.1 and fails.
        if (language == LanguageVersion.ILI23) {
            if (!roundedContained(source.range().minimum(), target.range().minimum(), true)
                    || !roundedContained(source.range().maximum(), target.range().maximum(), false)) {
                return disallowed("numeric-rounded-range-widens");
            }
        } else {
            if (!numericContained(source, target)) {
                return disallowed("numeric-range-widens");
            }
            if (precisionChanged(target.range().minimum(), source.range().minimum())
                    || precisionChanged(target.range().maximum(), source.range().maximum())) {
                return disallowed("numeric-precision-changed");
            }
        }
        return allowed("numeric-extension");
    }

    private static boolean roundedContained(Optional<DecimalLiteral> source,
                                            Optional<DecimalLiteral> target,
                                            boolean lower) {
        // An unbounded base side accepts anything, but an unbounded derived side against a bounded
        // base is refused.
        if (target.isEmpty()) {
            return true;
        }
        if (source.isEmpty()) {
            return false;
        }
        DecimalLiteral boundary = target.orElseThrow();
        // A base bound with COMPUTED precision has no declared scale to round to, so it always
        // refuses.
        if (boundary.precision().origin() == PrecisionOrigin.COMPUTED) {
            return false;
        }
        // The scale is fractionalDigits − exponent: 2 fractional digits with exponent 0 round to
        // scale 2. HALF_UP rounds ties away from zero, so 1.005 at scale 2 becomes 1.01.
        int scale = boundary.precision().fractionalDigits() - boundary.precision().exponent();
        BigDecimal rounded = source.orElseThrow().exactValue().setScale(scale, RoundingMode.HALF_UP);
        // The lower bound may not fall below the base bound and the upper bound may not exceed it;
        // compareTo ignores scale, so 1.0 equals 1.00.
        return lower
                ? rounded.compareTo(boundary.exactValue()) >= 0
                : rounded.compareTo(boundary.exactValue()) <= 0;
    }


    private static boolean precisionChanged(Optional<DecimalLiteral> base,
                                            Optional<DecimalLiteral> refinement) {
        // A change counts only when both bounds exist; a missing bound is left to the containment
        // check. A COMPUTED precision on either side always counts as a change, and so do
        // different digit counts: a base maximum 100.00 and a derived 50.0 compare 2 against 1
        // fractional digits.
        return base.isPresent() && refinement.isPresent()
                && (base.orElseThrow().precision().origin() == PrecisionOrigin.COMPUTED
                || refinement.orElseThrow().precision().origin() == PrecisionOrigin.COMPUTED
                || base.orElseThrow().precision().fractionalDigits()
                != refinement.orElseThrow().precision().fractionalDigits());
    }

    /** Returns a unit equivalence decision based on declared unit relations/factors. */
    public static Optional<UnitRelation> unitRelation(SymbolId left,
                                                      SymbolId right,
                                                      Function<SymbolId, UnitSymbol> lookup) {
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");
        Objects.requireNonNull(lookup, "lookup");
        // Builds, for each unit, a map from base dimension to an integer exponent, and compares
        // the maps of left and right. The memo holds finished maps; active holds units whose
        // dependencies are still open, so meeting one again signals a cycle.
        HashMap<SymbolId, Map<SymbolId, BigInteger>> memo = new HashMap<>();
        HashSet<SymbolId> active = new HashSet<>();
        // An incomplete visit expands the unit's dependencies; a complete visit computes its map
        // once they are memoized, giving a post-order traversal on an explicit stack without
        // recursion.
        record Visit(SymbolId id, boolean complete) {
        }
        ArrayDeque<Visit> pending = new ArrayDeque<>();
        // Right is pushed first so left is processed first; both always end in the memo unless an
        // empty result is returned earlier.
        pending.push(new Visit(right, false));
        pending.push(new Visit(left, false));
        while (!pending.isEmpty()) {
            Visit visit = pending.pop();
            // Memoized units are skipped, so a dependency shared by several units, or repeated as
            // in m*m, is computed once.
            if (memo.containsKey(visit.id())) {
                continue;
            }
            UnitSymbol unit = lookup.apply(visit.id());
            // Gives no decision when a unit cannot be found, when a non-derived unit carries
            // conversion factors or a conversion function, or when any declared factor is zero.
            if (unit == null || (unit.derivedFrom().isEmpty()
                    && (!unit.conversionFactors().isEmpty()
                    || unit.conversionFunction().isPresent()))
                    || unit.conversionFactors().stream()
                    .anyMatch(factor -> factor.decimal().filter(
                            value -> value.exactValue().signum() == 0).isPresent())) {
                return Optional.empty();
            }
            if (!visit.complete()) {
                // A second incomplete visit to a unit that is still active means the definitions
                // form a cycle, and no decision is given.
                if (!active.add(visit.id())) {
                    return Optional.empty();
                }
                // The completion visit is pushed beneath its dependencies, so it pops only after
                // all of them are memoized.
                pending.push(new Visit(visit.id(), true));
                if (unit.derivedFrom().isPresent()) {
                    pending.push(new Visit(unit.derivedFrom().orElseThrow(), false));
                } else {
                    for (UnitSymbol.Component component : unit.components()) {
                        pending.push(new Visit(component.unit(), false));
                    }
                }
                continue;
            }
            // A derived unit copies the map of the unit it derives from, so scaled units share
            // dimensions; a unit without components is its own dimension with exponent 1; a
            // composed unit adds component exponents for MULTIPLY and subtracts them otherwise.
            // m*m gives {m:2}, and m/s gives {m:1, s:-1}.
            HashMap<SymbolId, BigInteger> dimensions = new HashMap<>();
            if (unit.derivedFrom().isPresent()) {
                dimensions.putAll(memo.get(unit.derivedFrom().orElseThrow()));
            } else if (unit.components().isEmpty()) {
                dimensions.put(unit.id(), BigInteger.ONE);
            } else {
                for (UnitSymbol.Component component : unit.components()) {
                    BigInteger sign = component.operator() == UnitSymbol.Operator.MULTIPLY
                            ? BigInteger.ONE : BigInteger.ONE.negate();
                    memo.get(component.unit()).forEach((dimension, exponent) ->
                            dimensions.merge(dimension, exponent.multiply(sign), BigInteger::add));
                }
            }
            // Zero exponents are dropped so that m*s/s yields the same map as m.
            dimensions.values().removeIf(BigInteger.ZERO::equals);
            memo.put(unit.id(), Map.copyOf(dimensions));
            active.remove(unit.id());
        }
        // Equal dimension maps allow; the reason only distinguishes whether the two symbols were
        // identical.
        boolean compatible = memo.get(left).equals(memo.get(right));
        return Optional.of(new UnitRelation(compatible ? RelationDecision.ALLOWED : RelationDecision.DISALLOWED,
                left.equals(right) ? "same-unit"
                        : compatible ? "declared-conversion-compatible" : "no-common-conversion-unit"));
    }

    /**
     * Returns true only when INTERLIS unit semantics prove two different
     * physical quantities.
     */
    public static boolean definitelyDifferentUnitDimensions(SymbolId left,
                                                            SymbolId right,
                                                            Function<SymbolId, UnitSymbol> lookup,
                                                            Runnable step) {
        // Arguments are checked here, then the work passes to UnitDimensions.definitelyDifferent
        // with the same step callback.
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");
        Objects.requireNonNull(lookup, "lookup");
        Objects.requireNonNull(step, "step");
        return UnitDimensions.definitelyDifferent(left, right, lookup, step);
    }

    public static boolean isUndefined(TypeDescriptor type) {
        // A text type counts as undefined only with a maximum length of exactly 0; a text type
        // without a length is not undefined.
        return (type instanceof GenericType generic && generic.name().equals("UNDEFINED"))
                || (type instanceof TextType text && text.maxLength().isPresent()
                && text.maxLength().getAsInt() == 0);
    }

    /**
     * Object and reference identities have strict equality semantics. Unlike
     * meta-object/class symbols, they have no ordering; therefore this
     * operation-specific relation deliberately checks only this pair.
     */
    public static boolean objectIdentityComparable(TypeDescriptor left, TypeDescriptor right) {
        // A single object is a reference or an object argument whose objects flag is false; object
        // sets are never identity-comparable.
        return isSingleObject(left) && isSingleObject(right);
    }

    /**
     * Decides whether a comparison between two expression types is legal.
     *
     * <p>Numeric values and booleans are orderable, symbolic domains support
     * equality, and two objects support only identity equality.
     */
    public static TypeRelation compare(TypeDescriptor left,
                                       TypeDescriptor right,
                                       ComparisonOperator operator,
                                       Function<TypeId, TypeDescriptor> resolve,
                                       Function<SymbolId, TypeDescriptor> declaredType) {
        // Rules are tried in a fixed order and the first matching pair decides, so a pair caught
        // early never reaches the later rules.
        Objects.requireNonNull(operator, "operator");
        if (left == null || right == null || left instanceof ErrorType || right instanceof ErrorType) {
            return disallowed("unresolved-type");
        }
        // Only EQUALITY counts as equality; every other operator is treated as an ordering
        // comparison.
        boolean equality = operator == ComparisonOperator.EQUALITY;
        // This runs before any family check, so an undefined value may be compared for equality
        // with a value of any type.
        if (isUndefined(left) || isUndefined(right)) {
            return equality ? allowed("definedness-comparison") : disallowed("undefined-not-ordered");
        }
        if (objectIdentityComparable(left, right)) {
            return equality ? allowed("object-identity-comparable") : disallowed("object-not-ordered");
        }
        // Same-kind symbol values are equality-comparable without any check that their
        // restrictions are related.
        if ((left instanceof ClassValueType && right instanceof ClassValueType)
                || (left instanceof MetaObjectType && right instanceof MetaObjectType)
                || (left instanceof AttributePathType && right instanceof AttributePathType)
                || (left instanceof StructureValueType && right instanceof StructureValueType)) {
            return equality ? allowed("symbol-identity-comparable") : disallowed("symbol-not-ordered");
        }
        // Numeric values compare under any operator, whatever their units or ranges.
        if (left instanceof NumericType && right instanceof NumericType) {
            return allowed("numeric-comparable");
        }
        if (left instanceof BooleanType && right instanceof BooleanType) {
            return allowed("ordered-boolean-comparable");
        }
        if (left instanceof TextType && right instanceof TextType) {
            return equality ? allowed("text-equality-comparable") : disallowed("text-not-ordered");
        }
        // Alignment values are comparable only when both have the same alignment kind.
        if (left instanceof AlignmentType la && right instanceof AlignmentType ra
                && la.alignment() == ra.alignment()) {
            return allowed("alignment-comparable");
        }
        // Polymorphic enumeration arguments must have the same id, and they support equality only.
        if (left instanceof EnumArgumentType && right instanceof EnumArgumentType
                && left.id().equals(right.id())) {
            return equality ? allowed("polymorphic-enum-equality") : disallowed("enum-order-not-specified");
        }
        // OID kinds must match unless either side is ANY.
        if (left instanceof OidType lo && right instanceof OidType ro
                && (lo.oidKind() == ro.oidKind() || lo.oidKind() == OidKind.ANY
                || ro.oidKind() == OidKind.ANY)) {
            return equality ? allowed("oid-equality-comparable") : disallowed("oid-not-ordered");
        }
        // One enumeration must extend the other; ordering comparison also needs both ordered and
        // neither circular, while equality needs only the relationship.
        if (left instanceof EnumerationType le && right instanceof EnumerationType re
                && relatedEnumerations(le, re, resolve)) {
            return !equality && (!le.ordered() || !re.ordered() || le.circular() || re.circular())
                    ? disallowed("enumeration-not-ordered")
                    : allowed("enumeration-comparable");
        }
        // Coordinates need equal dimensions and multi-coordinate flags and support equality only;
        // axis ranges are not compared.
        if (left instanceof CoordinateType lc && right instanceof CoordinateType rc
                && lc.dimensions() == rc.dimensions()
                && lc.multiCoordinate() == rc.multiCoordinate()) {
            return equality ? allowed("coordinate-equality-comparable") : disallowed("coordinate-not-ordered");
        }
        // Related formatted types allow every operator, ordering included.
        if (left instanceof FormattedType lf && right instanceof FormattedType rf
                && formattedRelated(lf, rf, declaredType)) {
            return allowed("formatted-comparable");
        }
        return disallowed("not-comparable");
    }

    private static boolean formattedRelated(FormattedType left,
                                            FormattedType right,
                                            Function<SymbolId, TypeDescriptor> declaredType) {
        // Two formatted types are related when one lies on the other's base chain; otherwise their
        // attribute parts must match.
        if (formattedBaseContains(left, right.id(), declaredType)
                || formattedBaseContains(right, left.id(), declaredType)) {
            return true;
        }
        // Literal parts are ignored, so Year "-" Month and Year "." Month both reduce to [Year,
        // Month] and are related when the formats also match; at least one attribute part is
        // required.
        List<FormattedType.Part> l = left.parts().stream().filter(p -> p.attribute().isPresent()).toList();
        List<FormattedType.Part> r = right.parts().stream().filter(p -> p.attribute().isPresent()).toList();
        if (l.isEmpty() || l.size() != r.size()) {
            return false;
        }
        for (int i = 0; i < l.size(); i++) {
            if (!l.get(i).attribute().equals(r.get(i).attribute())
                    || !l.get(i).format().equals(r.get(i).format())) {
                return false;
            }
        }
        return true;
    }

    private static boolean formattedBaseContains(FormattedType type, TypeId required,
                                                 Function<SymbolId, TypeDescriptor> declaredType) {
        // Follows baseDomain through declaredType while the result is still a formatted type; the
        // walk ends at a non-formatted or unresolved base or at a repeated id.
        HashSet<TypeId> seen = new HashSet<>();
        for (FormattedType current = type; current != null && seen.add(current.id());
             current = current.baseDomain().map(declaredType)
                     .orElse(null) instanceof FormattedType base ? base : null) {
            if (current.id().equals(required)) {
                return true;
            }
        }
        return false;
    }

    private static boolean formattedPrefix(FormattedType source, FormattedType target,
                                           Function<SymbolId, SymbolId> baseOf,
                                           Function<SymbolId, TypeDescriptor> typeOf) {
        // Both types need a structure, the source structure must specialize the target's, and the
        // source must have at least as many parts; its extra trailing parts are not checked.
        if (target.structure().isEmpty() || source.structure().isEmpty()
                || !specializes(source.structure().orElseThrow(), target.structure().orElseThrow(), baseOf)
                || source.parts().size() < target.parts().size()) {
            return false;
        }
        for (int i = 0; i < target.parts().size(); i++) {
            FormattedType.Part child = source.parts().get(i);
            FormattedType.Part parent = target.parts().get(i);
            // Parts are matched by position: both must be literals or both attributes, with the
            // same width.
            if (child.attribute().isEmpty() != parent.attribute().isEmpty()
                    || !child.width().equals(parent.width())) {
                return false;
            }
            // Literal parts must be equal; attribute parts must specialize, and each attribute's
            // format must be present on both sides or on neither.
            if (parent.attribute().isEmpty()) {
                if (!child.literal().equals(parent.literal())) {
                    return false;
                }
            } else if (!specializes(child.attribute().orElseThrow(), parent.attribute().orElseThrow(), baseOf)) {
                return false;
            } else if (child.format().isEmpty() != parent.format().isEmpty()) {
                return false;
            } else if (child.format().isPresent() && !child.format().equals(parent.format())) {
                // Differing nested formats must be related by format extension.
                if (!(typeOf.apply(child.format().orElseThrow()) instanceof FormattedType cf)
                        || !(typeOf.apply(parent.format().orElseThrow()) instanceof FormattedType pf)
                        || !formattedBaseContains(cf, pf.id(), typeOf)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean formattedContained(FormattedType source, FormattedType target,
                                              Function<SymbolId, TypeDescriptor> typeOf) {
        // A FormattedValues instance with a no-op step callback computes the value interval of
        // each type.
        FormattedValues values = new FormattedValues(typeOf, () -> {
        });
        var s = values.interval(source);
        var t = values.interval(target);
        // Each type must have an interval, and the source may not have fewer components than the
        // target.
        if (s.isEmpty() || t.isEmpty() || s.orElseThrow().components() < t.orElseThrow().components()) {
            return false;
        }
        FormattedValues.Interval sv = s.orElseThrow();
        FormattedValues.Interval tv = t.orElseThrow();
        // An absent target bound is open; a present target bound needs a present source bound on
        // the same side of it.
        return (tv.lower().isEmpty()
                || (sv.lower().isPresent() && FormattedValues.compare(sv.lower().orElseThrow(), tv.lower().orElseThrow()) >= 0))
                && (tv.upper().isEmpty()
                || (sv.upper().isPresent() && FormattedValues.compare(sv.upper().orElseThrow(), tv.upper().orElseThrow()) <= 0));
    }

    private static boolean formattedAssignable(FormattedType source, FormattedType target,
                                               Function<TypeId, TypeDescriptor> resolve,
                                               Function<SymbolId, SymbolId> baseOf,
                                               Function<SymbolId, TypeDescriptor> typeOf) {
        // When the target lies on the source's base chain, the full positional prefix rule
        // applies; otherwise both need the same structure and the same ordered attribute parts and
        // formats, literals ignored.
        boolean prefix;
        if (formattedBaseContains(source, target.id(), typeOf)) {
            prefix = formattedPrefix(source, target, baseOf, typeOf);
        } else {
            List<FormattedType.Part> l = source.parts().stream().filter(p -> p.attribute().isPresent()).toList();
            List<FormattedType.Part> r = target.parts().stream().filter(p -> p.attribute().isPresent()).toList();
            prefix = source.structure().isPresent() && source.structure().equals(target.structure()) && !l.isEmpty()
                    && l.size() == r.size();
            for (int i = 0; prefix && i < l.size(); i++) {
                prefix = l.get(i).attribute().equals(r.get(i).attribute())
                        && l.get(i).format().equals(r.get(i).format());
            }
        }
        // Either way, the source value interval must also lie within the target's.
        return prefix && formattedContained(source, target, typeOf);
    }

    public static boolean coordinateRefines(CoordinateType actual, CoordinateType target) {
        // Dimensions must be equal here, unlike extension, which allows extra axes; a reference
        // system or rotation fixed by the target must match exactly.
        if (actual.dimensions() != target.dimensions() || actual.multiCoordinate() != target.multiCoordinate()
                || (target.referenceSystem().isPresent()
                && !actual.referenceSystem().equals(target.referenceSystem()))
                || (target.rotation().isPresent() && !actual.rotation().equals(target.rotation()))) {
            return false;
        }
        for (int i = 0; i < target.dimensions(); i++) {
            NumericRange a = actual.axes().get(i);
            NumericRange b = target.axes().get(i);
            // Each axis must lie within the target's bounds using exact values; a target unit or
            // reference system must be repeated, and the circular flag and direction must be
            // identical.
            if (!contained(a.minimum(), b.minimum(), true)
                    || !contained(a.maximum(), b.maximum(), false)
                    || (b.unit().isPresent() && !a.unit().equals(b.unit()))
                    || (b.referenceSystem().isPresent()
                    && !a.referenceSystem().equals(b.referenceSystem()))
                    || a.circular() != b.circular()
                    || a.direction() != b.direction()) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSingleObject(TypeDescriptor type) {
        return type instanceof ReferenceType || (type instanceof ObjectArgumentType o && !o.objects());
    }

    /**
     * Mode-sensitive runtime assignability.  {@link AssignmentContext#FUNCTION_ARGUMENT}
     * admits a one-element object argument for a structure value.
     */
    public static TypeRelation assign(TypeDescriptor source,
                                      TypeDescriptor target,
                                      Function<TypeId, TypeDescriptor> resolve,
                                      Function<SymbolId, SymbolId> baseOf,
                                      Function<SymbolId, TypeDescriptor> domainType,
                                      Function<SymbolId, UnitSymbol> units,
                                      AssignmentContext context) {
        // Rules are tried in order and the first matching pair decides; pairs from different
        // families end as "incompatible-type-families".
        Objects.requireNonNull(context, "context");
        if (source == null || target == null || source instanceof ErrorType || target instanceof ErrorType) {
            return disallowed("unresolved-type");
        }
        if (source.id().equals(target.id())) {
            return allowed("same-type");
        }
        // An undefined value may go to any target except a pending type or a generic type not
        // named UNDEFINED; those targets fall through to the family checks.
        if (isUndefined(source) && !(target instanceof PendingType)
                && (!(target instanceof GenericType g) || g.name().equals("UNDEFINED"))) {
            return allowed("undefined-value");
        }
        if (target instanceof EnumArgumentType ea) {
            // An enumeration argument accepts enumerations, booleans, alignments and enumeration
            // arguments; a tree-valued source is accepted only by a tree-valued target.
            boolean enumeration = source instanceof EnumerationType e
                    && (ea.treeValues() || !e.treeValues());
            boolean fixed = source instanceof BooleanType || source instanceof AlignmentType;
            boolean polymorphic = source instanceof EnumArgumentType pe
                    && (ea.treeValues() || !pe.treeValues());
            return enumeration || fixed || polymorphic
                    ? allowed("enumeration-argument")
                    : disallowed("not-an-enumeration-argument");
        }
        if (source instanceof MetaObjectType sm && target instanceof MetaObjectType tm) {
            // A target that names a metaobject target needs a source target that specializes it;
            // an unrestricted target accepts every metaobject.
            if (tm.target().isPresent() && (sm.target().isEmpty()
                    || !specializes(sm.target().orElseThrow(), tm.target().orElseThrow(), baseOf))) {
                return disallowed("metaobject-target-widens");
            }
            return allowed("metaobject-target-contained");
        }
        if (target instanceof ObjectArgumentType oa) {
            // An object set cannot be passed where a single object is expected, while a single
            // object may go to a set.
            if (source instanceof ObjectArgumentType sourceObjects && sourceObjects.objects() && !oa.objects()) {
                return disallowed("object-set-is-not-single-object");
            }
            List<SymbolId> values;
            if (source instanceof ReferenceType reference) {
                values = reference.targetRoots();
                if (values.isEmpty()) {
                    return oa.base().isEmpty() && oa.restrictions().isEmpty()
                            ? allowed("any-object")
                            : disallowed("object-target-widens");
                }
            } else if (source instanceof ObjectArgumentType objects) {
                // An object argument is described by its restrictions when it has some, otherwise
                // by its base.
                values = objects.restrictions().isEmpty()
                        ? objects.base().stream().toList()
                        : objects.restrictions();
                // A source with no roots stands for any object, so it fits only a target with
                // neither a base nor restrictions.
                if (values.isEmpty()) {
                    return oa.base().isEmpty() && oa.restrictions().isEmpty()
                            ? allowed("any-object")
                            : disallowed("object-target-widens");
                }
            } else {
                return disallowed("not-an-object");
            }
            // Every source root must specialize the target base, if there is one, and at least one
            // target restriction, if there are any.
            boolean contained = values.stream().allMatch(value -> oa.base()
                    .map(base -> specializes(value, base, baseOf)).orElse(true)
                    && (oa.restrictions().isEmpty()
                    || oa.restrictions().stream().anyMatch(r -> specializes(value, r, baseOf))));
            return contained ? allowed("object-target-contained")
                    : disallowed("object-target-widens");
        }
        if (source instanceof EnumerationType se && target instanceof EnumerationType te) {
            return enumerationExtends(se, te, resolve)
                    ? allowed("enumeration-specialization")
                    : disallowed("enumeration-target-differs");
        }
        // Unlike numeric extension, assignment checks only the unit and exact range containment;
        // reference system, direction, circularity and precision are not compared.
        if (source instanceof NumericType sn && target instanceof NumericType tn) {
            TypeRelation unit = numericUnitExtension(sn, tn, units);
            if (unit.decision() == RelationDecision.DISALLOWED) {
                return unit;
            }
            return numericContained(sn, tn)
                    ? allowed("numeric-range-contained")
                    : disallowed("numeric-range-widens");
        }
        if (source instanceof FormattedType sf && target instanceof FormattedType tf) {
            return formattedAssignable(sf, tf, resolve, baseOf, domainType)
                    ? allowed("formatted-range-contained")
                    : disallowed("formatted-layout-or-range-widens");
        }
        if (source instanceof TextType st && target instanceof TextType tt) {
            // An MTEXT target accepts every kind, a TEXT target accepts every kind except MTEXT,
            // and other targets need the same kind.
            boolean textKindFits = st.textKind() == tt.textKind()
                    || tt.textKind() == TextKind.MTEXT
                    || (tt.textKind() == TextKind.TEXT && st.textKind() != TextKind.MTEXT);
            if (!textKindFits) {
                return disallowed("text-kind-differs");
            }
            // A bounded target refuses an unbounded source or a longer one, so a length of 20
            // cannot go to a maximum of 10.
            if (tt.maxLength().isPresent()
                    && (st.maxLength().isEmpty()
                    || st.maxLength().getAsInt() > tt.maxLength().getAsInt())) {
                return disallowed("text-length-widens");
            }
            return allowed("text-compatible");
        }
        if (source instanceof BooleanType && target instanceof BooleanType) {
            return allowed("boolean-compatible");
        }
        if (source instanceof AttributePathType sp && target instanceof AttributePathType tp) {
            // An owner fixed by the target must be repeated.
            if (tp.owner().isPresent() && !sp.owner().equals(tp.owner())) {
                return disallowed("attribute-path-owner-differs");
            }
            if (tp.restrictions().isEmpty()) {
                return allowed("unrestricted-attribute-path");
            }
            // Every source restriction type must be assignable to some target restriction,
            // recursively and in the same context; a restricted target refuses an unrestricted
            // source.
            boolean contained = !sp.restrictions().isEmpty() && sp.restrictions().stream().allMatch(a -> tp.restrictions().stream()
                    .anyMatch(b -> assign(resolve.apply(a), resolve.apply(b), resolve, baseOf,
                            domainType, units, context).decision() == RelationDecision.ALLOWED));
            return contained ? allowed("attribute-path-type-contained")
                    : disallowed("attribute-path-type-widens");
        }
        if (source instanceof ClassValueType sc && target instanceof ClassValueType tc) {
            // A structure value cannot be used where a class value is required.
            if (sc.structureValue() && !tc.structureValue()) {
                return disallowed("structure-value-is-not-class");
            }
            if (tc.restrictions().isEmpty()) {
                return allowed("unrestricted-class-value");
            }
            // Every source restriction must specialize some target restriction; an unrestricted
            // source does not fit a restricted target.
            boolean contained = !sc.restrictions().isEmpty()
                    && sc.restrictions().stream().allMatch(a ->
                    tc.restrictions().stream().anyMatch(b -> specializes(a, b, baseOf)));
            return contained ? allowed("class-value-restriction-contained")
                    : disallowed("class-value-restriction-widens");
        }
        if (target instanceof StructureValueType tstruct) {
            List<SymbolId> sourceValues;
            // In FUNCTION_ARGUMENT context, a reference or a single-object argument may also
            // supply the structure value through its target roots, its restrictions or else its
            // base.
            if (source instanceof StructureValueType sstruct) {
                sourceValues = sstruct.targetRoots();
            } else if (context == AssignmentContext.FUNCTION_ARGUMENT
                    && source instanceof ReferenceType reference) {
                sourceValues = reference.targetRoots();
            } else if (context == AssignmentContext.FUNCTION_ARGUMENT
                    && source instanceof ObjectArgumentType objects && !objects.objects()) {
                sourceValues = objects.restrictions().isEmpty()
                        ? objects.base().stream().toList() : objects.restrictions();
            } else {
                return disallowed("not-a-structure-value");
            }
            // An unrestricted target accepts even an empty source; otherwise every source root
            // must specialize some target root.
            boolean contained = tstruct.targetRoots().isEmpty() || (!sourceValues.isEmpty()
                    && sourceValues.stream().allMatch(value -> tstruct.targetRoots().stream()
                    .anyMatch(candidate -> specializes(value, candidate, baseOf))));
            return contained ? allowed("structure-specialization")
                    : disallowed("structure-target-differs");
        }
        if (source instanceof ReferenceType sr && target instanceof ReferenceType tr) {
            // An unrestricted target accepts any reference; otherwise every source root must
            // specialize some target root.
            boolean contained = tr.targetRoots().isEmpty() || (!sr.targetRoots().isEmpty()
                    && sr.targetRoots().stream().allMatch(a -> tr.targetRoots().stream()
                    .anyMatch(b -> specializes(a, b, baseOf))));
            return contained ? allowed("reference-specialization")
                    : disallowed("reference-target-differs");
        }
        if (source instanceof CoordinateType sc && target instanceof CoordinateType tc) {
            return coordinateRefines(sc, tc)
                    ? allowed("coordinate-contained")
                    : disallowed("coordinate-axis-widens");
        }
        if (source instanceof GeometryType sg && target instanceof GeometryType tg) {
            // Mirroring extension, an AREA may go to a SURFACE target and a MULTIAREA to a
            // MULTISURFACE target.
            boolean familyFits = sg.geometryKind() == tg.geometryKind()
                    || (sg.geometryKind() == GeometryKind.AREA
                    && tg.geometryKind() == GeometryKind.SURFACE)
                    || (sg.geometryKind() == GeometryKind.MULTIAREA
                    && tg.geometryKind() == GeometryKind.MULTISURFACE);
            // Line attributes must be equal rather than specialized, and the overlap tolerance
            // only has to be contained, not identical.
            boolean geometryFits = familyFits && (!tg.directed() || sg.directed())
                    && (tg.lineForms().isEmpty()
                    || (!sg.lineForms().isEmpty() && tg.lineForms().containsAll(sg.lineForms())))
                    && (!tg.lineAttributes().isPresent()
                    || sg.lineAttributes().equals(tg.lineAttributes()))
                    && (!tg.withoutOverlaps() || sg.withoutOverlaps())
                    && (!tg.overlap().isPresent()
                    || toleranceContained(sg.overlap(), tg.overlap(), domainType));
            if (!geometryFits) {
                return disallowed("geometry-definition-widens");
            }
            // The same vertex domain symbol passes without a lookup; different ones must both
            // resolve to coordinate types that refine.
            if (tg.vertexDomain().isPresent()
                    && !sg.vertexDomain().equals(tg.vertexDomain())) {
                if (sg.vertexDomain().isEmpty()) {
                    return disallowed("geometry-vertex-missing");
                }
                TypeDescriptor sv = domainType.apply(sg.vertexDomain().orElseThrow());
                TypeDescriptor tv = domainType.apply(tg.vertexDomain().orElseThrow());
                if (!(sv instanceof CoordinateType sc) || !(tv instanceof CoordinateType tc)
                        || !coordinateRefines(sc, tc)) {
                    return disallowed("geometry-vertex-widens");
                }
            }
            return allowed("geometry-contained");
        }
        if (source instanceof CollectionType sc && target instanceof CollectionType tc) {
            // As in extension, kinds may differ only when the target is a BAG.
            if (sc.collectionKind() != tc.collectionKind() && tc.collectionKind() != CollectionKind.BAG) {
                return disallowed("collection-kind-differs");
            }
            TypeDescriptor se = resolve.apply(sc.elementType());
            TypeDescriptor te = resolve.apply(tc.elementType());
            // Elements are assigned recursively in the same context, and this runs before the
            // cardinality check, so an element failure is the reason reported first.
            TypeRelation element = assign(se, te, resolve, baseOf, domainType, units, context);
            if (element.decision() != RelationDecision.ALLOWED) {
                return disallowed("collection-element-" + element.reason());
            }
            if (sc.cardinality().lower().compareTo(tc.cardinality().lower()) < 0
                    || upperCompare(sc, tc) > 0) {
                return disallowed("collection-cardinality-widens");
            }
            return allowed("collection-compatible");
        }
        return disallowed("incompatible-type-families");
    }


    public static boolean relatedEnumerations(EnumerationType left,
                                              EnumerationType right,
                                              Function<TypeId, TypeDescriptor> resolve) {
        // Enumerations are related when either one's base chain reaches the other.
        return enumerationExtends(left, right, resolve) || enumerationExtends(right, left, resolve);
    }

    private static boolean enumerationExtends(EnumerationType source,
                                              EnumerationType target,
                                              Function<TypeId, TypeDescriptor> resolve) {
        // A tree-valued source never fits a plain target.
        if (source.treeValues() && !target.treeValues()) {
            return false;
        }
        // A tree-valued target is matched through its base enumeration.
        TypeId required = target.treeValues() ? target.baseType().orElse(target.id()) : target.id();
        HashSet<TypeId> seen = new HashSet<>();
        TypeDescriptor current = source;
        // Walks the source's base chain through resolve; the walk ends at a non-enumeration or
        // unresolved base, or at a repeated id.
        while (current instanceof EnumerationType e && seen.add(e.id())) {
            if (e.id().equals(required)) {
                return true;
            }
            current = e.baseType().map(resolve).orElse(null);
        }
        return false;
    }

    public static boolean specializes(SymbolId source, SymbolId target,
                                      Function<SymbolId, SymbolId> baseOf) {
        HashSet<SymbolId> seen = new HashSet<>();
        // The source itself counts, so a symbol specializes itself; the walk ends when baseOf
        // returns null or an id repeats.
        for (SymbolId current = source; current != null && seen.add(current); current = baseOf.apply(current)) {
            if (current.equals(target)) {
                return true;
            }
        }
        return false;
    }

    private static int upperCompare(CollectionType actual, CollectionType base) {
        // Returns a compareTo-style sign: an unbounded base admits any upper bound (0), an
        // unbounded actual against a finite base is wider (1), and finite bounds compare by value,
        // so 5 against 3 is positive.
        if (base.cardinality().upper() instanceof CardinalityUpper.Unbounded) {
            return 0;
        }
        if (actual.cardinality().upper() instanceof CardinalityUpper.Unbounded) {
            return 1;
        }
        // Upper bounds are expected to be either Unbounded or Finite.
        CardinalityUpper.Finite a = (CardinalityUpper.Finite) actual.cardinality().upper();
        CardinalityUpper.Finite b = (CardinalityUpper.Finite) base.cardinality().upper();
        return a.value().compareTo(b.value());
    }

    private static boolean numericContained(NumericType actual, NumericType base) {
        // Both bounds must be contained, with exact values and no rounding.
        return contained(actual.range().minimum(), base.range().minimum(), true)
                && contained(actual.range().maximum(), base.range().maximum(), false);
    }

    private static boolean contained(Optional<DecimalLiteral> actual, Optional<DecimalLiteral> base,
                                     boolean lower) {
        // An unbounded base side accepts anything, an unbounded actual side against a bounded base
        // is refused, and compareTo ignores scale.
        if (base.isEmpty()) {
            return true;
        }
        if (actual.isEmpty()) {
            return false;
        }
        BigDecimal a = actual.get().exactValue();
        BigDecimal b = base.get().exactValue();
        return lower ? a.compareTo(b) >= 0 : a.compareTo(b) <= 0;
    }

    private static TypeRelation allowed(String reason) {
        // Every decision here carries an empty list as its third component.
        return new TypeRelation(RelationDecision.ALLOWED, reason, List.of());
    }

    private static TypeRelation disallowed(String reason) {
        return new TypeRelation(RelationDecision.DISALLOWED, reason, List.of());
    }
}
