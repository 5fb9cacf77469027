/*
 * Represents one constraint of any family. The kind decides which optional payloads are allowed: a
 * plausibility bound, a WHERE expression, unique keys, an existence part or a local prefix. The
 * constructor checks for nulls, freezes the key list and ties two payloads to their families.
 * children() gathers the node-valued parts for traversal.
 */
package guru.interlis.syntax;

import guru.interlis.model.BinaryOperator;
import guru.interlis.model.DecimalLiteral;
import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record ConstraintDeclarationSyntax(
        SyntaxNodeId id, SourceRange range, Optional<String> name,
        ConstraintKind constraintKind, Optional<ExpressionSyntax> expression,
        List<ExpressionSyntax> uniqueKeys, Optional<ExistenceConstraintSyntax> existence,
        Optional<PathExpressionSyntax> localPrefix, boolean basket,
        Optional<Plausibility> plausibility, Optional<ExpressionSyntax> where)
        implements DeclarationSyntax {
    public ConstraintDeclarationSyntax {
        Objects.requireNonNull(id, "id"); Objects.requireNonNull(range, "range");
        name = Objects.requireNonNull(name, "name");
        Objects.requireNonNull(constraintKind, "constraintKind"); expression = Objects.requireNonNull(expression, "expression");
        uniqueKeys = List.copyOf(Objects.requireNonNull(uniqueKeys, "uniqueKeys"));
        existence = Objects.requireNonNull(existence, "existence");
        localPrefix = Objects.requireNonNull(localPrefix, "localPrefix"); plausibility = Objects.requireNonNull(plausibility, "plausibility");
        where = Objects.requireNonNull(where, "where");
        // Only PLAUSIBILITY may carry a Plausibility and only SET may carry a where expression;
        // for example, a MANDATORY kind with a where clause throws. The other payloads are not
        // tied to a kind here.
        if ((plausibility.isPresent() && constraintKind != ConstraintKind.PLAUSIBILITY)
                || (where.isPresent() && constraintKind != ConstraintKind.SET))
            throw new IllegalArgumentException("constraint payload belongs to another family");
    }

    /**
     * Percentage bound of a plausibility constraint; the comparison is limited to LTE or GTE, and
     * every other operator fails construction.
     */
    public record Plausibility(
            DecimalLiteral percentage,
            BinaryOperator comparison, SourceRange range) {
        public Plausibility {
            Objects.requireNonNull(percentage); Objects.requireNonNull(comparison); Objects.requireNonNull(range);
            if (comparison != BinaryOperator.LTE
                    && comparison != BinaryOperator.GTE)
                throw new IllegalArgumentException("plausibility comparison must be <= or >=");
        }
    }
    @Override public SyntaxKind kind() { return SyntaxKind.CONSTRAINT; }
    /**
     * The order is where, expression, local prefix, unique keys, existence; an absent optional
     * adds nothing. The Plausibility record is not a syntax node and never appears.
     */
    @Override public List<SyntaxNode> children() { ArrayList<SyntaxNode> children = new ArrayList<>();
        where.ifPresent(children::add);
        expression.ifPresent(children::add); localPrefix.ifPresent(children::add);
        children.addAll(uniqueKeys); existence.ifPresent(children::add); return List.copyOf(children); }
}
