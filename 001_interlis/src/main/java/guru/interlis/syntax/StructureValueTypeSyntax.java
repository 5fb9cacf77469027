/*
 * Represents a structure value type with an optional target name and restriction names; its
 * children are the target, when present, then the restrictions, returned as an unmodifiable copy.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record StructureValueTypeSyntax(SyntaxNodeId id, SourceRange range, Optional<NameSyntax> target, List<NameSyntax> restrictions)
    implements TypeSyntax {
  public StructureValueTypeSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    target = Objects.requireNonNull(target, "target");
    // List.copyOf also throws when restrictions is null.
    restrictions = List.copyOf(restrictions);
  }

  @Override public SyntaxKind kind() { return SyntaxKind.TYPE_STRUCTURE_VALUE; }

  @Override public List<SyntaxNode> children() {
    var result = new ArrayList<SyntaxNode>();
    target.ifPresent(result::add);
    result.addAll(restrictions);
    return List.copyOf(result);
  }
}
