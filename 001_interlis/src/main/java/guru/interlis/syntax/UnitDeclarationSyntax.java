/*
 * Holds one parsed unit declaration as an immutable syntax node. Its canonical constructor rejects
 * inconsistent combinations of quantity components, a derivation source and conversions. The node
 * reports the UNIT kind and exposes only its name references as children, ordered base, derivation
 * source, then each component's unit, for callers that walk the syntax tree.
 */
package guru.interlis.syntax;

import guru.interlis.model.UnitSymbol;
import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/// Syntax of one unit declaration.
public record UnitDeclarationSyntax(
        SyntaxNodeId id,
        SourceRange range,
        String name,
        Optional<SourceRange> nameRange,
        String designation,
        boolean abstractUnit,
        Optional<NameSyntax> base,
        Optional<NameSyntax> derivedFrom,
        List<Component> components,
        List<UnitSymbol.ConversionFactor> conversionFactors,
        Optional<String> conversionFunction,
        String definition
) implements DeclarationSyntax {
    /// Creates deeply immutable unit syntax. Quantity components and a derivation source are
    /// mutually exclusive, and a numerical or functional conversion requires a derivation source.
    public UnitDeclarationSyntax {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(range, "range");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(nameRange, "nameRange");
        Objects.requireNonNull(designation, "designation");
        Objects.requireNonNull(base, "base");
        Objects.requireNonNull(derivedFrom, "derivedFrom");
        // List.copyOf throws NullPointerException for a null list or a null element, so these two
        // lists need no separate null check, and the record keeps unmodifiable lists that later
        // changes to the caller's lists cannot reach.
        components = List.copyOf(components);
        conversionFactors = List.copyOf(conversionFactors);
        conversionFunction = Objects.requireNonNull(conversionFunction, "conversionFunction");
        Objects.requireNonNull(definition, "definition");
        // A component list must open with a multiplication, so any other operator on the first
        // component is rejected, while later components may use any operator.
        if (!components.isEmpty() && components.get(0).operator() != UnitSymbol.Operator.MULTIPLY) {
            throw new IllegalArgumentException("first unit component must multiply");
        }
        // A unit is built either from components or from a derivation source, never both; having
        // neither is accepted.
        if (derivedFrom.isPresent() && !components.isEmpty()) {
            throw new IllegalArgumentException("mixed unit definition");
        }
        // Factors and a conversion function are only defined relative to derivedFrom, so either
        // one without it fails.
        if ((!conversionFactors.isEmpty() || conversionFunction.isPresent()) && derivedFrom.isEmpty()) {
            throw new IllegalArgumentException("conversion requires a target unit");
        }
        // The same leading-multiplication rule as for components applies to the conversion factor
        // chain.
        if (!conversionFactors.isEmpty() && conversionFactors.get(0).operator() != UnitSymbol.Operator.MULTIPLY) {
            throw new IllegalArgumentException("first conversion factor must multiply");
        }
        // Together with the checks above, a derived unit carries numeric factors, a conversion
        // function, or neither, but never both.
        if (!conversionFactors.isEmpty() && conversionFunction.isPresent()) {
            throw new IllegalArgumentException("mixed numerical and functional conversion");
        }
    }

    /// One immutable multiplying or dividing unit component.
    public record Component(UnitSymbol.Operator operator, NameSyntax unit) {

        /// Creates a non-null component.
        public Component {
            Objects.requireNonNull(operator, "operator");
            Objects.requireNonNull(unit, "unit");
        }
    }

    @Override
    public SyntaxKind kind() {
        return SyntaxKind.UNIT;
    }

    @Override
    public List<SyntaxNode> children() {
        var children = new ArrayList<SyntaxNode>();
        // Only NameSyntax references become children; designation, factors, conversion function
        // and definition are plain values and are not visited.
        base.ifPresent(children::add);
        derivedFrom.ifPresent(children::add);
        components.forEach(component -> children.add(component.unit()));
        // The traversal list is returned as an unmodifiable copy, so callers cannot alter it.
        return List.copyOf(children);
    }
}
