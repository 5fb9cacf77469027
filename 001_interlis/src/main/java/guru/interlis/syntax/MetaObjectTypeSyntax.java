/*
 * Immutable syntax node for a {@code METAOBJECT} type whose only possible child is its optional
 * target name.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** A parsed {@code METAOBJECT} type expression with an optional target. */
public record MetaObjectTypeSyntax(SyntaxNodeId id, SourceRange range, Optional<NameSyntax> target)
    implements TypeSyntax {
  public MetaObjectTypeSyntax {
    Objects.requireNonNull(id);
    Objects.requireNonNull(range);
    Objects.requireNonNull(target);
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.METAOBJECT_TYPE;
  }

  @Override
  public List<SyntaxNode> children() {
    // Widens the optional target to SyntaxNode and streams it, giving zero or one child.
    return target.<SyntaxNode>map(x -> x).stream().toList();
  }
}
