/*
 * Holds a partial closure when some roots or dependencies could not be pinned down; it keeps the
 * whole source set and every fact found so far, and reports itself as not complete.
 */
package guru.interlis.workspace.resolution;

import guru.interlis.compiler.ModelLocation;
import guru.interlis.compiler.SourceSet;

import java.util.List;
import java.util.Objects;

/** Immutable closure reachability facts preserve partial sources without manufacturing edges. */
public record IncompleteClosure(
    SourceSet partialSourceSet,
    List<PendingSourceRequest> pendingFetches,
    ResolutionTrace trace,
    List<ResolutionDependency> dependencies,
    List<ResolutionDependency> negativeDependencies,
    List<ModelLocation> rootLocations)
    implements PreparedClosure {
  /**
   * Convenience form that leaves rootLocations empty.
   */
  public IncompleteClosure(
      SourceSet sourceSet,
      List<PendingSourceRequest> pendingFetches,
      ResolutionTrace trace,
      List<ResolutionDependency> dependencies,
      List<ResolutionDependency> negativeDependencies) {
    this(sourceSet, pendingFetches, trace, dependencies, negativeDependencies, List.of());
  }

  public IncompleteClosure {
    Objects.requireNonNull(partialSourceSet, "partialSourceSet");
    pendingFetches = List.copyOf(Objects.requireNonNull(pendingFetches, "pendingFetches"));
    Objects.requireNonNull(trace, "trace");
    // rootLocations is copied like the other lists, and List.copyOf rejects null, so a null list
    // or element fails here.
    rootLocations = List.copyOf(rootLocations);
    dependencies = List.copyOf(Objects.requireNonNull(dependencies, "dependencies"));
    negativeDependencies =
        List.copyOf(Objects.requireNonNull(negativeDependencies, "negativeDependencies"));
  }

  @Override
  public SourceSet sourceSet() {
    return partialSourceSet;
  }

  @Override
  public boolean complete() {
    // Always false, which is how callers tell this closure from ResolvedClosure through
    // PreparedClosure.
    return false;
  }
}
