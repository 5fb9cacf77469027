/*
 * Binds the actual arguments of a function call against the function's formal parameters and
 * checks them. Arguments are first built in dependency order, so that a parameter whose
 * attribute-path type is owned by another argument is resolved only after that argument, and
 * cycles and failed dependencies are reported. The bound arguments are then checked for MANDATORY
 * violations, attribute-path owner and value compatibility, and, for the AREAS_TEXT rule, constant
 * TEXT paths, which are parsed and bound against the roots of an earlier argument. A call's return
 * type can also be specialised when it is an attribute path owned by one of its arguments. Fresh
 * types are registered through the type bindings, and checkpoints are taken in every loop and
 * recursion through the shared work object.
 */
package guru.interlis.compiler.internal;

import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.diagnostics.Severity;
import guru.interlis.model.AssignmentContext;
import guru.interlis.model.AttributePathType;
import guru.interlis.model.ClassValueType;
import guru.interlis.model.CollectionType;
import guru.interlis.model.ExpressionId;
import guru.interlis.model.FunctionCallExpression;
import guru.interlis.model.FunctionParameter;
import guru.interlis.model.FunctionSymbol;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.LiteralExpression;
import guru.interlis.model.ObjectArgumentType;
import guru.interlis.model.Origin;
import guru.interlis.model.QualifiedName;
import guru.interlis.model.ReferenceType;
import guru.interlis.model.RelationDecision;
import guru.interlis.model.StructureValueType;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.SymbolValueExpression;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeId;
import guru.interlis.model.TypedExpression;
import guru.interlis.model.internal.TypeCompatibility;
import guru.interlis.source.SourceRange;
import guru.interlis.syntax.AttributeConstantExpressionSyntax;
import guru.interlis.syntax.ExpressionSyntax;
import guru.interlis.syntax.FragmentSnapshot;
import guru.interlis.syntax.ParenthesizedExpressionSyntax;
import guru.interlis.syntax.PathExpressionSyntax;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

final class FunctionBindings {

  private final SemanticGraphRead state;
  private final SemanticWork work;
  private final IndexedDeclarations index;
  private final SemanticDiagnostics diagnostics;
  /**
   * Obtained through the supplier on every use rather than held as a direct reference; all
   * expression building goes through it.
   */
  private final Supplier<ExpressionBindings> expressions;
  private final TypeBindings typeBindings;
  private final ObjectPathBindings pathBindings;
  /**
   * Decides whether two bound expressions denote the same value; used only when an actual
   * attribute path owned by a class attribute is matched against a formal owned by an argument.
   */
  private final BiPredicate<ExpressionId, ExpressionId> sameBoundExpression;

  FunctionBindings(
      SemanticGraphRead state,
      SemanticWork work,
      IndexedDeclarations index,
      SemanticDiagnostics diagnostics,
      Supplier<ExpressionBindings> expressions,
      TypeBindings typeBindings,
      ObjectPathBindings pathBindings,
      BiPredicate<ExpressionId, ExpressionId> sameBoundExpression) {
    this.state = state;
    this.work = work;
    this.index = index;
    this.diagnostics = diagnostics;
    this.expressions = expressions;
    this.typeBindings = typeBindings;
    this.pathBindings = pathBindings;
    this.sameBoundExpression = sameBoundExpression;
  }

  /**
   * Outcome of binding: whether any argument check failed, and the parsed area paths keyed by
   * argument position.
   */
  record Result(boolean error, Map<Integer, FunctionCallExpression.ArgumentPath> paths) {
    Result {
      // Copies the map immutably, so the caller's LinkedHashMap can't change the result later.
      paths = Map.copyOf(paths);
    }

    static Result empty() {
      return new Result(false, Map.of());
    }
  }

