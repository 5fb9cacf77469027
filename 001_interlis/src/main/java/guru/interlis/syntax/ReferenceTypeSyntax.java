/*
 * Immutable syntax node for a reference or external object argument: a target name, restriction
 * names and an external flag. children() puts the target first, then the restrictions.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A parsed reference or external object argument with optional restrictions. */
public record ReferenceTypeSyntax(
    SyntaxNodeId id,
    SourceRange range,
    NameSyntax target,
    List<NameSyntax> restrictions,
    boolean external)
    implements TypeSyntax {
  public ReferenceTypeSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(target, "target");
    // Copying freezes the restrictions and rejects a null list or null names.
    restrictions = List.copyOf(restrictions);
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.TYPE_REFERENCE;
  }

  @Override
  public List<SyntaxNode> children() {
    var children = new ArrayList<SyntaxNode>();
    // The target always comes first, followed by restrictions in list order.
    children.add(target);
    children.addAll(restrictions);
    return List.copyOf(children);
  }
}
