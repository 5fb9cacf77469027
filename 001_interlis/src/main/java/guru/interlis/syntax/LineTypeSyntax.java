/*
 * Immutable syntax node for a line geometry type. The constructor freezes the line-form list and
 * requires every optional to be present as an {@code Optional}, never null. children() exposes
 * only the name nodes; the geometry kind, overlap text and the two flags stay as plain values.
 */
package guru.interlis.syntax;

import guru.interlis.model.GeometryKind;
import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** A parsed line geometry type expression. */
public record LineTypeSyntax(
    SyntaxNodeId id,
    SourceRange range,
    GeometryKind geometryKind,
    List<NameSyntax> lineForms,
    Optional<NameSyntax> vertexDomain,
    Optional<NameSyntax> lineAttributes,
    Optional<String> overlap,
    boolean directed,
    boolean withoutOverlaps)
    implements TypeSyntax {
  public LineTypeSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(geometryKind, "geometryKind");
    // List.copyOf rejects a null list or null elements and yields an unmodifiable copy, so callers
    // cannot change the node afterwards.
    lineForms = List.copyOf(lineForms);
    vertexDomain = Objects.requireNonNull(vertexDomain, "vertexDomain");
    lineAttributes = Objects.requireNonNull(lineAttributes, "lineAttributes");
    overlap = Objects.requireNonNull(overlap, "overlap");
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.TYPE_LINE;
  }

  @Override
  public List<SyntaxNode> children() {
    // Children follow a fixed order: all line forms, then the vertex domain, then the line
    // attributes, each optional added only when present.
    var children = new ArrayList<SyntaxNode>(lineForms);
    vertexDomain.ifPresent(children::add);
    lineAttributes.ifPresent(children::add);
    // The final copy makes the returned list unmodifiable, matching the immutability of the
    // record.
    return List.copyOf(children);
  }
}
