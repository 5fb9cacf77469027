/*
 * Turns parsed INTERLIS constraint declarations into ConstraintSymbol model objects and checks
 * them, reporting problems through the shared diagnostics. buildConstraint handles one declaration
 * at a time. It first resolves an external constraint's target class or association and remembers
 * it. Then it builds an EXISTENCE, UNIQUE or expression-based definition, binding paths and
 * expressions through the path, expression and type collaborators. validateConstraintNames and
 * externalConstraintTarget read the remembered external targets, so they only see an external
 * target after buildConstraint has processed that declaration. Before that,
 * validateConstraintNames falls back to the declaration's owner.
 */
package guru.interlis.compiler.internal;

import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.model.AlignmentType;
import guru.interlis.model.AssignmentContext;
import guru.interlis.model.AssociationSymbol;
import guru.interlis.model.BlackboxType;
import guru.interlis.model.ClassSymbol;
import guru.interlis.model.CollectionType;
import guru.interlis.model.ConstraintDefinition;
import guru.interlis.model.ConstraintSymbol;
import guru.interlis.model.CoordinateType;
import guru.interlis.model.DomainConstraint;
import guru.interlis.model.EnumerationType;
import guru.interlis.model.EnumerationValue;
import guru.interlis.model.ExistenceConstraint;
import guru.interlis.model.ExpressionId;
import guru.interlis.model.FormattedType;
import guru.interlis.model.FunctionCallExpression;
import guru.interlis.model.FunctionSymbol;
import guru.interlis.model.GeometryType;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.MandatoryConstraint;
import guru.interlis.model.NumericRange;
import guru.interlis.model.NumericType;
import guru.interlis.model.ObjectArgumentType;
import guru.interlis.model.OidKind;
import guru.interlis.model.OidType;
import guru.interlis.model.PathExpression;
import guru.interlis.model.PathStep;
import guru.interlis.model.PlausibilityConstraint;
import guru.interlis.model.ReferenceUsage;
import guru.interlis.model.RelationDecision;
import guru.interlis.model.SetConstraint;
import guru.interlis.model.StructureSymbol;
import guru.interlis.model.StructureValueType;
import guru.interlis.model.SymbolHeader;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.TextType;
import guru.interlis.model.TypeId;
import guru.interlis.model.UniquenessConstraint;
import guru.interlis.model.ViewSymbol;
import guru.interlis.model.internal.TypeCompatibility;
import guru.interlis.source.SourceRange;
import guru.interlis.syntax.ConstraintDeclarationSyntax;
import guru.interlis.syntax.ConstraintKind;
import guru.interlis.syntax.ExpressionSyntax;
import guru.interlis.syntax.ExternalConstraintSyntax;
import guru.interlis.syntax.PathExpressionSyntax;
import guru.interlis.syntax.TopicSyntax;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

final class ConstraintBindings {
  private final SemanticGraphRead state;
  private final SemanticWork work;
  private final IndexedDeclarations index;
  private final SemanticDiagnostics diagnostics;
  private final NameResolver resolver;
  /**
   * Supplier-held collaborators are fetched with get() at every use rather than once in the
   * constructor.
   */
  private final Supplier<ObjectPathBindings> paths;
  private final InheritanceBindings inheritance;
  private final ReferenceBindings references;
  private final Supplier<ExpressionBindings> expressions;
  private final Supplier<TypeBindings> typeBindings;
  private final StructureBindings structures;
  private final Function<DeclInfo, SymbolHeader> symbolHeader;
  /**
   * Maps an external constraint's declaration id to its resolved target class or association.
   * buildConstraint writes an entry only when resolution succeeds, so declarations whose target
   * failed to resolve have no entry and readers fall back to the owner.
   */
  private final Map<SymbolId, SymbolId> externalConstraintTargets = new LinkedHashMap<>();

  ConstraintBindings(
      SemanticGraphRead state,
      SemanticWork work,
      IndexedDeclarations index,
      SemanticDiagnostics diagnostics,
      NameResolver resolver,
      Supplier<ObjectPathBindings> paths,
      InheritanceBindings inheritance,
      ReferenceBindings references,
      Supplier<ExpressionBindings> expressions,
      Supplier<TypeBindings> typeBindings,
      StructureBindings structures,
      Function<DeclInfo, SymbolHeader> symbolHeader) {
    this.state = state;
    this.work = work;
    this.index = index;
    this.diagnostics = diagnostics;
    this.resolver = resolver;
    this.paths = paths;
    this.inheritance = inheritance;
    this.references = references;
    this.expressions = expressions;
    this.typeBindings = typeBindings;
    this.structures = structures;
    this.symbolHeader = symbolHeader;
  }

