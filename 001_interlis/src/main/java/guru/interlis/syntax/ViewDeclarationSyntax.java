/*
 * Represents one parsed view declaration as an immutable syntax node holding an optional base
 * view, an optional formation over aliased bases, base extensions, selection expressions, body
 * members and constraints. The nested records model the formation and its bases, and the sealed
 * Member interface admits only ALL OF expansions and attributes. children() flattens every
 * referenced node into one list in a fixed order, so tree walkers can visit the whole view
 * uniformly.
 */
package guru.interlis.syntax;

import guru.interlis.model.Modifier;
import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/// Syntax of one view declaration.
public record ViewDeclarationSyntax(
        SyntaxNodeId id,
        SourceRange range,
        String name,
        Optional<SourceRange> nameRange,
        Set<Modifier> modifiers,
        Optional<NameSyntax> baseView,
        Optional<Formation> formation,
        List<BaseExtension> baseExtensions,
        List<ExpressionSyntax> selections,
        List<Member> members,
        List<ConstraintDeclarationSyntax> constraints,
        Optional<String> endName
) implements DeclarationSyntax {
    /// Creates a deeply immutable view declaration.
    public ViewDeclarationSyntax {
        // Absent optional parts must be passed as Optional.empty(), never null.
        Objects.requireNonNull(id);
        Objects.requireNonNull(range);
        Objects.requireNonNull(name);
        Objects.requireNonNull(nameRange);
        // Set.copyOf rejects null elements and silently drops duplicates; the stored set has no
        // defined iteration order.
        modifiers = Set.copyOf(modifiers);
        Objects.requireNonNull(baseView);
        Objects.requireNonNull(formation);
        // Each list copy rejects a null list or null element and leaves the record with
        // unmodifiable contents.
        baseExtensions = List.copyOf(baseExtensions);
        selections = List.copyOf(selections);
        members = List.copyOf(members);
        constraints = List.copyOf(constraints);
        Objects.requireNonNull(endName);
    }

    /// Names the concrete formation form.
    public enum FormationKind {
        /// Projection formation.
        PROJECTION,
        /// Join formation.
        JOIN,
        /// Union formation.
        UNION,
        /// Aggregation formation.
        AGGREGATION,
        /// Inspection formation.
        INSPECTION,
        /// Area inspection formation.
        AREA_INSPECTION
    }

    /// Represents one aliased base with optional OR NULL qualification.
    public record Base(NameSyntax alias, NameSyntax target, boolean renamed, boolean orNull) {
    }

    /// Represents the view formation.
    public record Formation(FormationKind kind, List<Base> bases, List<PathExpressionSyntax> paths) {
        /// Creates immutable formation syntax.
        public Formation {
            // Only kind needs an explicit check, because List.copyOf already rejects null bases or
            // paths.
            Objects.requireNonNull(kind);
            bases = List.copyOf(bases);
            paths = List.copyOf(paths);
        }
    }

    /// Represents an extension of one base by further bases.
    public record BaseExtension(NameSyntax base, List<Base> extensions) {
        /// Creates immutable base extension syntax.
        public BaseExtension {
            // List.copyOf rejects a null or null-containing extension list.
            Objects.requireNonNull(base);
            extensions = List.copyOf(extensions);
        }
    }

    /// Identifies one immediate view-body member.
    public sealed interface Member permits AllOf, Attribute {
    }

    /// Represents unresolved ALL OF base expansion.
    public record AllOf(NameSyntax base) implements Member {
    }

    /// Carries a view-local attribute.
    public record Attribute(AttributeDeclarationSyntax declaration) implements Member {
    }

    @Override
    public SyntaxKind kind() {
        return SyntaxKind.VIEW;
    }

    @Override
    public List<SyntaxNode> children() {
        List<SyntaxNode> result = new ArrayList<>();
        // Child order is fixed: base view, formation bases and paths, base extensions, selections,
        // members, constraints.
        baseView.ifPresent(result::add);
        formation.ifPresent(value -> {
            // Each base contributes its alias before its target, so two bases yield alias1,
            // target1, alias2, target2, followed by the formation's paths; the renamed and orNull
            // flags are not children.
            value.bases().forEach(base -> {
                result.add(base.alias());
                result.add(base.target());
            });
            result.addAll(value.paths());
        });
        baseExtensions.forEach(extension -> {
            // The extended base comes before the aliases and targets of the bases extending it.
            result.add(extension.base());
            extension.extensions().forEach(base -> {
                result.add(base.alias());
                result.add(base.target());
            });
        });
        result.addAll(selections);
        members.forEach(member -> {
            // Member is sealed to AllOf and Attribute, so the cast in the else branch cannot fail
            // for a non-null member.
            if (member instanceof AllOf allOf) {
                result.add(allOf.base());
            } else {
                // The attribute's whole declaration node is added, not only its name, so walkers
                // descend into it.
                result.add(((Attribute) member).declaration());
            }
        });
        result.addAll(constraints);
        // Constraints come last, and the list is returned as an unmodifiable copy.
        return List.copyOf(result);
    }
}
