/*
 * Holds a named context declaration as a list of mappings, each pairing a generic domain name with
 * alternative name nodes. The mappings and each mapping's alternatives list are copied into
 * immutable lists on construction.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record ContextDeclarationSyntax(
        SyntaxNodeId id,
        SourceRange range,
        String name,
        Optional<SourceRange> nameRange,
        List<Mapping> mappings) implements DeclarationSyntax {

    public ContextDeclarationSyntax {
        Objects.requireNonNull(id);
        Objects.requireNonNull(range);
        Objects.requireNonNull(name);
        Objects.requireNonNull(nameRange);
        mappings = List.copyOf(mappings);
    }

    /**
     * One generic domain with its alternatives; an empty alternatives list is accepted, and a null
     * one throws.
     */
    public record Mapping(NameSyntax genericDomain, List<NameSyntax> alternatives) {
        public Mapping {
            Objects.requireNonNull(genericDomain);
            alternatives = List.copyOf(alternatives);
        }
    }

    @Override public SyntaxKind kind() { return SyntaxKind.CONTEXT; }
    /**
     * Each mapping is flattened as its generic domain followed by its alternatives, so mapping
     * boundaries are not visible in the result.
     */
    @Override public List<SyntaxNode> children() {
        List<SyntaxNode> result = new ArrayList<>();
        for (Mapping mapping : mappings) {
            result.add(mapping.genericDomain());
            result.addAll(mapping.alternatives());
        }
        return List.copyOf(result);
    }
}