  /**
   * Reports duplicate ILI24 constraint names per target and topic. Only the second and later
   * occurrences are flagged, in the order set by the sorting below.
   */
  void validateConstraintNames() {
        var names = new LinkedHashMap<ConstraintScope, Set<String>>();
        // Sorting by source id and then start offset makes "first occurrence" deterministic:
        // within one source, the textually earlier declaration wins and the later duplicate is the
        // one reported.
        var declarations =
                index.all().stream()
                        .filter(d -> d.kind() == SymbolKind.CONSTRAINT && d.language() == LanguageVersion.ILI24)
                        .sorted(
                                Comparator.comparing((DeclInfo d) -> d.sourceId().value())
                                        .thenComparingInt(d -> d.syntax().range().startOffset()))
                        .toList();
        for (var declaration : declarations) {
            this.work.checkpoint();
            // An external constraint wraps an ordinary constraint declaration, and the name is
            // taken from the wrapped one.
            var syntax =
                    declaration.syntax() instanceof ExternalConstraintSyntax external
                            ? external.constraint()
                            : (ConstraintDeclarationSyntax) declaration.syntax();
            // Unnamed constraints can never clash, so they are not recorded at all.
            if (syntax.name().isEmpty()) continue;
            // The target is the recorded external target if one exists, otherwise the declaring
            // owner, or null when the declaration has neither.
            SymbolId target =
                    this.externalConstraintTargets.getOrDefault(
                            declaration.id(), declaration.owner().orElse(null));
            var symbol = this.state.symbol(target);
            // Names are only checked for constraints attached to a class, structure, association
            // or view; anything else is skipped without a diagnostic.
            if (!(symbol instanceof ClassSymbol)
                    && !(symbol instanceof StructureSymbol)
                    && !(symbol instanceof AssociationSymbol)
                    && !(symbol instanceof ViewSymbol)) continue;
            // The key pairs the target with the declaration's own topic root. The same name on the
            // same class, declared from two different topics, therefore lands in two scopes and is
            // not a duplicate.
            var scope = new ConstraintScope(target, this.paths.get().scopeRoot(declaration.id()));
            // Set.add returns false when the name is already present in this scope. That marks
            // this declaration as a duplicate and puts the diagnostic on its name range, or on the
            // whole declaration when it has no name range.
            if (!names.computeIfAbsent(scope, ignored -> new LinkedHashSet<>())
                    .add(syntax.name().orElseThrow())) {
                this.diagnostics.emitRule(
                        declaration,
                        "constraint names must be unique within their declaring class",
                        "CONSTRAINT_NAME",
                        declaration.nameRange().orElse(syntax.range()));
            }
        }
  }

