/*
 * Answers type questions about a single semantic graph snapshot: alias resolution, assignability,
 * extension, comparability and unit relations. Every public query first resolves its type
 * references through domain alias chains with resolveAliases, then either reports why resolution
 * failed or hands the effective descriptors to TypeCompatibility. The rule checks themselves live
 * in TypeCompatibility; this class supplies them with lookup functions that resolve ids back
 * through the graph and return null when something is unavailable. References from any other
 * snapshot are rejected with SnapshotMismatchException before any lookup.
 */
package guru.interlis.model.query;

import guru.interlis.model.AssignmentContext;
import guru.interlis.model.AssociationSymbol;
import guru.interlis.model.AttributePathType;
import guru.interlis.model.AttributeSymbol;
import guru.interlis.model.BindingResolution;
import guru.interlis.model.ClassSymbol;
import guru.interlis.model.ComparisonOperator;
import guru.interlis.model.DomainReferenceType;
import guru.interlis.model.DomainSymbol;
import guru.interlis.model.EffectiveMember;
import guru.interlis.model.EffectiveType;
import guru.interlis.model.ErrorType;
import guru.interlis.model.ExtensionContext;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.NotAnalyzedReason;
import guru.interlis.model.PendingType;
import guru.interlis.model.RelationDecision;
import guru.interlis.model.SemanticGraph;
import guru.interlis.model.SnapshotMismatchException;
import guru.interlis.model.StructureSymbol;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolRef;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeId;
import guru.interlis.model.TypeRef;
import guru.interlis.model.TypeRelation;
import guru.interlis.model.UnitRelation;
import guru.interlis.model.UnitSymbol;
import guru.interlis.model.UnresolvedReason;
import guru.interlis.model.ViewSymbol;
import guru.interlis.model.internal.TypeCompatibility;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/** Semantic type operations over one acquired model snapshot. */
public final class TypeRelations {
  /**
   * The only snapshot these queries read; each TypeRef or SymbolRef passed in must carry this
   * graph's snapshotId.
   */
  private final SemanticGraph graph;
  private final DefaultSemanticQueries queries;

  public TypeRelations(SemanticGraph graph) {
    this.graph = Objects.requireNonNull(graph, "graph");
    this.queries = new DefaultSemanticQueries(graph);
  }

  public QueryResult<EffectiveType> resolveAliases(TypeRef type) {
    Objects.requireNonNull(type, "type");
    // The snapshot is checked before the id lookup, so an id from another snapshot never resolves
    // by coincidence against this graph.
    if (!graph.snapshotId().equals(type.snapshot()))
      throw new SnapshotMismatchException(graph.snapshotId(), type.snapshot());
    TypeDescriptor descriptor = graph.type(type.type()).orElse(null);
    if (descriptor == null) return new QueryResult.Unresolved<>(UnresolvedReason.UNKNOWN_ID, List.of());
    // Target domain symbols in the order they are followed; returned as the alias path of the
    // EffectiveType.
    List<SymbolId> aliases = new ArrayList<>();
    Set<TypeId> visited = new LinkedHashSet<>();
    TypeDescriptor current = descriptor;
    // Follow domain references; a repeated type id means an alias cycle.
    while (current instanceof DomainReferenceType reference) {
      // Records the id of each reference type passed; if A refers to B and B back to A, the third
      // step finds A already in the set and the query stops as PENDING instead of looping.
      if (!visited.add(current.id())) return new QueryResult.NotAnalyzed<>(NotAnalyzedReason.PENDING);
      aliases.add(reference.targetDomain());
      // Moves to the type of the referenced domain; a target that is missing, is not a
      // DomainSymbol, or has no type in the graph yields null here.
      current =
          graph
              .symbol(reference.targetDomain())
              .flatMap(
                  s ->
                      s instanceof DomainSymbol d
                          ? graph.type(d.typeId())
                          : Optional.<TypeDescriptor>empty())
              .orElse(null);
      if (current == null)
        return new QueryResult.Unresolved<>(UnresolvedReason.NAME_NOT_FOUND, List.of());
    }
    // Only the final, non-reference descriptor is classified; an error or pending type at the end
    // of the chain decides the result even when the starting type was valid.
    return switch (current) {
      case ErrorType e -> new QueryResult.Invalid<>(e.diagnosticIds());
      case PendingType p ->
          new QueryResult.NotAnalyzed<>(
              switch (p.reason()) {
                case NOT_ANALYZED -> NotAnalyzedReason.NOT_REQUESTED;
                case MISSING_IMPLEMENTATION -> NotAnalyzedReason.MISSING_IMPLEMENTATION;
                case CANCELLED -> NotAnalyzedReason.CANCELLED;
                case BUDGET_EXCEEDED -> NotAnalyzedReason.BUDGET_EXCEEDED;
              });
      default ->
          new QueryResult.Known<>(new EffectiveType(descriptor.id(), current.id(), aliases));
    };
  }