  /**
   * Builds every argument expression, with dependencies built first. Argument i depends on
   * argument d when parameter i's formal type is an attribute path owned by argument d of the same
   * function. With parameter 2 owned by argument 0, resolving i=2 builds 0 and then 2. Entries
   * beyond the parameter list have no dependency and are built plainly.
   */
  List<ExpressionBindings.ExpressionResult> arguments(
      FunctionSymbol function,
      List<ExpressionSyntax> syntax,
      DeclInfo owner,
      BuiltinFunctions.Rule rule) {
    // Without a resolved function there are no parameters to order by, so each argument is built
    // in source order.
    if (function == null) {
      return syntax.stream().map(s -> expressions.get().buildExpression(s, owner.id())).toList();
    }
    var values = new ExpressionBindings.ExpressionResult[syntax.size()];
    // A view backed by the array, so argumentRoots sees each entry as soon as it is filled, and
    // still-unbuilt positions read as null.
    List<ExpressionBindings.ExpressionResult> arguments = Arrays.asList(values);
    for (int i = 0; i < values.length; i++) {
      work.checkpoint();
      var chain = new ArrayList<Integer>();
      var active = new HashSet<Integer>();
      int current = i;
      // Follows the dependency chain from i until it reaches an argument that is already built,
      // has no dependency, or points outside the argument list.
      while (values[current] == null) {
        work.checkpoint();
        // Revisiting a position means a cycle. With 0 depending on 1 and 1 on 0, the chain is [0,
        // 1]; the walk returns to 0, which gets a failed result with the cycle diagnostic, and 1
        // is later blocked by it.
        if (!active.add(current)) {
          DiagnosticId cause =
              diagnostics.emitRule(
                  owner,
                  "cyclic actual attribute argument dependency",
                  "FUNCTION_ARGUMENT_CYCLE",
                  syntax.get(current).range());
          values[current] =
              expressions
                  .get()
                  .failedFunctionArgument(syntax.get(current).range(), List.of(cause));
          break;
        }
        chain.add(current);
        int dependency = dependency(function, current);
        // The walk stops here when the dependency is already built, so the chain holds only
        // positions that still need building.
        if (dependency < 0 || dependency >= values.length || values[dependency] != null) {
          break;
        }
        current = dependency;
      }
      // Builds the chain from its end backwards, so every dependency is built before the argument
      // that depends on it.
      for (int n = chain.size() - 1; n >= 0; n--) {
        work.checkpoint();
        int position = chain.get(n);
        if (values[position] != null) {
          continue;
        }
        TypeDescriptor formal =
            position < function.parameters().size()
                ? typeBindings.effectiveDescriptor(function.parameters().get(position).typeId())
                : null;
        // A dependency that failed blocks this argument instead of letting it be built against an
        // erroneous owner, so the error isn't reported twice.
        int priorDependency = dependency(function, position);
        if (priorDependency >= 0
            && priorDependency < values.length
            && values[priorDependency] != null
            && values[priorDependency].error()) {
          values[position] =
              expressions
                  .get()
                  .blockedFunctionArgument(
                      syntax.get(position).range(), values[priorDependency], owner);
          continue;
        }
        ExpressionSyntax expression = syntax.get(position);
        // Parentheses are stripped only to detect a bare attribute constant; the build itself
        // still uses the original syntax.
        while (expression instanceof ParenthesizedExpressionSyntax parenthesized) {
          work.checkpoint();
          expression = parenthesized.inner();
        }
        List<SymbolId> roots =
            formal instanceof AttributePathType attribute
                ? argumentRoots(attribute, position, function, arguments, rule)
                : List.of();
        // An attribute constant with no viewable is resolved in the context of the single owner
        // root. With zero or several roots, or any other expression, the argument is built
        // normally.
        values[position] =
            expression instanceof AttributeConstantExpressionSyntax constant
                    && constant.viewable().isEmpty()
                    && roots.size() == 1
                ? expressions
                    .get()
                    .contextualAttributeConstant(constant, owner.id(), roots.getFirst())
                : expressions.get().buildExpression(syntax.get(position), owner.id());
      }
    }
    return List.copyOf(arguments);
  }

