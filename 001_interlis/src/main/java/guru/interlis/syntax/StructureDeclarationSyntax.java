/*
 * Models a structure declaration as a syntax node whose children are the optional base type name
 * followed by the member nodes. The name and name range are plain fields, so they never appear as
 * children.
 */
package guru.interlis.syntax;

import guru.interlis.model.Modifier;
import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public record StructureDeclarationSyntax(SyntaxNodeId id, SourceRange range, String name, Optional<SourceRange> nameRange,
    Set<Modifier> modifiers, Optional<NameSyntax> baseType, List<SyntaxNode> members)
    implements DeclarationSyntax {
  public StructureDeclarationSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(name, "name");
    nameRange = Objects.requireNonNull(nameRange, "nameRange");
    // Set.copyOf does not keep the caller's iteration order, so the order of modifiers is
    // unspecified.
    modifiers = Set.copyOf(Objects.requireNonNull(modifiers, "modifiers"));
    baseType = Objects.requireNonNull(baseType, "baseType");
    members = List.copyOf(Objects.requireNonNull(members, "members"));
  }

  @Override public SyntaxKind kind() { return SyntaxKind.STRUCTURE; }

  @Override
  public List<SyntaxNode> children() {
    // A new list is built on each call, with the base type, when present, placed before the
    // members.
    List<SyntaxNode> result = new ArrayList<>();
    baseType.ifPresent(result::add);
    result.addAll(members);
    return result;
  }
}
