/*
 * Represents a typed object path expression with its child expression ids and the ObjectPath it
 * follows.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

/** Object path expression. */
public record PathExpression(ExpressionId id, TypeId typeId, ExpressionTypeState typeState,
        SourceRange range, List<ExpressionId> children, ObjectPath path) implements TypedExpression {
    public PathExpression { Objects.requireNonNull(id, "id"); Objects.requireNonNull(typeId, "typeId");
        Objects.requireNonNull(typeState, "typeState"); Objects.requireNonNull(range, "range");
        // Copies children into an unmodifiable list. A null list or null element throws.
        children = List.copyOf(Objects.requireNonNull(children, "children"));
        Objects.requireNonNull(path, "path"); }
}