  /**
   * Returns the index of the argument that owns this parameter's attribute-path type, or -1 when
   * the position is past the parameter list, the type is not an attribute path, or its owner is
   * not an argument of this same function.
   */
  private int dependency(FunctionSymbol function, int position) {
    if (position >= function.parameters().size()) {
      return -1;
    }
    TypeDescriptor formal =
        typeBindings.effectiveDescriptor(function.parameters().get(position).typeId());
    return formal instanceof AttributePathType attribute
            && attribute.owner().orElse(null) instanceof AttributePathType.Argument argument
            && argument.function().equals(function.id())
        ? argument.index()
        : -1;
  }

  /**
   * Specialises an attribute-path return type owned by one of the call's arguments to that
   * argument's actual owner, registering a new type at the call range that keeps the declared
   * restrictions. Any other return type is returned unchanged.
   */
  TypeId returnType(
      FunctionSymbol function, List<ExpressionBindings.ExpressionResult> arguments, SourceRange range) {
    TypeDescriptor descriptor = typeBindings.effectiveDescriptor(function.returnType());
    // Falls back to the declared return type unless it depends on an argument of this function
    // that was actually supplied.
    if (!(descriptor instanceof AttributePathType attribute)
        || !(attribute.owner().orElse(null)
            instanceof AttributePathType.Argument dependency)
        || !dependency.function().equals(function.id())
        || dependency.index() >= arguments.size()) {
      return function.returnType();
    }
    ExpressionBindings.ExpressionResult actual = arguments.get(dependency.index());
    AttributePathType.Owner newOwner;
    // A class-valued argument naming a class, structure, association or view becomes that
    // viewable. Any other class-valued expression becomes the owner through its expression id. The
    // kind comes from the index first and the semantic graph second.
    if (typeBindings.effectiveDescriptor(actual.typeId()) instanceof ClassValueType) {
      TypedExpression value = state.expression(actual.id());
      if (value instanceof SymbolValueExpression symbol
          && Set.of(
                  SymbolKind.CLASS,
                  SymbolKind.STRUCTURE,
                  SymbolKind.ASSOCIATION,
                  SymbolKind.VIEW)
              .contains(
                  index
                      .byId(symbol.target())
                      .map(DeclInfo::kind)
                      .orElseGet(() -> state.symbol(symbol.target()).kind()))) {
        newOwner = new AttributePathType.Viewable(symbol.target());
      } else {
        newOwner = new AttributePathType.ClassAttribute(actual.id());
      }
    } else {
      // Other argument types must resolve to exactly one root; with none or several there is no
      // single owner, and the declared type stays.
      List<SymbolId> roots = roots(actual.typeId(), new HashSet<>());
      if (roots.size() != 1) {
        return function.returnType();
      }
      newOwner = new AttributePathType.Viewable(roots.getFirst());
    }
    TypeId id = typeBindings.nextTypeId();
    typeBindings.defineType(
        new AttributePathType(
            id, new Origin.DeclaredOrigin(range), Optional.of(newOwner), attribute.restrictions()));
    return id;
  }

  /**
   * Finds the object types that own the attribute parameter at a position. For AREAS_ATTRIBUTE,
   * when argument 1 is undefined, the attribute at position 2 is taken relative to argument 0
   * instead of its declared owner.
   */
  private List<SymbolId> argumentRoots(
      AttributePathType attribute,
      int position,
      FunctionSymbol function,
      List<ExpressionBindings.ExpressionResult> arguments,
      BuiltinFunctions.Rule rule) {
    // Checks for null because, while arguments are still being built, argument 1 may not be filled
    // yet.
    if (rule == BuiltinFunctions.Rule.AREAS_ATTRIBUTE
        && position == 2
        && arguments.size() > 1
        && arguments.get(1) != null
        && undefined(arguments.get(1))) {
      return roots(arguments.getFirst().typeId(), new HashSet<>());
    }
    return ownerRoots(attribute.owner(), function, arguments, new HashSet<>());
  }

