/*
 * Immutable leaf node recording a source range the parser skipped, with the reason.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

/** Source range skipped by the parser, with the reason. */
public record SkippedSyntax(SyntaxNodeId id, SourceRange range, String reason)
    implements SyntaxNode {
  public SkippedSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(reason, "reason");
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.SKIPPED;
  }

  @Override
  public List<SyntaxNode> children() {
    // A skipped range holds no parsed structure, so it has no children.
    return List.of();
  }
}
