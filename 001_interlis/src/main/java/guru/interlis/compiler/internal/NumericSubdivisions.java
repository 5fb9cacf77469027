/*
 * Checks every attribute marked as a subdivision against the attribute that comes just before it
 * in the effective member list of each type. The first pass records each attribute's predecessor
 * in the type that declares it. The second pass walks every type, including those that inherit the
 * attribute. It checks each distinct pair of attribute and predecessor once, and reports the
 * problem at a declaration chosen by whether the predecessor changed. In a continuous subdivision,
 * the period of its range is also compared with the conversion factor between the units.
 * work.checkpoint() is called at every step, and extra calls grow with the size of the decimal
 * values being aligned.
 */
package guru.interlis.compiler.internal;

import guru.interlis.model.AttributeSymbol;
import guru.interlis.model.BinaryExpression;
import guru.interlis.model.DecimalLiteral;
import guru.interlis.model.EffectiveMember;
import guru.interlis.model.ErrorType;
import guru.interlis.model.NumericType;
import guru.interlis.model.PendingType;
import guru.interlis.model.PrecisionOrigin;
import guru.interlis.model.RelationDecision;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolId;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeId;
import guru.interlis.model.TypeRelation;
import guru.interlis.model.UnitSymbol;
import guru.interlis.model.internal.TypeCompatibility;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/** Bounded validation of numeric subdivision chains. */
final class NumericSubdivisions {
    private final SemanticGraphRead state;
    private final SemanticWork work;
    private final IndexedDeclarations index;
    private final SemanticDiagnostics diagnostics;
    private final Function<TypeId, TypeDescriptor> effectiveDescriptor;
    private final ExactUnitFactors factors;

    NumericSubdivisions(SemanticGraphRead state, SemanticWork work, IndexedDeclarations index,
            SemanticDiagnostics diagnostics, Function<TypeId, TypeDescriptor> effectiveDescriptor) {
        this.state = state;
        this.work = work;
        this.index = index;
        this.diagnostics = diagnostics;
        this.effectiveDescriptor = effectiveDescriptor;
        this.factors = new ExactUnitFactors(state, work);
    }

    void validate() {
        // Maps each attribute id to the predecessor it has in its declaring type; an empty value
        // means it was first there.
        Map<SymbolId, Optional<SymbolId>> originalPreviousAttribute = new HashMap<>();
        for (Map.Entry<SymbolId, List<EffectiveMember>> entry : state.effectiveMembersInBuildOrder()) {
            Optional<SymbolId> previous = Optional.empty();
            for (EffectiveMember member : entry.getValue()) {
                work.checkpoint();
                Symbol symbol = state.symbol(member.declaredSymbol());
                if (symbol instanceof AttributeSymbol attribute) {
                    // Only recorded when the entry is the attribute's own owner, so inherited
                    // copies in subtypes do not overwrite the declaring type's predecessor.
                    if (attribute.owner().filter(entry.getKey()::equals).isPresent()) {
                        originalPreviousAttribute.put(attribute.id(), previous);
                    }
                    previous = Optional.of(attribute.id());
                }
            }
        }

        // Identifies one pair of attribute and predecessor, so an unchanged inherited pair is
        // validated once.
        record SubdivisionRelation(SymbolId attribute, Optional<SymbolId> previous) {
        }

        Set<SubdivisionRelation> checked = new HashSet<>();
        for (Map.Entry<SymbolId, List<EffectiveMember>> entry : state.effectiveMembersInBuildOrder()) {
            work.checkpoint();
            AttributeSymbol previousAttribute = null;
            for (EffectiveMember member : entry.getValue()) {
                work.checkpoint();
                Symbol symbol = state.symbol(member.declaredSymbol());
                if (symbol instanceof AttributeSymbol attribute) {
                    if (attribute.subdivision()) {
                        Optional<SymbolId> previousId = previousAttribute == null
                                ? Optional.empty() : Optional.of(previousAttribute.id());
                        SubdivisionRelation relation = new SubdivisionRelation(attribute.id(), previousId);
                        // originalPreviousAttribute.get returns null for an attribute never
                        // recorded, which never equals an Optional. With the original predecessor
                        // the diagnostic goes on the attribute itself; otherwise it goes on the
                        // owner of the new predecessor.
                        boolean originalPrevious = previousId.equals(originalPreviousAttribute.get(attribute.id()));
                        DeclInfo declaration = originalPrevious
                                ? index.byId(attribute.id()).orElse(null)
                                : previousAttribute == null ? null
                                : previousAttribute.owner().flatMap(index::byId).orElse(null);
                        // Falls back to the type being walked when no better declaration is
                        // indexed; if that is missing too, the pair is skipped.
                        if (declaration == null) {
                            declaration = index.byId(entry.getKey()).orElse(null);
                        }
                        if (declaration != null && checked.add(relation)) {
                            validate(attribute, previousAttribute, declaration);
                        }
                    }
                    previousAttribute = attribute;
                }
            }
        }
    }