  /**
   * Checks each supplied argument against its parameter and emits rule diagnostics. Extra
   * arguments or parameters beyond the shorter list are not examined here. For AREAS_TEXT, TEXT
   * path arguments are also parsed and bound into argument paths.
   */
  Result bind(
      FunctionSymbol function,
      List<ExpressionBindings.ExpressionResult> arguments,
      DeclInfo owner,
      SourceRange range,
      BuiltinFunctions.Rule rule) {
    boolean error = false;
    var paths = new LinkedHashMap<Integer, FunctionCallExpression.ArgumentPath>();
    for (int i = 0; i < Math.min(function.parameters().size(), arguments.size()); i++) {
      work.checkpoint();
      TypeDescriptor formal =
          typeBindings.effectiveDescriptor(function.parameters().get(i).typeId());
      var actual = arguments.get(i);
      // Arguments that already failed were reported when they were built, so they are neither
      // checked nor counted as an error again.
      if (actual.error()) {
        continue;
      }
      boolean undefinedValue =
          TypeCompatibility.isUndefined(typeBindings.effectiveDescriptor(actual.typeId()));
      // An undefined value passed to a MANDATORY parameter is an error, whatever the formal type
      // is.
      if (undefinedValue && function.parameters().get(i).mandatory()) {
        error = true;
        diagnostics.emitRule(
            owner,
            "MANDATORY function parameter excludes undefined",
            "FUNCTION_ARGUMENT_MANDATORY",
            state.expression(actual.id()).range());
        continue;
      }
      boolean areas =
          rule == BuiltinFunctions.Rule.AREAS_ATTRIBUTE
              || rule == BuiltinFunctions.Rule.AREAS_TEXT;
      // In both area rules argument 1 may be left undefined, which makes the later arguments
      // relative to argument 0.
      if (areas && i == 1 && undefined(actual)) {
        continue;
      }
      // Attribute-path parameters are checked for owner and value compatibility only; an undefined
      // value is accepted because MANDATORY was already checked.
      if (formal instanceof AttributePathType attribute) {
        if (undefinedValue) {
          continue;
        }
        List<SymbolId> roots = argumentRoots(attribute, i, function, arguments, rule);
        boolean valid =
            attributeMatches(actual.typeId(), attribute, roots, function, arguments);
        if (!valid) {
          error = true;
          diagnostics.emitRule(
              owner,
              "attribute argument has an incompatible owner or value type",
              "FUNCTION_ATTRIBUTE",
              state.expression(actual.id()).range());
        }
        continue;
      }
      // AREAS_TEXT paths after argument 0 are relative to an earlier argument.
      if (rule == BuiltinFunctions.Rule.AREAS_TEXT && i > 0) {
        // Argument 1 is rooted at argument 0. A later argument is rooted at argument 1 unless that
        // is undefined, in which case it is rooted at argument 0. So i=2 uses root 1 when argument
        // 1 is defined, otherwise root 0.
        int root = i != 1 && !undefined(arguments.get(1)) ? 1 : 0;
        TypedExpression value = state.expression(actual.id());
        // The path must be a non-empty text literal, because it is parsed at compile time.
        if (!(value instanceof LiteralExpression literal) || literal.textValue().isEmpty()) {
          error = true;
          diagnostics.emitRule(
              owner,
              "area path argument requires a constant TEXT path",
              "FUNCTION_PATH_CONSTANT",
              value.range());
          continue;
        }
        FragmentSnapshot fragment = pathBindings.parsePathLiteral(literal.range(), owner.language());
        // A literal that doesn't parse completely into a single path expression without errors
        // marks the call as failed, without a rule diagnostic being emitted here.
        if (!fragment.consumedEntireFragment()
            || fragment.diagnostics().stream()
                .anyMatch(d -> d.severity() == Severity.ERROR)
            || !(fragment.root() instanceof PathExpressionSyntax path)) {
          error = true;
          continue;
        }
        // When the root argument was itself a bound path, its roots come from that path's bound
        // value type rather than from the TEXT literal's type. Paths are added in ascending
        // position, so root 1 is already present when i=2 is reached.
        FunctionCallExpression.ArgumentPath dependency = paths.get(root);
        List<SymbolId> roots =
            dependency == null
                ? roots(arguments.get(root).typeId(), new HashSet<>())
                : dependency
                    .binding()
                    .map(state::expression)
                    .map(e -> roots(e.typeId(), new HashSet<>()))
                    .orElseGet(List::of);
        TypeId expected = areaPathType(i, owner.language());
        Optional<ExpressionId> binding = Optional.empty();
        // With no roots the path is recorded unbound; otherwise it is bound in the common object
        // scope and its value type must be assignable to the builtin's expected type.
        if (!roots.isEmpty()) {
          SymbolId scope = pathBindings.commonObjectScope(roots);
          if (scope == null) {
            error = true;
            diagnostics.emitRule(
                owner,
                "path roots have no common object context",
                "FUNCTION_PATH_OWNER",
                literal.range());
            continue;
          }
          ExpressionBindings.ExpressionResult bound =
              pathBindings.valuePath(path, owner.id(), scope);
          binding = Optional.of(bound.id());
          if (bound.error()) {
            error = true;
          } else if (!assign(bound.typeId(), expected)) {
            error = true;
            diagnostics.emitRule(
                owner,
                "area path has an incompatible value type",
                "FUNCTION_PATH_TYPE",
                literal.range());
          }
        }
        // The syntactic steps are recorded whether or not binding succeeded, with association
        // qualifiers converted to qualified names.
        List<FunctionCallExpression.ArgumentPathStep> steps =
            path.segments().stream()
                .map(
                    s ->
                        new FunctionCallExpression.ArgumentPathStep(
                            s.name().text(),
                            s.range(),
                            s.associationAccess(),
                            s.associationQualifier()
                                .map(n -> new QualifiedName(
                                    n.segments().stream().map(s2 -> s2.text()).toList())),
                            s.index()))
                .toList();
        paths.put(i, new FunctionCallExpression.ArgumentPath(steps, root, expected, binding));
      }
    }
    return new Result(error, paths);
  }