  /**
   * Produces the model symbol for one constraint declaration. The EXISTENCE and UNIQUE forms
   * return early. Every other kind shares the boolean-expression path at the end, and problems are
   * reported without aborting construction.
   */
  ConstraintSymbol buildConstraint(DeclInfo decl) {
        Optional<SymbolId> externalTarget = Optional.empty();
        ConstraintDeclarationSyntax syntax;
        if (decl.syntax() instanceof ExternalConstraintSyntax external) {
            syntax = external.constraint();
            // An external constraint may only target a class or an association.
            var targetKinds =
                    Set.of(
                            guru.interlis.model.SymbolKind.CLASS,
                            guru.interlis.model.SymbolKind.ASSOCIATION);
            var resolution = this.resolver.resolve(decl.id(), external.target(), targetKinds);
            externalTarget = resolution.target();
            // For a single-segment name that normal lookup cannot find, a same-named class or
            // association inherited from a base topic is tried. For example, EXTERNAL A inside a
            // topic extending one that declares A still resolves.
            if (resolution.status() == NameResolver.Status.UNRESOLVED
                    && external.target().segments().size() == 1) {
                externalTarget =
                        this.inheritance.baseTopicMember(
                                decl.id(), external.target().text(), targetKinds);
            }
            // Without a target, the name is reported unresolved. An ambiguous lookup is
            // additionally recorded as a resolution in the reference data.
            if (externalTarget.isEmpty()) {
                this.diagnostics.unresolved(external.target());
                if (resolution.status() == NameResolver.Status.AMBIGUOUS) {
                    this.references.recordResolution(
                            decl, external.target(), resolution, ReferenceUsage.EXPRESSION);
                }
            } else {
                var target = externalTarget.orElseThrow();
                this.references.recordReference(
                        decl, external.target(), target, ReferenceUsage.EXPRESSION);
                // The target counts as inherited when looking its own name up as a base-topic
                // member yields exactly this target.
                boolean inherited =
                        this.inheritance
                                .baseTopicMember(
                                        decl.id(),
                                        this.index.byId(target).orElseThrow().name(),
                                        Set.of(
                                                guru.interlis.model.SymbolKind.CLASS,
                                                guru.interlis.model.SymbolKind.ASSOCIATION))
                                .filter(target::equals)
                                .isPresent();
                // An external constraint must share its topic root with its target unless the
                // target was reached through inheritance. Otherwise CONSTRAINT_TARGET_TOPIC is
                // reported, but the symbol is still built with the target.
                if (!Objects.equals(
                                this.paths.get().scopeRoot(decl.id()),
                                this.paths.get().scopeRoot(target))
                        && !inherited) {
                    this.diagnostics.emitRule(
                            decl,
                            "external constraints must be declared in the target's topic",
                            "CONSTRAINT_TARGET_TOPIC");
                }
            }
        } else {
            syntax = (ConstraintDeclarationSyntax) decl.syntax();
        }
        // The target is stored before the body is bound, so validateConstraintNames and
        // externalConstraintTarget see it for this declaration from here on.
        externalTarget.ifPresent(target -> this.externalConstraintTargets.put(decl.id(), target));
        // The contextual object is the starting symbol for unqualified paths and keys below. It
        // can be null, which the global UNIQUE branch tests for.
        var context =
                this.paths
                        .get()
                        .contextualObject(
                                this.expressions.get().expressionContext(decl.id()),
                                this.paths.get().scopeRoot(decl.id()));
        // EXISTENCE form: the source path is bound from the context object. Each target viewable
        // is then resolved, its path is bound starting from that viewable, and the two value types
        // must be existence-compatible.
        if (syntax.existence().isPresent()) {
            var existence = syntax.existence().orElseThrow();
            var source = constraintPath(existence.source(), decl, context, false);
            requireConstraintValue(decl, source, false);
            var targets = new ArrayList<ExistenceConstraint.ExistenceTarget>();
            for (var target : existence.targets()) {
                this.work.checkpoint();
                // EXISTENCE targets may be classes, associations or views, which is wider than the
                // kinds allowed for external constraint targets.
                Set<guru.interlis.model.SymbolKind> targetKinds =
                        Set.of(
                                guru.interlis.model.SymbolKind.CLASS,
                                guru.interlis.model.SymbolKind.ASSOCIATION,
                                guru.interlis.model.SymbolKind.VIEW);
                var resolution =
                        this.resolver.resolve(decl.id(), target.viewable(), targetKinds, false);
                var resolved = resolution.target();
                // Applies the same single-segment base-topic fallback as for external targets.
                if (resolution.status() == NameResolver.Status.UNRESOLVED
                        && target.viewable().segments().size() == 1) {
                    resolved =
                            this.inheritance.baseTopicMember(
                                    decl.id(), target.viewable().text(), targetKinds);
                }
                // An unresolved viewable is dropped from the target list entirely, after its
                // lookup result is recorded and reported.
                if (resolved.isEmpty()) {
                    this.references.recordResolution(
                            decl, target.viewable(), resolution, ReferenceUsage.EXPRESSION);
                    this.diagnostics.unresolved(target.viewable());
                    continue;
                }
                var targetScope = resolved.orElseThrow();
                this.references.recordReference(
                        decl, target.viewable(), targetScope, ReferenceUsage.EXPRESSION);
                var ownerTopic = this.paths.get().scopeRoot(decl.id());
                var targetTopic = this.paths.get().scopeRoot(targetScope);
                // The target topic counts as reachable in several cases: either topic root is
                // missing or is not a TOPIC; topicAvailable accepts it; or some topic in the
                // owner's base chain has a DEPENDS ON clause that resolves to the target topic.
                // For example, owner T2 extends T1 and T1 DEPENDS ON T3, so a target in T3 passes.
                boolean depends =
                        ownerTopic == null
                                || targetTopic == null
                                || index.byId(ownerTopic)
                                        .map(d -> d.kind() != SymbolKind.TOPIC)
                                        .orElse(true)
                                || index.byId(targetTopic)
                                        .map(d -> d.kind() != SymbolKind.TOPIC)
                                        .orElse(true)
                                || this.paths.get().topicAvailable(ownerTopic, targetTopic)
                                || this.inheritance.baseChain(ownerTopic).stream()
                                        .map(index::byId)
                                        .flatMap(Optional::stream)
                                        .filter(d -> d.syntax() instanceof TopicSyntax)
                                        .anyMatch(
                                                d ->
                                                        ((TopicSyntax) d.syntax())
                                                                .dependencies()
                                                                .stream()
                                                                .anyMatch(
                                                                        n ->
                                                                                this.resolver
                                                                                        .resolve(
                                                                                                d
                                                                                                        .id(),
                                                                                                n,
                                                                                                Set
                                                                                                        .of(
                                                                                                                guru
                                                                                                                        .interlis
                                                                                                                        .model
                                                                                                                        .SymbolKind
                                                                                                                        .TOPIC))
                                                                                        .target()
                                                                                        .filter(
                                                                                                targetTopic
                                                                                                        ::equals)
                                                                                        .isPresent()));
                if (!depends) {
                    this.diagnostics.emitRule(
                            decl, "EXISTENCE target topic requires DEPENDS ON", "EXISTENCE_DEPENDS");
                }
                // The target path starts at the resolved viewable, not at the constraint's
                // context.
                var path = constraintPath(target.path(), decl, targetScope, false);
                requireConstraintValue(decl, path, false);
                // Compatibility is only judged when both paths bound cleanly, so an earlier
                // binding error does not produce a follow-up mismatch.
                if (!source.error()
                        && !path.error()
                        && !existenceCompatible(source.typeId(), path.typeId())) {
                    var from = this.typeBindings.get().effectiveDescriptor(source.typeId());
                    var to = this.typeBindings.get().effectiveDescriptor(path.typeId());
                    // When both sides have the same descriptor kind and that kind is GENERIC,
                    // DEFERRED or PENDING, the pair is reported as unsupported instead of as a
                    // type mismatch.
                    boolean familyPending =
                            from.kind() == to.kind()
                                    && switch (from.kind()) {
                                        case GENERIC, DEFERRED, PENDING -> true;
                                        default -> false;
                                    };
                    if (familyPending) {
                        this.diagnostics.emitUnsupported(
                                decl.sourceId(),
                                target.path().range(),
                                "EXISTENCE_TYPE_COMPATIBILITY",
                                "EXISTENCE compatibility for " + from.kind());
                    } else {
                        this.diagnostics.emitTypeMismatch(
                                decl.sourceId(),
                                target.path().range(),
                                this.typeBindings.get().typeName(source.typeId()),
                                this.typeBindings.get().typeName(path.typeId()));
                    }
                }
                // The target is kept even after a path or type diagnostic; only unresolved
                // viewables are left out.
                targets.add(new ExistenceConstraint.ExistenceTarget(targetScope, path.id()));
            }
            return new ConstraintSymbol(
                    this.symbolHeader.apply(decl),
                    new ExistenceConstraint(syntax.name(), source.id(), targets),
                    externalTarget);
        }

        // SET constraints inside a structure are reported, but the symbol is still built below.
        if (syntax.constraintKind() == ConstraintKind.SET
                && decl.owner()
                        .flatMap(this.index::byId)
                        .filter(d -> d.kind() == SymbolKind.STRUCTURE)
                        .isPresent()) {
            this.diagnostics.emitRule(
                    decl, "SET CONSTRAINT is not allowed in a structure", "SET_IN_STRUCTURE");
        }
        // UNIQUE form: the optional condition comes from syntax.expression(), not from where().
        // Keys are either global paths from the context or LOCAL paths under a structure prefix.
        if (syntax.constraintKind() == ConstraintKind.UNIQUENESS) {
            var where =
                    syntax.expression()
                            .map(
                                    e -> {
                                        var condition =
                                                this.expressions
                                                        .get()
                                                        .buildBooleanExpression(e, decl.id());
                                        // A condition that failed to bind is not reported again. A
                                        // bound but non-boolean condition gets a mismatch against
                                        // BOOLEAN, and its id is kept either way.
                                        if (!condition.error()
                                                && !this.typeBindings
                                                        .get()
                                                        .isBoolean(condition.typeId())) {
                                            this.diagnostics.emitTypeMismatch(
                                                    decl.sourceId(),
                                                    e.range(),
                                                    this.typeBindings
                                                            .get()
                                                            .typeName(condition.typeId()),
                                                    "BOOLEAN");
                                        }
                                        return condition.id();
                                    });
            List<ExpressionId> keys = new ArrayList<>();
            var localKeys = new ArrayList<UniquenessConstraint.LocalUniqueness>();
            // LOCAL form: every key is resolved relative to the structure the prefix selects. All
            // keys go into one LocalUniqueness entry, and the global key list ends up empty.
            if (syntax.localPrefix().isPresent()) {
                if (syntax.basket()) {
                    this.diagnostics.emitRule(
                            decl, "UNIQUE cannot combine BASKET and LOCAL", "UNIQUE_KEY");
                }
                var prefix =
                        constraintPath(syntax.localPrefix().orElseThrow(), decl, context, true);
                // structure is null when the prefix's type has no structure target. The keys are
                // then bound from a null start.
                var structure =
                        this.structures.target(
                                this.typeBindings.get().effectiveDescriptor(prefix.typeId()));
                // The missing-structure rule is only reported when the prefix itself bound without
                // error.
                if (!prefix.error() && structure == null) {
                    this.diagnostics.emitRule(
                            decl,
                            "LOCAL prefix must select a structure attribute",
                            "UNIQUE_LOCAL_PREFIX");
                }
                for (var key : syntax.uniqueKeys()) {
                    var field = constraintPath(key, decl, structure, false);
                    // true selects the UNIQUE key rules: no collections, structure values or
                    // OBJECTS arguments.
                    requireConstraintValue(decl, field, true);
                    keys.add(field.id());
                }
                localKeys.add(new UniquenessConstraint.LocalUniqueness(prefix.id(), keys));
                // The LOCAL form stores its keys only inside localKeys, so the global key list
                // passed on is empty.
                keys = List.of();
            } else {
                // A global UNIQUE whose context object is a structure is reported, and the keys
                // are still bound from that context.
                if (context != null
                        && this.index
                                .byId(context)
                                .filter(d -> d.kind() == SymbolKind.STRUCTURE)
                                .isPresent()) {
                    this.diagnostics.emitRule(
                            decl,
                            "global UNIQUE requires identifiable objects",
                            "UNIQUE_STRUCTURE");
                }
                for (var key : syntax.uniqueKeys()) {
                    var path = constraintPath(key, decl, context, false);
                    requireConstraintValue(decl, path, true);
                    keys.add(path.id());
                }
            }
            return new ConstraintSymbol(
                    this.symbolHeader.apply(decl),
                    new UniquenessConstraint(syntax.name(), syntax.basket(), where, keys, localKeys),
                    externalTarget);
        }
        // The WHERE clause is bound for every remaining kind and type-checked as boolean, but only
        // the SET definition below uses it.
        var where =
                syntax.where()
                        .map(
                                e -> {
                                    var condition =
                                            this.expressions
                                                    .get()
                                                    .buildBooleanExpression(e, decl.id());
                                    if (!condition.error()
                                            && !this.typeBindings
                                                    .get()
                                                    .isBoolean(condition.typeId())) {
                                        this.diagnostics.emitTypeMismatch(
                                                decl.sourceId(),
                                                e.range(),
                                                this.typeBindings
                                                        .get()
                                                        .typeName(condition.typeId()),
                                                "BOOLEAN");
                                    }
                                    return condition.id();
                                });
        // A PLAUSIBILITY constraint without its percentage part becomes a MandatoryConstraint over
        // a failed expression. This keeps the later orElseThrow on plausibility() from ever seeing
        // an empty value.
        if (syntax.constraintKind() == ConstraintKind.PLAUSIBILITY
                && syntax.plausibility().isEmpty()) {
            var error = missingConstraintExpression(decl, syntax.range());
            return new ConstraintSymbol(
                    this.symbolHeader.apply(decl),
                    new MandatoryConstraint(syntax.name(), error.id()),
                    externalTarget);
        }
        var expressionOwner = decl.id();
        // A missing expression becomes a failed expression that carries overlapping syntax errors
        // or a new SOURCE_MISSING_CONSTRAINT diagnostic as its causes.
        var expression =
                syntax.expression()
                        .map(e -> this.expressions.get().buildBooleanExpression(e, expressionOwner))
                        .orElseGet(() -> missingConstraintExpression(decl, syntax.range()));
        // A non-boolean body is reported against the range of the whole declaration rather than
        // the expression's own range.
        if (!expression.error() && !this.typeBindings.get().isBoolean(expression.typeId())) {
            this.diagnostics.emitTypeMismatch(
                    decl.sourceId(),
                    syntax.range(),
                    this.typeBindings.get().typeName(expression.typeId()),
                    "BOOLEAN");
        }
        // An ILI24 SET condition must call a function that takes an OBJECTS parameter. If it does
        // not, a mismatch is emitted and the expression is replaced by a failed one that carries
        // that diagnostic as its cause, so later consumers see an error.
        if (!expression.error()
                && this.typeBindings.get().isBoolean(expression.typeId())
                && syntax.constraintKind() == ConstraintKind.SET
                && decl.language() == LanguageVersion.ILI24
                && !hasObjectSetFunction(expression.id())) {
            var cause =
                    this.diagnostics.emitTypeMismatch(
                            decl.sourceId(),
                            this.state.expression(expression.id()).range(),
                            "SET condition without OBJECTS function",
                            "SET condition with OBJECTS function");
            expression =
                    this.expressions
                            .get()
                            .failedFunctionArgument(
                                    this.state.expression(expression.id()).range(), List.of(cause));
        }
        // Any kind not listed, including kinds already handled above, falls back to a
        // MandatoryConstraint over the bound expression.
        ConstraintDefinition definition =
                switch (syntax.constraintKind()) {
                    case MANDATORY -> new MandatoryConstraint(syntax.name(), expression.id());
                    // The percentage is taken as its exact value together with the declared
                    // comparison.
                    case PLAUSIBILITY ->
                            new PlausibilityConstraint(
                                    syntax.name(),
                                    syntax.plausibility().orElseThrow().percentage().exactValue(),
                                    syntax.plausibility().orElseThrow().comparison(),
                                    expression.id());
                    // A domain constraint is built without a name.
                    case DOMAIN -> new DomainConstraint(expression.id());
                    // BASKET in the syntax selects basket scope; otherwise the set constraint is
                    // global.
                    case SET ->
                            new SetConstraint(
                                    syntax.name(),
                                    syntax.basket()
                                            ? SetConstraint.SetConstraintScope.BASKET
                                            : SetConstraint.SetConstraintScope.GLOBAL,
                                    where,
                                    expression.id());
                    default -> new MandatoryConstraint(syntax.name(), expression.id());
                };
        return new ConstraintSymbol(this.symbolHeader.apply(decl), definition, externalTarget);
  }

