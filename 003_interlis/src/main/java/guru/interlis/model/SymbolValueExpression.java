/*
 * Represents an expression whose value is the identity of a declared symbol, storing its
 * expression id, type, type state, source range and target symbol.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

/**
 * Ausdruck, der die stabile Identitaet eines deklarierten Symbols liefert.
 */
public record SymbolValueExpression(
        ExpressionId id,
        TypeId typeId,
        ExpressionTypeState typeState,
        SourceRange range,
        SymbolId target) implements TypedExpression {
    public SymbolValueExpression {
        Objects.requireNonNull(id); Objects.requireNonNull(typeId); Objects.requireNonNull(typeState);
        Objects.requireNonNull(range); Objects.requireNonNull(target);
    }

    @Override
    public List<ExpressionId> children() {
        // A leaf expression with no child expressions, so traversals over children stop here.
        return List.of();
    }
}