  /**
   * Gives the value type expected at an area path position: the first restriction of that
   * position's formal in the language's areAreas declaration. This assumes the builtin exists and
   * the parameter is an attribute path; otherwise it throws.
   */
  private TypeId areaPathType(int index, LanguageVersion language) {
    BuiltinFunctions.Signature signature = BuiltinFunctions.find("areAreas").orElseThrow();
    TypeId formal =
        expressions
            .get()
            .builtinDeclaration(signature, language)
            .parameters()
            .get(index)
            .typeId();
    return ((AttributePathType) typeBindings.effectiveDescriptor(formal)).restrictions().getFirst();
  }

  private boolean undefined(ExpressionBindings.ExpressionResult argument) {
    return TypeCompatibility.isUndefined(typeBindings.effectiveDescriptor(argument.typeId()));
  }

  /**
   * Resolves an attribute-path owner to root symbols: a viewable is its own root, and a class
   * attribute or an argument of this function contributes the roots of its type. An argument of
   * another function, or one past the supplied list, yields none.
   */
  private List<SymbolId> ownerRoots(
      Optional<AttributePathType.Owner> owner,
      FunctionSymbol function,
      List<ExpressionBindings.ExpressionResult> arguments,
      Set<TypeId> visited) {
    if (owner.isEmpty()) {
      return List.of();
    }
    return switch (owner.orElseThrow()) {
      case AttributePathType.Viewable viewable -> List.of(viewable.target());
      case AttributePathType.ClassAttribute classAttribute ->
          roots(state.expression(classAttribute.path()).typeId(), visited);
      case AttributePathType.Argument argument ->
          argument.function().equals(function.id())
                  && argument.index() < arguments.size()
              ? roots(arguments.get(argument.index()).typeId(), visited)
              : List.of();
    };
  }