  /**
   * Breadth-first walk over the expression tree through children(), with seen skipping ids already
   * visited. It returns true at the first function call whose resolved FunctionSymbol has any
   * parameter whose effective type is an OBJECTS argument. Calls whose target is missing or is not
   * a FunctionSymbol never match.
   */
  private boolean hasObjectSetFunction(ExpressionId root) {
        var pending = new ArrayDeque<ExpressionId>();
        var seen = new HashSet<ExpressionId>();
        pending.add(root);
        while (!pending.isEmpty()) {
            this.work.checkpoint();
            var id = pending.removeFirst();
            if (!seen.add(id)) continue;
            var expression = this.state.expression(id);
            if (expression instanceof FunctionCallExpression call
                    && call.targetFunction()
                            .map(this.state::symbol)
                            .filter(FunctionSymbol.class::isInstance)
                            .map(FunctionSymbol.class::cast)
                            .stream()
                            .flatMap(f -> f.parameters().stream())
                            .map(p -> this.typeBindings.get().effectiveDescriptor(p.typeId()))
                            .anyMatch(
                                    t -> t instanceof ObjectArgumentType o && o.objects())) return true;
            pending.addAll(expression.children());
        }
        return false;
  }

  /**
   * Path syntax is bound as an object path from start under a freshly allocated expression id,
   * with localPrefix passed through. Any other expression is bound in the owner's scope, and start
   * is not used.
   */
  private ExpressionBindings.ExpressionResult constraintPath(
        ExpressionSyntax syntax,
        DeclInfo owner,
        SymbolId start,
        boolean localPrefix) {
        if (syntax instanceof PathExpressionSyntax path) {
            return this.paths
                    .get()
                    .pathExpression(
                            this.expressions.get().nextExpressionId(),
                            path,
                            owner.id(),
                            start,
                            localPrefix);
        }
        return this.expressions.get().buildExpression(syntax, owner.id());
  }

