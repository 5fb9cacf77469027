/*
 * Immutable syntax node for a {@code LINEFORM} declaration; the constructor rejects null for every
 * component, and tree walks reach only the segment structure name, never the plain name string or
 * its range.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Parsed {@code LINEFORM Name WITH ...} declaration. */
public record LineFormDeclarationSyntax(
    SyntaxNodeId id,
    SourceRange range,
    String name,
    Optional<SourceRange> nameRange,
    NameSyntax segmentStructure)
    implements DeclarationSyntax {
  public LineFormDeclarationSyntax {
    Objects.requireNonNull(id);
    Objects.requireNonNull(range);
    Objects.requireNonNull(name);
    Objects.requireNonNull(nameRange);
    Objects.requireNonNull(segmentStructure);
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.LINE_FORM;
  }

  @Override
  public List<SyntaxNode> children() {
    // The segment structure is the only node this declaration owns, so it is the sole child.
    return List.of(segmentStructure);
  }
}
