/*
 * Immutable syntax node for a parameter declaration holding its name, mandatory flag, modifiers
 * and type. Only the type is a child, so tree walks descend into it.
 */
package guru.interlis.syntax;

import guru.interlis.model.Modifier;
import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Parsed parameter declaration keeping its modifiers and type. */
public record ParameterDeclarationSyntax(
    SyntaxNodeId id,
    SourceRange range,
    String name,
    Optional<SourceRange> nameRange,
    boolean mandatory,
    Set<Modifier> modifiers,
    TypeSyntax type)
    implements DeclarationSyntax {
  public ParameterDeclarationSyntax {
    Objects.requireNonNull(id);
    Objects.requireNonNull(range);
    Objects.requireNonNull(name);
    Objects.requireNonNull(nameRange);
    // Set.copyOf makes the modifiers unmodifiable and rejects null sets and elements.
    modifiers = Set.copyOf(modifiers);
    Objects.requireNonNull(type);
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.PARAMETER;
  }

  @Override
  public List<SyntaxNode> children() {
    // The name, mandatory flag and modifiers are plain values; only the type is a node.
    return List.of(type);
  }
}