  /**
   * Applies the shape rules for UNIQUE keys (unique true) or EXISTENCE paths (unique false).
   * Results that already failed are skipped, and a violation emits one rule diagnostic without
   * changing the result.
   */
  private void requireConstraintValue(
        DeclInfo owner, ExpressionBindings.ExpressionResult result, boolean unique) {
        if (result.error()) return;
        var expression = this.state.expression(result.id());
        var type = this.typeBindings.get().effectiveDescriptor(result.typeId());
        // && binds tighter than ||, so collections are only rejected for UNIQUE, while an OBJECTS
        // argument is rejected in both modes.
        boolean invalid =
                unique && type instanceof CollectionType
                || type instanceof ObjectArgumentType o && o.objects();
        if (unique) {
            invalid |= type instanceof StructureValueType;
        } else {
            // An EXISTENCE value must be a path whose last step is an attribute or index step. Any
            // other final step, or a non-path expression, is rejected.
            invalid |=
                    !(expression instanceof PathExpression p
                            && (p.path().steps().getLast()
                                            instanceof PathStep.AttributeStep
                                    || p.path().steps().getLast()
                                            instanceof PathStep.IndexStep));
        }
        if (invalid) {
            this.diagnostics.emitRule(
                    owner,
                    unique
                            ? "UNIQUE key must be a singular non-structure value"
                            : "EXISTENCE path must select one attribute value",
                    unique ? "UNIQUE_KEY" : "EXISTENCE_PATH");
        }
  }