    /**
     * Applies the rules in a fixed order and emits at most one diagnostic, stopping at the first
     * rule that fails.
     */
    private void validate(AttributeSymbol attribute, AttributeSymbol previous, DeclInfo declaration) {
        if (previous == null) {
            error(declaration, "subdivision needs a preceding attribute", "SUBDIVISION_PREDECESSOR");
            return;
        }
        TypeDescriptor type = effectiveDescriptor.apply(attribute.declaredType());
        TypeDescriptor predecessorType = effectiveDescriptor.apply(previous.declaredType());
        // Types that are missing, erroneous or still pending produce no diagnostic here.
        if (unknown(type) || unknown(predecessorType)) {
            return;
        }
        if (!(type instanceof NumericType numeric)) {
            error(declaration, "subdivision must have a scalar numeric type", "SUBDIVISION_NUMERIC");
            return;
        }
        if (!(predecessorType instanceof NumericType predecessor)) {
            error(declaration, "subdivision predecessor must have a scalar numeric type",
                    "SUBDIVISION_PREDECESSOR_NUMERIC");
            return;
        }
        // A predecessor with no bounds whose type is produced by one of its binary-expression
        // derivations has a range the inference could not bound, so its integer-ness is treated as
        // unknown and rejected.
        boolean evaluatorPrecisionUnknown = predecessor.range().minimum().isEmpty()
                && predecessor.range().maximum().isEmpty()
                && previous.derivations().stream().map(state::expression)
                .anyMatch(expression -> expression instanceof BinaryExpression binary
                        && binary.typeId().equals(predecessor.id()));
        // Each predecessor bound must have a written, non-computed precision with no fractional
        // step. A bound produced by NumericExpressionRanges is COMPUTED and fails this rule.
        if (evaluatorPrecisionUnknown
                || predecessor.range().minimum().filter(value -> !integerPrecision(value)).isPresent()
                || predecessor.range().maximum().filter(value -> !integerPrecision(value)).isPresent()) {
            error(declaration, "subdivision predecessor must be integer-valued",
                    "SUBDIVISION_PREDECESSOR_INTEGER");
            return;
        }
        if (numeric.range().minimum().filter(value -> value.exactValue().signum() < 0).isPresent()
                || numeric.range().maximum().filter(value -> value.exactValue().signum() < 0).isPresent()) {
            error(declaration, "subdivision range must be nonnegative", "SUBDIVISION_NONNEGATIVE");
            return;
        }
        // The rules below apply only to continuous subdivisions.
        if (!attribute.continuous()) {
            return;
        }
        if (!numeric.range().circular()) {
            error(declaration, "continuous subdivision must be CIRCULAR", "SUBDIVISION_CIRCULAR");
            return;
        }
        // Without both bounds and both units there is nothing to compare, so no diagnostic is
        // emitted.
        if (numeric.range().minimum().isEmpty() || numeric.range().maximum().isEmpty()
                || predecessor.range().unit().isEmpty() || numeric.range().unit().isEmpty()) {
            return;
        }
        Symbol predecessorSymbol = state.symbol(predecessor.range().unit().orElseThrow());
        // An abstract predecessor unit has no factor to compare against, so only its
        // unit-extension compatibility is checked.
        if (predecessorSymbol instanceof UnitSymbol abstractUnit && abstractUnit.abstractUnit()) {
            TypeRelation compatibility = TypeCompatibility.numericUnitExtension(numeric, predecessor,
                    id -> {
                        work.checkpoint();
                        Symbol symbol = state.symbol(id);
                        return symbol instanceof UnitSymbol unit ? unit : null;
                    });
            if (compatibility.decision() == RelationDecision.DISALLOWED) {
                error(declaration, "subdivision unit cannot specialize the abstract predecessor unit",
                        "SUBDIVISION_FACTOR");
            }
            return;
        }
        work.checkpoint();
        DecimalLiteral maximum = numeric.range().maximum().orElseThrow();
        // Step of the maximum bound: 10^(exponent - fractionalDigits), so exponent 0 with one
        // fractional digit gives 0.1.
        BigDecimal quantum = BigDecimal.ONE.scaleByPowerOfTen(
                maximum.precision().exponent() - maximum.precision().fractionalDigits());
        BigDecimal minimumValue = numeric.range().minimum().orElseThrow().exactValue();
        chargeAlignment(minimumValue, maximum.exactValue(), quantum);
        // The period counts the last step as well. A range 0..59 with quantum 1 gives 59 - 0 + 1 =
        // 60, and 0.0..59.9 with quantum 0.1 also gives 60.0.
        BigDecimal period = maximum.exactValue().subtract(minimumValue).add(quantum);
        ExactUnitFactors.Result relation = factors.compare(
                predecessor.range().unit().orElseThrow(), numeric.range().unit().orElseThrow(), period);
        // Only MISMATCH is reported; any other result from compare passes.
        if (relation == ExactUnitFactors.Result.MISMATCH) {
            error(declaration, "continuous subdivision period differs from the unit conversion factor",
                    "SUBDIVISION_FACTOR");
        }
    }

