/*
 * Represents a typed object set expression that carries only its id, type, type state and source
 * range.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

/** Object set expression without child expressions. */
public record ObjectSetExpression(ExpressionId id, TypeId typeId, ExpressionTypeState typeState, SourceRange range) implements TypedExpression {
    public ObjectSetExpression { Objects.requireNonNull(id, "id"); Objects.requireNonNull(typeId, "typeId"); Objects.requireNonNull(typeState, "typeState"); Objects.requireNonNull(range, "range"); }
    /**
     * Always returns an empty list, so tree walks treat this expression as a leaf.
     */
    @Override public List<ExpressionId> children() { return List.of(); }
}
