/*
 * Immutable syntax node for a path expression built from one or more segments. Each segment holds
 * a name, association access details, an optional index and its own range. The constructor
 * requires a non-empty path, and each segment enforces that an index and association access never
 * occur together. children() flattens segments into their name nodes and optional association
 * qualifiers.
 */
package guru.interlis.syntax;

import guru.interlis.model.PathIndex;
import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** A parsed path expression made of one or more segments. */
public record PathExpressionSyntax(
    SyntaxNodeId id, SourceRange range, List<Segment> segments) implements ExpressionSyntax {
  public PathExpressionSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    segments = List.copyOf(Objects.requireNonNull(segments, "segments"));
    // An empty segment list fails construction, so every path has at least one name.
    if (segments.isEmpty()) {
      throw new IllegalArgumentException("path expression needs segments");
    }
  }

  /** One path segment with exact name source and optional association qualifier. */
  public record Segment(
      NameSyntax name,
      boolean associationAccess,
      Optional<NameSyntax> associationQualifier,
      Optional<PathIndex> index,
      SourceRange range) {
    public Segment {
      Objects.requireNonNull(name, "name");
      Objects.requireNonNull(range, "range");
      Objects.requireNonNull(associationQualifier, "associationQualifier");
      Objects.requireNonNull(index, "index");
      // An index is allowed only on a plain attribute step; for example, a segment with a present
      // index and associationAccess true throws IllegalArgumentException, as does a present index
      // with any qualifier.
      if (index.isPresent() && (associationAccess || associationQualifier.isPresent())) {
        throw new IllegalArgumentException("attribute index cannot qualify an association");
      }
    }
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.EXPRESSION_PATH;
  }

  @Override
  public List<SyntaxNode> children() {
    var children = new ArrayList<SyntaxNode>();
    // For each segment in order, its name comes first, then its qualifier if present; the index
    // and flags are not nodes and are left out.
    for (var segment : segments) {
      children.add(segment.name());
      segment.associationQualifier().ifPresent(children::add);
    }
    return List.copyOf(children);
  }
}