  /**
   * Failures take precedence in a fixed order: source Invalid, source NotAnalyzed, target Invalid,
   * target NotAnalyzed, then Unresolved on either side; a null source or target fails inside
   * resolveAliases.
   */
  public QueryResult<TypeRelation> canAssign(
      TypeRef source, TypeRef target, AssignmentContext context) {
    Objects.requireNonNull(context, "context");
    var sourceResolved = resolveAliases(source);
    var targetResolved = resolveAliases(target);
    if (sourceResolved instanceof QueryResult.Invalid<EffectiveType> i)
      return new QueryResult.Invalid<>(i.diagnosticIds());
    if (sourceResolved instanceof QueryResult.NotAnalyzed<EffectiveType> p)
      return new QueryResult.NotAnalyzed<>(p.reason());
    if (targetResolved instanceof QueryResult.Invalid<EffectiveType> i)
      return new QueryResult.Invalid<>(i.diagnosticIds());
    if (targetResolved instanceof QueryResult.NotAnalyzed<EffectiveType> p)
      return new QueryResult.NotAnalyzed<>(p.reason());
    // Either side being unresolved is reported as NOT_A_TYPE, so the original reason and
    // candidates are not passed on.
    if (sourceResolved instanceof QueryResult.Unresolved
        || targetResolved instanceof QueryResult.Unresolved)
      return new QueryResult.Unresolved<>(UnresolvedReason.NOT_A_TYPE, List.of());
    // The effective id came from a descriptor read out of this graph in resolveAliases, so the
    // lookup is expected to find it.
    TypeDescriptor s =
        graph.type(sourceResolved.known().orElseThrow().effectiveType()).orElseThrow();
    TypeDescriptor t =
        graph.type(targetResolved.known().orElseThrow().effectiveType()).orElseThrow();
    // An undefined source can never be assigned to a target whose declaration or alias chain
    // involves a mandatory domain; this is decided before any other rule.
    if (TypeCompatibility.isUndefined(s)
        && requiredDomain(target.type(), targetResolved.known().orElseThrow().aliasPath()))
      return new QueryResult.Known<>(disallowed("mandatory-value-excludes-undefined"));
    // Paths with different, non-viewable owners are only checked by value here.
    if (s instanceof AttributePathType a && t instanceof AttributePathType b
        && !a.owner().equals(b.owner())
        && (dependentOwner(a) || dependentOwner(b))) {
      // Rebuilds the target with an empty owner but the same id, origin and restrictions, so
      // assignment compares only the values and ignores the differing owners.
      var valueTarget =
          new AttributePathType(b.id(), b.origin(), Optional.empty(), b.restrictions());
      var rule = assignment(a, valueTarget, context);
      // Only a rejection is definite; any other outcome stays PENDING because the owner dependency
      // is not resolved here.
      return rule.decision() == RelationDecision.DISALLOWED
          ? new QueryResult.Known<>(rule)
          : new QueryResult.NotAnalyzed<>(NotAnalyzedReason.PENDING);
    }
    return new QueryResult.Known<>(assignment(s, t, context));
  }

  /**
   * True when a domain on the alias path is mandatory, or when some mandatory domain declares
   * exactly the target's starting type id; the second test scans every symbol in the graph on each
   * call.
   */
  private boolean requiredDomain(TypeId declared, List<SymbolId> aliases) {
    return aliases.stream()
            .map(graph::symbol)
            .flatMap(Optional::stream)
            .filter(DomainSymbol.class::isInstance)
            .map(DomainSymbol.class::cast)
            .anyMatch(DomainSymbol::mandatory)
        || graph.symbols().stream()
            .filter(DomainSymbol.class::isInstance)
            .map(DomainSymbol.class::cast)
            .anyMatch(d -> d.typeId().equals(declared) && d.mandatory());
  }