  /**
   * Decides whether a value of the source type may be checked for existence in a target of the
   * target type. Both types are compared through their effective descriptors, and the rules are
   * tried in order until one applies.
   */
  private boolean existenceCompatible(TypeId source, TypeId target) {
        var actual = this.typeBindings.get().effectiveDescriptor(source);
        var expected = this.typeBindings.get().effectiveDescriptor(target);
        // Two collections match only if they are the same collection kind and their element types
        // match recursively.
        if (actual instanceof CollectionType a && expected instanceof CollectionType e) {
            return a.collectionKind() == e.collectionKind()
                    && existenceCompatible(a.elementType(), e.elementType());
        }
        // A collection that isMany rejects, on either side, is treated as its element type. A
        // single-valued list thus compares like its element type.
        if (actual instanceof CollectionType a && !this.paths.get().isMany(a.cardinality())) {
            actual = this.typeBindings.get().effectiveDescriptor(a.elementType());
        }
        if (expected instanceof CollectionType e && !this.paths.get().isMany(e.cardinality())) {
            expected = this.typeBindings.get().effectiveDescriptor(e.elementType());
        }
        // A descriptor that cannot be resolved is never compatible.
        if (actual == null || expected == null) return false;
        // OID types match when either side is ANY. Otherwise they need the same kind and either no
        // value type on both sides or compatible value types on both.
        if (actual instanceof OidType a && expected instanceof OidType e) {
            return a.oidKind() == OidKind.ANY
                    || e.oidKind() == OidKind.ANY
                    || a.oidKind() == e.oidKind()
                            && (a.valueType().isEmpty() && e.valueType().isEmpty()
                                    || a.valueType().isPresent()
                                            && e.valueType().isPresent()
                                            && existenceCompatible(
                                                    a.valueType().orElseThrow(),
                                                    e.valueType().orElseThrow()));
        }
        if (actual.id().equals(expected.id())) return true;
        // A geometry checked against a coordinate compares through its vertex domain. Without a
        // vertex domain, actual becomes null and no typed rule below applies.
        if (actual instanceof GeometryType geometryType && expected instanceof CoordinateType) {
            actual =
                    geometryType
                            .vertexDomain()
                            .map(this.state::declaredType)
                            .map(this.typeBindings.get()::effectiveDescriptor)
                            .orElse(null);
        }
        // Numbers only need matching range metadata, so 0..10 [m] and 0..100 [m] are compatible
        // when their other range properties also agree.
        if (actual instanceof NumericType a && expected instanceof NumericType e) {
            return numericValueCompatible(a.range(), e.range());
        }
        if (actual instanceof TextType && expected instanceof TextType) return true;
        // Coordinates need equal dimension count, multi-coordinate flag and reference system, plus
        // each axis compatible by the same numeric rule.
        if (actual instanceof CoordinateType a && expected instanceof CoordinateType e) {
            if (a.dimensions() != e.dimensions()
                    || a.multiCoordinate() != e.multiCoordinate()
                    || !a.referenceSystem().equals(e.referenceSystem())) return false;
            for (int i = 0; i < a.dimensions(); i++)
                if (!numericValueCompatible(a.axes().get(i), e.axes().get(i))) return false;
            return true;
        }
        if (actual instanceof AlignmentType a && expected instanceof AlignmentType e) {
            return a.alignment() == e.alignment();
        }
        if (actual instanceof BlackboxType a && expected instanceof BlackboxType e) {
            return a.blackboxKind() == e.blackboxKind();
        }
        if (actual instanceof FormattedType a && expected instanceof FormattedType e) {
            // If either formatted type is predefined, both must name the same predefined format.
            if (a.predefined().isPresent() || e.predefined().isPresent()) {
                return a.predefined().equals(e.predefined());
            }
            // Otherwise the structure and every part's attribute, width, format and literal must
            // be equal, in the same order.
            return a.structure().equals(e.structure())
                    && a
                            .parts()
                            .stream()
                            .map(p -> List.of(p.attribute(), p.width(), p.format(), p.literal()))
                            .toList()
                            .equals(
                                    e.parts().stream()
                                            .map(
                                                    p ->
                                                            List.of(
                                                                    p.attribute(),
                                                                    p.width(),
                                                                    p.format(),
                                                                    p.literal()))
                                            .toList());
        }
        if (actual instanceof EnumerationType a && expected instanceof EnumerationType e) {
            // Enumerations match when TypeCompatibility relates them, or when both have the same
            // ordered and circular flags and identical value paths in the same order.
            return TypeCompatibility.relatedEnumerations(
                            a, e, this.typeBindings.get()::effectiveDescriptor)
                    || (a.ordered() == e.ordered()
                            && a.circular() == e.circular()
                            && a
                                    .values()
                                    .stream()
                                    .map(EnumerationValue::path)
                                    .toList()
                                    .equals(
                                            e.values()
                                                    .stream()
                                                    .map(EnumerationValue::path)
                                                    .toList()));
        }
        // Every other pair defers to the normal assignment rule and counts only an ALLOWED
        // decision.
        return this.typeBindings
                        .get()
                        .assignment(actual, expected, AssignmentContext.NORMAL)
                        .decision()
                == RelationDecision.ALLOWED;
  }

