/*
 * Immutable syntax node for a literal expression that keeps the exact lexeme beside an optional
 * decoded decimal and an optional unit name. The constructor enforces that only number literals
 * carry a unit, and children() exposes that unit when present.
 */
package guru.interlis.syntax;

import guru.interlis.model.DecimalLiteral;
import guru.interlis.model.LiteralKind;
import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** A literal expression in source syntax. */
public record LiteralExpressionSyntax(
    SyntaxNodeId id,
    SourceRange range,
    LiteralKind literalKind,
    String lexeme,
    Optional<DecimalLiteral> decimal,
    Optional<NameSyntax> unit)
    implements ExpressionSyntax {
  public LiteralExpressionSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(literalKind, "literalKind");
    Objects.requireNonNull(lexeme, "lexeme");
    decimal = Objects.requireNonNull(decimal, "decimal");
    unit = Objects.requireNonNull(unit, "unit");
    // Units are legal only on NUMBER literals; any other literal kind given a present unit fails
    // construction with IllegalArgumentException.
    if (literalKind != LiteralKind.NUMBER && unit.isPresent()) {
      throw new IllegalArgumentException("only numbers have units");
    }
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.EXPRESSION_LITERAL;
  }

  @Override
  public List<SyntaxNode> children() {
    // Yields an empty list without a unit, or a one-element list holding the unit name.
    return unit.<List<SyntaxNode>>map(List::of).orElseGet(List::of);
  }
}
