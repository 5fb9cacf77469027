/*
 * Typed expression node for a function call, holding the function name, an optionally resolved
 * target function, the argument expressions as children, and argument paths keyed by argument
 * index. The constructor checks each path against the children and stores the paths sorted by
 * index, so iterating argumentPaths visits them in ascending argument order.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/** Immutable expression node whose call participants are ordered by their source roles. */
public record FunctionCallExpression(
    ExpressionId id, TypeId typeId, ExpressionTypeState typeState, SourceRange range,
    List<ExpressionId> children, String functionName, Optional<SymbolId> targetFunction,
    Map<Integer, FunctionCallExpression.ArgumentPath> argumentPaths) implements TypedExpression {

  public record ArgumentPathStep(
      String name, SourceRange range, boolean associationAccess,
      Optional<QualifiedName> associationQualifier, Optional<PathIndex> index) {
    public ArgumentPathStep {
      java.util.Objects.requireNonNull(name);
      java.util.Objects.requireNonNull(range);
      java.util.Objects.requireNonNull(associationQualifier);
      java.util.Objects.requireNonNull(index);
    }
  }

  public record ArgumentPath(
      List<ArgumentPathStep> steps, int rootArgument, TypeId expectedType,
      Optional<ExpressionId> binding) {
    /**
     * The canonical constructor is written out in full. It copies steps, requires the steps to be
     * non-empty and rootArgument to be zero or more, and checks all of this before any field is
     * set.
     */
    public ArgumentPath(
        List<ArgumentPathStep> steps, int rootArgument, TypeId expectedType,
        Optional<ExpressionId> binding) {
      steps = List.copyOf(steps);
      java.util.Objects.requireNonNull(expectedType);
      java.util.Objects.requireNonNull(binding);
      if (steps.isEmpty() || rootArgument < 0)
        throw new IllegalArgumentException("invalid argument path");
      this.steps = steps;
      this.rootArgument = rootArgument;
      this.expectedType = expectedType;
      this.binding = binding;
    }
  }

  public FunctionCallExpression {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(typeId, "typeId");
    Objects.requireNonNull(typeState, "typeState");
    Objects.requireNonNull(range, "range");
    // Children is copied first, because the argument-path keys below are checked against the size
    // of this copy.
    children = List.copyOf(Objects.requireNonNull(children, "children"));
    Objects.requireNonNull(functionName, "functionName");
    targetFunction = Objects.requireNonNull(targetFunction, "targetFunction");
    Objects.requireNonNull(argumentPaths, "argumentPaths");
    var ordered = new TreeMap<Integer, ArgumentPath>();
    for (var entry : argumentPaths.entrySet()) {
      // Each key must be a valid child index; for example, with three children, keys 0 to 2 pass
      // and 3 throws.
      if (entry.getKey() < 0 || entry.getKey() >= children.size())
        throw new IllegalArgumentException("argument path index outside arguments");
      // A null path value throws here rather than being stored.
      var path = Objects.requireNonNull(entry.getValue());
      // A path's root argument must come before the argument it is attached to; for example, a
      // path under key 2 may root at 0 or 1 but not at 2.
      if (path.rootArgument() >= entry.getKey())
        throw new IllegalArgumentException("path root must precede its string argument");
      ordered.put(entry.getKey(), path);
    }
    // The TreeMap sorts by key. An empty input becomes Map.of(), and otherwise callers get a
    // read-only view of the sorted copy, so the caller's map is never kept.
    argumentPaths = ordered.isEmpty()
        ? Map.of() : Collections.unmodifiableMap(ordered);
  }
}