  /**
   * Passes TypeCompatibility four lookups: type id to its alias-resolved effective descriptor,
   * symbol to its declared base, symbol to its declared type resolved through aliases, and symbol
   * to its unit; each returns null when the graph cannot supply a known answer.
   */
  private TypeRelation assignment(TypeDescriptor s, TypeDescriptor t, AssignmentContext context) {
    return TypeCompatibility.assign(
        s,
        t,
        id ->
            resolveAliases(new TypeRef(graph.snapshotId(), id))
                .known()
                .flatMap(effective -> graph.type(effective.effectiveType()))
                .orElse(null),
        this::declarationBase,
        id ->
            graph
                .declaredType(id)
                .flatMap(type -> resolveAliases(new TypeRef(graph.snapshotId(), type)).known())
                .flatMap(effective -> graph.type(effective.effectiveType()))
                .orElse(null),
        this::unit,
        context);
  }

  /**
   * Null when the id is absent or names a symbol that is not a unit.
   */
  private UnitSymbol unit(SymbolId id) {
    return graph.symbol(id).filter(UnitSymbol.class::isInstance).map(UnitSymbol.class::cast)
        .orElse(null);
  }

  /**
   * Returns the symbol a declaration extends, or null when the symbol is missing, has no base, or
   * is of a kind not listed.
   */
  private SymbolId declarationBase(SymbolId id) {
    return switch (graph.symbol(id).orElse(null)) {
      case DomainSymbol d -> d.baseDomain().orElse(null);
      case ClassSymbol c -> c.baseType().orElse(null);
      case StructureSymbol s -> s.baseType().orElse(null);
      case AssociationSymbol a -> a.baseAssociation().orElse(null);
      case ViewSymbol v -> v.baseView().orElse(null);
      // For an attribute, finds the owner's base and returns the first effective member there that
      // is an attribute with the same name; for attribute Length in class B extending A, this is
      // A's effective Length, and null if A has none or the owner has no base.
      case AttributeSymbol a ->
          a.owner()
              .map(this::declarationBase)
              .map(
                  base ->
                      graph.effectiveMembers(base).stream()
                          .map(EffectiveMember::declaredSymbol)
                          .map(graph::symbol)
                          .flatMap(Optional::stream)
                          .filter(AttributeSymbol.class::isInstance)
                          .filter(symbol -> symbol.name().value().equals(a.name().value()))
                          .map(Symbol::id)
                          .findFirst()
                          .orElse(null))
              .orElse(null);
      case null, default -> null;
    };
  }

  /**
   * True only when the path has an owner and that owner is not of the Viewable kind; an absent
   * owner counts as independent.
   */
  private static boolean dependentOwner(AttributePathType t) {
    return t.owner()
        .filter(owner -> !(owner instanceof AttributePathType.Viewable))
        .isPresent();
  }

  private static TypeRelation allowed(String rule) {
    return new TypeRelation(RelationDecision.ALLOWED, rule, List.of());
  }

  private static TypeRelation disallowed(String rule) {
    return new TypeRelation(RelationDecision.DISALLOWED, rule, List.of());
  }

  /**
   * Runs the extension rules with the language version only when both sides resolve to Known; the
   * context is required non-null but not passed to TypeCompatibility.extend.
   */
  public QueryResult<TypeRelation> canExtend(
      TypeRef derived, TypeRef base, ExtensionContext context, LanguageVersion language) {
    Objects.requireNonNull(context, "context");
    Objects.requireNonNull(language, "language");
    var derivedResolved = resolveAliases(derived);
    var baseResolved = resolveAliases(base);
    if (derivedResolved instanceof QueryResult.Known<EffectiveType> d
        && baseResolved instanceof QueryResult.Known<EffectiveType> b)
      return new QueryResult.Known<>(
          TypeCompatibility.extend(
              graph.type(d.value().effectiveType()).orElseThrow(),
              graph.type(b.value().effectiveType()).orElseThrow(),
              language,
              id ->
                  resolveAliases(new TypeRef(graph.snapshotId(), id))
                      .known()
                      .flatMap(e -> graph.type(e.effectiveType()))
                      .orElse(null),
              this::declarationBase,
              id ->
                  graph
                      .declaredType(id)
                      .flatMap(
                          type ->
                              resolveAliases(new TypeRef(graph.snapshotId(), type)).known())
                      .flatMap(e -> graph.type(e.effectiveType()))
                      .orElse(null),
              this::unit));
    // When either side is not Known, canAssign resolves both again and produces the failure result
    // in its precedence order, so the outcome for failures matches canAssign.
    return canAssign(derived, base, AssignmentContext.NORMAL);
  }

