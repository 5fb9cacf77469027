/*
 * Leaf type node for a text type with its TextKind and an optional maximum length; it has no
 * children and reports TYPE_TEXT.
 */
package guru.interlis.syntax;

import guru.interlis.model.TextKind;
import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

public record TextTypeSyntax(
    SyntaxNodeId id,
    SourceRange range,
    TextKind textKind,
    OptionalInt maxLength)
    implements TypeSyntax {
  public TextTypeSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(textKind, "textKind");
    // maxLength itself must not be null; pass OptionalInt.empty() when no length is given.
    Objects.requireNonNull(maxLength, "maxLength");
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.TYPE_TEXT;
  }

  @Override
  public List<SyntaxNode> children() {
    return List.of();
  }
}
