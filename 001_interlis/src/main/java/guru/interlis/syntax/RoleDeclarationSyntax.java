/*
 * Immutable syntax node for an association role holding its name, cardinality, targets, modifiers,
 * aggregation kind and an optional derivation expression. explicitCardinality is a separate flag
 * stored beside the cardinality value. Each Target pairs a base name with its own restriction
 * names. The constructor requires at least one target, and children() flattens all targets into
 * name nodes.
 */
package guru.interlis.syntax;

import guru.interlis.model.Cardinality;
import guru.interlis.model.Modifier;
import guru.interlis.model.RoleAggregation;
import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Parsed role declaration with its targets, cardinality and optional derivation. */
public record RoleDeclarationSyntax(
    SyntaxNodeId id,
    SourceRange range,
    String name,
    Optional<SourceRange> nameRange,
    Cardinality cardinality,
    List<RoleDeclarationSyntax.Target> targets,
    Set<Modifier> modifiers,
    RoleAggregation aggregation,
    boolean explicitCardinality,
    Optional<ExpressionSyntax> derivation)
    implements DeclarationSyntax {
  public RoleDeclarationSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(derivation);
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(name, "name");
    nameRange = Objects.requireNonNull(nameRange, "nameRange");
    Objects.requireNonNull(cardinality, "cardinality");
    targets = List.copyOf(targets);
    // A role must have at least one target; an empty list throws IllegalArgumentException.
    if (targets.isEmpty()) {
      throw new IllegalArgumentException("role needs targets");
    }
    // The modifiers become an unmodifiable set, and nulls are rejected.
    modifiers = Set.copyOf(Objects.requireNonNull(modifiers, "modifiers"));
    Objects.requireNonNull(aggregation, "aggregation");
  }

  /** One role target and its role-local restrictions. */
  public record Target(NameSyntax base, List<NameSyntax> restrictions) {
    public Target {
      Objects.requireNonNull(base, "base");
      // Copying freezes each target's restrictions and rejects null names.
      restrictions = List.copyOf(restrictions);
    }
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.ROLE;
  }

  @Override
  public List<SyntaxNode> children() {
    var result = new ArrayList<SyntaxNode>();
    // Targets are flattened in order, each base followed by its own restrictions; for targets A
    // with {R} and B, the result is A, R, B.
    for (var target : targets) {
      result.add(target.base());
      result.addAll(target.restrictions());
    }
    return result;
  }
}
