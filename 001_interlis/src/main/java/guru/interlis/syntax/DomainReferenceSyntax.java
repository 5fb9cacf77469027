/*
 * Represents a type written as a reference to a domain by name. The name node is required and is
 * the only child, so tree walks descend into the referenced name.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

/** Type referencing a domain. */
public record DomainReferenceSyntax(SyntaxNodeId id, SourceRange range, NameSyntax name)
    implements TypeSyntax {
  public DomainReferenceSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(name, "name");
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.TYPE_DOMAIN_REFERENCE;
  }

  @Override
  public List<SyntaxNode> children() {
    return List.of(name);
  }
}
