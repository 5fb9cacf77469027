/*
 * Models a topic declaration and lists its child nodes in a fixed order: base topic, the domain
 * names of OID rules, dependencies, deferred generics, then members. The topic name and the
 * optional end name are strings, so they never appear as children.
 */
package guru.interlis.syntax;

import guru.interlis.model.Modifier;
import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public record TopicSyntax(SyntaxNodeId id, SourceRange range, String name, Set<Modifier> modifiers,
    Optional<String> endName, Optional<NameSyntax> baseTopic, List<NameSyntax> dependencies,
    List<SyntaxNode> members, List<OidRuleSyntax> oidRules, List<NameSyntax> deferredGenerics)
    implements SyntaxNode {
  public TopicSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(name, "name");
    modifiers = Set.copyOf(Objects.requireNonNull(modifiers, "modifiers"));
    endName = Objects.requireNonNull(endName, "endName");
    baseTopic = Objects.requireNonNull(baseTopic, "baseTopic");
    dependencies = List.copyOf(Objects.requireNonNull(dependencies, "dependencies"));
    members = List.copyOf(Objects.requireNonNull(members, "members"));
    // List.copyOf throws on a null list, so deferredGenerics is required like the other lists.
    deferredGenerics = List.copyOf(deferredGenerics);
    oidRules = List.copyOf(Objects.requireNonNull(oidRules, "oidRules"));
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.TOPIC;
  }

  @Override
  public List<SyntaxNode> children() {
    List<SyntaxNode> result = new ArrayList<>();
    baseTopic.ifPresent(result::add);
    // Only an OID rule's domain, when present, becomes a child; a rule without a domain adds
    // nothing.
    oidRules.forEach(rule -> rule.domain().ifPresent(result::add));
    result.addAll(dependencies);
    result.addAll(deferredGenerics);
    result.addAll(members);
    return result;
  }
}
