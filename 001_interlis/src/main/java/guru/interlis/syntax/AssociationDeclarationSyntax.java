/*
 * Holds a parsed association declaration with its names, optional base association and derivation
 * source, modifiers, member declarations, OID rules and cardinality. The constructor rejects nulls
 * and freezes every collection. children() flattens the nested name nodes and the member
 * declarations into one list for tree walks.
 */
package guru.interlis.syntax;

import guru.interlis.model.Cardinality;
import guru.interlis.model.Modifier;
import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public record AssociationDeclarationSyntax(SyntaxNodeId id, SourceRange range,
        String name, Optional<SourceRange> nameRange, Optional<String> endName, Optional<NameSyntax> baseAssociation,
        Set<Modifier> modifiers, List<RoleDeclarationSyntax> roles,
        List<AttributeDeclarationSyntax> attributes,
        List<ConstraintDeclarationSyntax> constraints,
        List<OidRuleSyntax> oidRules,
        Optional<Cardinality> cardinality,
        Optional<ViewDeclarationSyntax.Base> derivedFrom) implements DeclarationSyntax {
    /**
     * Every optional part must be an Optional instance and never null; a missing clause is
     * expressed as Optional.empty().
     */
    public AssociationDeclarationSyntax { Objects.requireNonNull(id, "id"); Objects.requireNonNull(derivedFrom); Objects.requireNonNull(cardinality, "cardinality"); Objects.requireNonNull(range, "range"); Objects.requireNonNull(name, "name"); nameRange = Objects.requireNonNull(nameRange, "nameRange"); endName = Objects.requireNonNull(endName, "endName"); baseAssociation = Objects.requireNonNull(baseAssociation, "baseAssociation");
        // Collections are copied into immutable ones, so later edits to the caller's lists do not
        // reach this record, and null elements throw.
        modifiers = Set.copyOf(Objects.requireNonNull(modifiers, "modifiers"));
        roles = List.copyOf(Objects.requireNonNull(roles, "roles"));
        attributes = List.copyOf(Objects.requireNonNull(attributes, "attributes"));
        constraints = List.copyOf(Objects.requireNonNull(constraints, "constraints"));
        oidRules = List.copyOf(Objects.requireNonNull(oidRules, "oidRules"));
    }
    @Override public SyntaxKind kind() { return SyntaxKind.ASSOCIATION; }
    /**
     * The order is fixed: base association, then derivation alias and target, then OID rule
     * domains, then roles, attributes and constraints. OID rules without a domain add nothing, and
     * each call builds a new ArrayList.
     */
    @Override public List<SyntaxNode> children() {
        List<SyntaxNode> result = new ArrayList<>();
        baseAssociation.ifPresent(result::add);
        derivedFrom.ifPresent(b -> { result.add(b.alias()); result.add(b.target()); });
        oidRules.forEach(rule -> rule.domain().ifPresent(result::add));
        result.addAll(roles); result.addAll(attributes); result.addAll(constraints);
        return result;
    }
}