    /**
     * Estimates the digits needed to align the three values at one scale and makes checkpoint
     * calls that grow with the square of that length. For min 0, max 59.9 and quantum 0.1:
     * fraction is 1 and the widths are 2, 3 and 1, so integer is 3, limbs is 1, and charge is 2.
     */
    private void chargeAlignment(BigDecimal minimum, BigDecimal maximum, BigDecimal quantum) {
        long fraction = Math.max(Math.max(minimum.scale(), maximum.scale()), quantum.scale());
        // precision + fraction - scale is the digit count of a value once it is padded to the
        // common fractional scale.
        long integer = Math.max(Math.max(minimum.precision() + fraction - minimum.scale(),
                maximum.precision() + fraction - maximum.scale()),
                1 + fraction - quantum.scale());
        long limbs = 1 + integer / 16;
        long charge = 1 + limbs * limbs;
        for (long index = 0; index < charge; index++) {
            work.checkpoint();
        }
    }

    private static boolean unknown(TypeDescriptor type) {
        return type == null || type instanceof ErrorType || type instanceof PendingType;
    }

    /**
     * Same rule as NumericExpressionRanges.integerQuantum. For example 10 passes, but 10.5, and
     * any COMPUTED bound, fail.
     */
    private static boolean integerPrecision(DecimalLiteral value) {
        return value.precision().origin() != PrecisionOrigin.COMPUTED
                && value.precision().exponent() >= value.precision().fractionalDigits();
    }

    /**
     * reason is the diagnostic code passed through to emitRule alongside the message.
     */
    private void error(DeclInfo declaration, String message, String reason) {
        diagnostics.emitRule(declaration, message, reason);
    }
}
