/*
 * Represents an enumeration type as a flat list of value entries, ordered and circular flags, and
 * a set of final subtree names. The values are plain records, not syntax nodes, so the node
 * reports no children.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public record EnumerationTypeSyntax(
    SyntaxNodeId id,
    SourceRange range,
    List<EnumerationTypeSyntax.EnumerationValueSyntax> values,
    boolean ordered,
    boolean circular,
    Set<String> finalSubtrees)
    implements TypeSyntax {
  public EnumerationTypeSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    values = List.copyOf(Objects.requireNonNull(values, "values"));
    finalSubtrees = Set.copyOf(Objects.requireNonNull(finalSubtrees, "finalSubtrees"));
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.TYPE_ENUMERATION;
  }

  @Override
  public List<SyntaxNode> children() {
    return List.of();
  }

  /**
   * Each value is identified by its path string and carries two parsed flags. Only the path and
   * range are checked for null.
   */
  public record EnumerationValueSyntax(
      String path, SourceRange range, boolean hasChildren, boolean qualified) {
    public EnumerationValueSyntax {
      Objects.requireNonNull(path, "path");
      Objects.requireNonNull(range, "range");
    }
  }
}
