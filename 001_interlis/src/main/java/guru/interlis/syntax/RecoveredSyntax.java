/*
 * Immutable placeholder node marking source that error recovery rebuilt. It keeps its range and
 * any recovered children so surrounding ranges stay intact, records a reason, and reports itself
 * as synthetic.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

/** Synthetic recovered syntax retained to preserve surrounding source ranges. */
public record RecoveredSyntax(
    SyntaxNodeId id, SourceRange range, List<SyntaxNode> children, String reason)
    implements SyntaxNode {
  public RecoveredSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    // The children component also serves as the children() accessor, so it is frozen here and
    // nulls are rejected.
    children = List.copyOf(Objects.requireNonNull(children, "children"));
    Objects.requireNonNull(reason, "reason");
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.RECOVERED;
  }

  @Override
  public boolean synthetic() {
    return true;
  }
}