  public QueryResult<TypeRelation> areComparable(
      TypeRef left, TypeRef right, ComparisonOperator operator) {
    var leftResolved = resolveAliases(left);
    var rightResolved = resolveAliases(right);
    if (leftResolved instanceof QueryResult.Known<EffectiveType> l
        && rightResolved instanceof QueryResult.Known<EffectiveType> r) {
      TypeDescriptor leftDescriptor =
          graph.type(l.value().effectiveType()).orElseThrow();
      TypeDescriptor rightDescriptor =
          graph.type(r.value().effectiveType()).orElseThrow();
      // Unlike assignment, the type-id lookup here reads descriptors directly with no alias
      // resolution, while declared types of symbols are still followed through aliases.
      return new QueryResult.Known<>(
          TypeCompatibility.compare(
              leftDescriptor,
              rightDescriptor,
              operator,
              id -> graph.type(id).orElse(null),
              id ->
                  graph
                      .declaredType(id)
                      .flatMap(
                          type -> resolveAliases(new TypeRef(graph.snapshotId(), type)).known())
                      .flatMap(effective -> graph.type(effective.effectiveType()))
                      .orElse(null)));
    }
    // Failure order here is Invalid, then Unresolved, then NotAnalyzed, left before right; unlike
    // canAssign, the unresolved reason and candidates are passed on unchanged.
    if (leftResolved instanceof QueryResult.Invalid<EffectiveType> i)
      return new QueryResult.Invalid<>(i.diagnosticIds());
    if (rightResolved instanceof QueryResult.Invalid<EffectiveType> i)
      return new QueryResult.Invalid<>(i.diagnosticIds());
    if (leftResolved instanceof QueryResult.Unresolved<EffectiveType> u)
      return new QueryResult.Unresolved<>(u.reason(), u.candidates());
    if (rightResolved instanceof QueryResult.Unresolved<EffectiveType> u)
      return new QueryResult.Unresolved<>(u.reason(), u.candidates());
    if (leftResolved instanceof QueryResult.NotAnalyzed<EffectiveType> n)
      return new QueryResult.NotAnalyzed<>(n.reason());
    if (rightResolved instanceof QueryResult.NotAnalyzed<EffectiveType> n)
      return new QueryResult.NotAnalyzed<>(n.reason());
    // Fallback for a result of any other variant.
    return new QueryResult.NotAnalyzed<>(NotAnalyzedReason.PENDING);
  }

  public QueryResult<UnitRelation> compareUnits(SymbolRef left, SymbolRef right) {
    Objects.requireNonNull(left, "left");
    Objects.requireNonNull(right, "right");
    if (!graph.snapshotId().equals(left.snapshot()))
      throw new SnapshotMismatchException(graph.snapshotId(), left.snapshot());
    if (!graph.snapshotId().equals(right.snapshot()))
      throw new SnapshotMismatchException(graph.snapshotId(), right.snapshot());
    var leftSymbol = graph.symbol(left.symbol()).orElse(null);
    var rightSymbol = graph.symbol(right.symbol()).orElse(null);
    // Unknown ids are reported before kinds are checked, so a missing symbol gives UNKNOWN_ID even
    // if the other is not a unit.
    if (leftSymbol == null || rightSymbol == null)
      return new QueryResult.Unresolved<>(UnresolvedReason.UNKNOWN_ID, List.of());
    if (!(leftSymbol instanceof UnitSymbol)
        || !(rightSymbol instanceof UnitSymbol))
      return new QueryResult.Unresolved<>(UnresolvedReason.NOT_A_UNIT, List.of());
    // Units in scopes with unbound references are treated as unknown.
    var incompleteScopes =
        graph.references().stream()
            .filter(r -> !(r.resolution() instanceof BindingResolution.BoundTarget))
            .map(r -> r.originalScope().value())
            .collect(Collectors.toSet());
    // The unit lookup returns null for any id whose value appears among those scope values, hiding
    // that unit from the relation check; an empty result from unitRelation becomes PENDING.
    return TypeCompatibility.unitRelation(
            left.symbol(),
            right.symbol(),
            id ->
                incompleteScopes.contains(id.value())
                    ? null
                    : graph
                        .symbol(id)
                        .filter(UnitSymbol.class::isInstance)
                        .map(UnitSymbol.class::cast)
                        .orElse(null))
        .<QueryResult<UnitRelation>>map(QueryResult.Known::new)
        .orElseGet(() -> new QueryResult.NotAnalyzed<>(NotAnalyzedReason.PENDING));
  }
}
