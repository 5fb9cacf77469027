/*
 * Immutable syntax node for the object-selection part of an object argument type: an optional base
 * name, a list of restriction names and an objects flag. children() lists the base, when present,
 * before the restrictions.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The object-selection part of an object argument type.
 *
 * <p>This owns only the optional base type and nested {@code RESTRICTION} names.
 */
public record ObjectArgumentTypeSyntax(
    SyntaxNodeId id,
    SourceRange range,
    Optional<NameSyntax> base,
    List<NameSyntax> restrictions,
    boolean objects)
    implements TypeSyntax {
  public ObjectArgumentTypeSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(base, "base");
    // Copying freezes the list and rejects a null list or null restriction names.
    restrictions = List.copyOf(restrictions);
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.TYPE_OBJECT_ARGUMENT;
  }

  @Override
  public List<SyntaxNode> children() {
    // The base comes first when present, followed by restrictions in list order; the objects flag
    // is not a child.
    var children = new ArrayList<SyntaxNode>();
    base.ifPresent(children::add);
    children.addAll(restrictions);
    return List.copyOf(children);
  }
}
