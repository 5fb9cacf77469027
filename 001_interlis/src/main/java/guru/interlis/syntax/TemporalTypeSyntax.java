/*
 * Leaf type node for a temporal type that carries only its TemporalKind; it reports TYPE_TEMPORAL
 * and never has children.
 */
package guru.interlis.syntax;

import guru.interlis.model.TemporalKind;
import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record TemporalTypeSyntax(SyntaxNodeId id, SourceRange range, TemporalKind temporalKind)
    implements TypeSyntax {
  public TemporalTypeSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(temporalKind, "temporalKind");
  }

  @Override public SyntaxKind kind() { return SyntaxKind.TYPE_TEMPORAL; }
  @Override public List<SyntaxNode> children() { return List.of(); }
}