  /**
   * Compares only unit, reference system, direction and circularity; nothing else of the range
   * takes part.
   */
  private boolean numericValueCompatible(NumericRange a, NumericRange b) {
        return a.unit().equals(b.unit())
                && a.referenceSystem().equals(b.referenceSystem())
                && a.direction() == b.direction()
                && a.circular() == b.circular();
  }

  // Uses syntax errors overlapping the range as causes; reports a new rule error only when none exist.
  private ExpressionBindings.ExpressionResult missingConstraintExpression(
        DeclInfo owner, SourceRange range) {
        // A syntax error counts as a cause when it is in the same source and revision and its
        // range overlaps the given one, with touching endpoints included. For example, an error at
        // 10–12 overlaps a range at 12–20.
        var causes =
                this.diagnostics.syntaxErrors().stream()
                        .filter(
                                d ->
                                        d.primaryRange()
                                                .filter(
                                                        r ->
                                                                r.source().equals(range.source())
                                                                        && r.revision()
                                                                                .equals(
                                                                                        range
                                                                                                .revision())
                                                                        && r.startOffset()
                                                                                <= range
                                                                                        .endOffset()
                                                                        && r.endOffset()
                                                                                >= range
                                                                                        .startOffset())
                                                .isPresent())
                        .map(Diagnostic::id)
                        .toList();
        if (causes.isEmpty()) {
            causes =
                    List.of(
                            this.diagnostics.emitRule(
                                    owner,
                                    "constraint syntax is incomplete",
                                    "SOURCE_MISSING_CONSTRAINT",
                                    range));
        }
        // The failed expression gets a fresh id and the collected causes, so users of the
        // constraint see an error result rather than an absent expression.
        return this.expressions
                .get()
                .failedValueExpression(this.expressions.get().nextExpressionId(), range, causes);
  }

  /**
   * Returns the recorded external target, or fallback for non-external constraints and for
   * external ones whose target did not resolve or has not been built yet.
   */
  SymbolId externalConstraintTarget(SymbolId constraint, SymbolId fallback) {
        return this.externalConstraintTargets.getOrDefault(constraint, fallback);
  }
}
