/*
 * Records a typed INSPECTION expression: the path expression it inspects, an optional restriction,
 * optional view, source and element symbols, and an area flag. Every reference must be non-null.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** INSPECTION expression over a path with an optional restriction. */
public record InspectionExpression(ExpressionId id, TypeId typeId, ExpressionTypeState typeState, SourceRange range,
        Optional<SymbolId> view, SymbolId source, SymbolId element, ExpressionId path,
        Optional<ExpressionId> restriction, boolean area) implements TypedExpression {
    public InspectionExpression {
        Objects.requireNonNull(id); Objects.requireNonNull(typeId); Objects.requireNonNull(typeState);
        Objects.requireNonNull(range); Objects.requireNonNull(view); Objects.requireNonNull(source);
        Objects.requireNonNull(element); Objects.requireNonNull(path); Objects.requireNonNull(restriction);
    }
    /**
     * Returns the path first and then the restriction if one is present, so a tree walk sees one
     * or two children. View, source and element are symbol ids, not expressions, and are never
     * listed.
     */
    @Override public List<ExpressionId> children() {
        return restriction.map(r -> List.of(path, r)).orElseGet(() -> List.of(path));
    }
}
