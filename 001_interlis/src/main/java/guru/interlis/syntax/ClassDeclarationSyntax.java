/*
 * Holds a parsed class declaration: its name, an optional name range and end name, modifiers, an
 * optional base type, member nodes and OID rules. The compact constructor rejects null components
 * and replaces the collections with immutable copies, so the record's lists cannot change after
 * construction.
 */
package guru.interlis.syntax;

import guru.interlis.model.Modifier;
import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public record ClassDeclarationSyntax(SyntaxNodeId id, SourceRange range, String name,
        Optional<SourceRange> nameRange,
        Set<Modifier> modifiers, Optional<NameSyntax> baseType, List<SyntaxNode> members,
        List<OidRuleSyntax> oidRules, Optional<String> endName) implements DeclarationSyntax {
    public ClassDeclarationSyntax {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(range, "range");
        Objects.requireNonNull(name, "name");
        nameRange = Objects.requireNonNull(nameRange, "nameRange");
        modifiers = Set.copyOf(Objects.requireNonNull(modifiers, "modifiers"));
        baseType = Objects.requireNonNull(baseType, "baseType");
        members = List.copyOf(Objects.requireNonNull(members, "members"));
        oidRules = List.copyOf(Objects.requireNonNull(oidRules, "oidRules"));
        endName = Objects.requireNonNull(endName, "endName");
    }
    @Override public SyntaxKind kind() { return SyntaxKind.CLASS; }
    /**
     * The walk order is base type, then the domains of OID rules that have one, then members;
     * rules without a domain contribute nothing. Each call returns a new mutable list.
     */
    @Override public List<SyntaxNode> children() { List<SyntaxNode> result = new ArrayList<>();
        baseType.ifPresent(result::add); oidRules.forEach(rule -> rule.domain().ifPresent(result::add));
        result.addAll(members); return result; }
}
