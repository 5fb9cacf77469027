/*
 * Holds a parsed domain declaration: its name and optional name position, a set of modifiers, an
 * optional base domain, the declared type and the attached constraints. The compact constructor
 * rejects nulls and copies the modifiers and constraints. children() exposes the nested nodes for
 * tree walks.
 */
package guru.interlis.syntax;

import guru.interlis.model.Modifier;
import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Domain declaration. */
public record DomainDeclarationSyntax(
    SyntaxNodeId id,
    SourceRange range,
    String name,
    Optional<SourceRange> nameRange,
    Set<Modifier> modifiers,
    Optional<NameSyntax> baseDomain,
    TypeSyntax type,
    List<ConstraintDeclarationSyntax> constraints)
    implements DeclarationSyntax {
  public DomainDeclarationSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(name, "name");
    nameRange = Objects.requireNonNull(nameRange, "nameRange");
    // Set.copyOf merges duplicate modifiers, rejects null elements and gives no defined iteration
    // order.
    modifiers = Set.copyOf(Objects.requireNonNull(modifiers, "modifiers"));
    baseDomain = Objects.requireNonNull(baseDomain, "baseDomain");
    Objects.requireNonNull(type, "type");
    constraints = List.copyOf(Objects.requireNonNull(constraints, "constraints"));
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.DOMAIN;
  }

  @Override
  public List<SyntaxNode> children() {
    // The order is base domain, then type, then constraints; with no base, the type comes first.
    var result = new ArrayList<SyntaxNode>();
    baseDomain.ifPresent(result::add);
    result.add(type);
    result.addAll(constraints);
    return result;
  }
}