  /**
   * The actual argument must itself be an attribute path. Its owner must match the expected
   * owners, and each of its value restrictions must be assignable to at least one formal
   * restriction.
   */
  private boolean attributeMatches(
      TypeId actual,
      AttributePathType formal,
      List<SymbolId> owners,
      FunctionSymbol function,
      List<ExpressionBindings.ExpressionResult> arguments) {
    if (!(typeBindings.effectiveDescriptor(actual) instanceof AttributePathType attribute)) {
      return false;
    }
    // An attribute path taken from the very expression passed as the owning argument matches,
    // whatever the computed owners are.
    boolean sameDependentValue =
        attribute.owner().orElse(null) instanceof AttributePathType.ClassAttribute path
            && formal.owner().orElse(null) instanceof AttributePathType.Argument argument
            && argument.function().equals(function.id())
            && argument.index() < arguments.size()
            && sameBoundExpression.test(path.path(), arguments.get(argument.index()).id());
    // Otherwise, when owners are known, the actual must be owned by a viewable equal to every
    // owner. So two different owner roots can never both match.
    if (!sameDependentValue
        && !owners.isEmpty()
        && (!(attribute.owner().orElse(null)
                instanceof AttributePathType.Viewable value)
            || owners.stream().anyMatch(owner -> !owner.equals(value.target())))) {
      return false;
    }
    // An unrestricted formal accepts any attribute path; a restricted formal rejects an
    // unrestricted actual.
    return formal.restrictions().isEmpty()
        || !attribute.restrictions().isEmpty()
            && attribute.restrictions().stream()
                .allMatch(
                    source ->
                        formal.restrictions().stream().anyMatch(target -> assign(source, target)));
  }

  /**
   * Treats only an ALLOWED decision in function-argument context as assignable; every other
   * decision counts as incompatible.
   */
  private boolean assign(TypeId source, TypeId target) {
    return typeBindings
            .assignment(
                typeBindings.effectiveDescriptor(source),
                typeBindings.effectiveDescriptor(target),
                AssignmentContext.FUNCTION_ARGUMENT)
            .decision()
        == RelationDecision.ALLOWED;
  }

  /**
   * Collects the object or viewable symbols that a type ultimately refers to, by looking through
   * collections and attribute paths. Unknown kinds of type yield an empty list.
   */
  private List<SymbolId> roots(TypeId id, Set<TypeId> visited) {
    work.checkpoint();
    // A type already seen on this path yields nothing, so cyclic type definitions end the
    // recursion.
    if (!visited.add(id)) {
      return List.of();
    }
    TypeDescriptor type = typeBindings.effectiveDescriptor(id);
    // Explicit restrictions take precedence; an unrestricted object argument falls back to its
    // base, if any.
    if (type instanceof ObjectArgumentType object) {
      return object.restrictions().isEmpty()
          ? object.base().stream().toList()
          : object.restrictions();
    }
    if (type instanceof ReferenceType reference) {
      return reference.targetRoots();
    }
    if (type instanceof StructureValueType structure) {
      return structure.targetRoots();
    }
    if (type instanceof ClassValueType value) {
      return value.restrictions();
    }
    if (type instanceof CollectionType collection) {
      return roots(collection.elementType(), visited);
    }
    if (type instanceof AttributePathType attribute) {
      // Each restriction gets its own copy of the visited set, so a type shared by two branches
      // still contributes to both, and duplicate roots are removed.
      return attribute.restrictions().stream()
          .flatMap(t -> roots(t, new HashSet<>(visited)).stream())
          .distinct()
          .toList();
    }
    return List.of();
  }
}
