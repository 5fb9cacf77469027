/*
 * Immutable syntax node for a metadata basket declaration. The outer record holds the basket's
 * name, modifiers, kind, topic, optional base basket and a list of nested ObjectDeclaration nodes;
 * each of those is itself a declaration whose child is its object class name. children() links
 * both levels, so a tree walk descends from the basket through its objects to their class names.
 */
package guru.interlis.syntax;

import guru.interlis.model.MetadataBasketSymbol;
import guru.interlis.model.Modifier;
import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Parsed metadata basket declaration with its fixed metadata objects. */
public record MetadataBasketDeclarationSyntax(
    SyntaxNodeId id,
    SourceRange range,
    String name,
    Optional<SourceRange> nameRange,
    Set<Modifier> modifiers,
    MetadataBasketSymbol.Kind basketKind,
    NameSyntax topic,
    Optional<NameSyntax> baseBasket,
    List<MetadataBasketDeclarationSyntax.ObjectDeclaration> objects)
    implements DeclarationSyntax {
  public MetadataBasketDeclarationSyntax {
    Objects.requireNonNull(id);
    Objects.requireNonNull(range);
    Objects.requireNonNull(name);
    Objects.requireNonNull(nameRange);
    // Set.copyOf gives an unmodifiable set and throws on a null set or null element.
    modifiers = Set.copyOf(modifiers);
    Objects.requireNonNull(basketKind);
    Objects.requireNonNull(topic);
    Objects.requireNonNull(baseBasket);
    // Copying freezes the object list and rejects nulls, so each entry is a real
    // ObjectDeclaration.
    objects = List.copyOf(objects);
  }

  /** One fixed metadata object in a metadata basket. */
  public record ObjectDeclaration(
      SyntaxNodeId id, SourceRange range, String name, NameSyntax objectClass)
      implements DeclarationSyntax {
    /**
     * Every component is required; an object without a class name cannot be built.
     */
    public ObjectDeclaration {
      Objects.requireNonNull(id);
      Objects.requireNonNull(range);
      Objects.requireNonNull(name);
      Objects.requireNonNull(objectClass);
    }

    @Override
    public SyntaxKind kind() {
      return SyntaxKind.METAOBJECT;
    }

    @Override
    public List<SyntaxNode> children() {
      // The class name is the only node an object owns; its name string is not a child.
      return List.of(objectClass);
    }
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.METADATA_BASKET;
  }

  @Override
  public List<SyntaxNode> children() {
    // Children come in a fixed order: the base basket when present, then the topic, then every
    // object declaration.
    List<SyntaxNode> result = new ArrayList<>();
    baseBasket.ifPresent(result::add);
    result.add(topic);
    result.addAll(objects);
    // Returned as an unmodifiable copy of the working list.
    return List.copyOf(result);
  }
}
