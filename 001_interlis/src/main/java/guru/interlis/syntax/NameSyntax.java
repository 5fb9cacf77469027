/*
 * Immutable syntax node for a dotted name that keeps each identifier segment with its own source
 * range. The constructor requires at least one segment, text() rebuilds the dotted form, and the
 * node is a leaf because segments are not syntax nodes.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

/** A name with exact source segments, for example an INTERLIS type path. */
public record NameSyntax(SyntaxNodeId id, SourceRange range, List<NameSegmentSyntax> segments)
    implements SyntaxNode {
  public NameSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    segments = List.copyOf(Objects.requireNonNull(segments, "segments"));
    // A name needs at least one segment, so text() never joins an empty list.
    if (segments.isEmpty()) {
      throw new IllegalArgumentException("name syntax needs segments");
    }
  }

  public String text() {
    // Joins segment texts with dots; segments "A", "B", "C" give "A.B.C".
    return String.join(".", segments.stream().map(NameSegmentSyntax::text).toList());
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.NAME;
  }

  @Override
  public List<SyntaxNode> children() {
    // Segments are plain records rather than SyntaxNode instances, so the name has no children.
    return List.of();
  }

  /** One identifier segment with its separate source range. */
  public record NameSegmentSyntax(String text, SourceRange range) {
    public NameSegmentSyntax {
      Objects.requireNonNull(text, "text");
      Objects.requireNonNull(range, "range");
    }
  }
}
