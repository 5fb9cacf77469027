/*
 * Stands in the tree where parsing failed, recording what was expected and the diagnostic raised
 * for it. It is a leaf node, and synthetic() always returns true.
 */
package guru.interlis.syntax;

import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

/** Structured placeholder for invalid syntax. */
public record ErrorSyntax(
    SyntaxNodeId id, SourceRange range, String expected, DiagnosticId diagnosticId)
    implements SyntaxNode {
  public ErrorSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(expected, "expected");
    Objects.requireNonNull(diagnosticId, "diagnosticId");
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.ERROR;
  }

  @Override
  public boolean synthetic() {
    return true;
  }

  @Override
  public List<SyntaxNode> children() {
    return List.of();
  }
}
