/*
 * Represents a text or number literal with its raw lexeme and two optional parsed forms, a decimal
 * value and a text value.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Text or numeric literal expression. */
public record LiteralExpression(ExpressionId id, TypeId typeId, ExpressionTypeState typeState, SourceRange range,
        List<ExpressionId> children, LiteralKind literalKind, String lexeme, Optional<DecimalLiteral> decimal,
        Optional<String> textValue) implements TypedExpression {
    public LiteralExpression {
        Objects.requireNonNull(id, "id"); Objects.requireNonNull(typeId, "typeId");
        Objects.requireNonNull(typeState, "typeState"); Objects.requireNonNull(range, "range");
        // The null check runs before the copy. The copy then makes children unmodifiable, so later
        // changes to the caller's list are not seen.
        children = List.copyOf(Objects.requireNonNull(children, "children"));
        Objects.requireNonNull(literalKind, "literalKind"); Objects.requireNonNull(lexeme, "lexeme");
        // Only the Optional wrappers must be non-null. Either one may be empty.
        decimal = Objects.requireNonNull(decimal, "decimal");
        textValue = Objects.requireNonNull(textValue, "textValue");
    }
}
