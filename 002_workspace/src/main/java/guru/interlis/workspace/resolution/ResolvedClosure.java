/*
 * Represents a finished closure: the source set, its trace, its dependencies and the root model
 * locations, always reported as complete with nothing pending.
 */
package guru.interlis.workspace.resolution;

import guru.interlis.compiler.ModelLocation;
import guru.interlis.compiler.SourceSet;

import java.util.List;
import java.util.Objects;

/** A complete prepared input for deterministic compilation. */
public record ResolvedClosure(
        SourceSet sourceSet,
        ResolutionTrace trace,
        List<ResolutionDependency> dependencies,
        List<ModelLocation> rootLocations)
        implements PreparedClosure {
    public ResolvedClosure(SourceSet sourceSet, ResolutionTrace trace,
            List<ResolutionDependency> dependencies) {
        // Root locations default to an empty list.
        this(sourceSet, trace, dependencies, List.of());
    }
    public ResolvedClosure {
        Objects.requireNonNull(sourceSet, "sourceSet");
        Objects.requireNonNull(trace, "trace");
        dependencies = List.copyOf(Objects.requireNonNull(dependencies, "dependencies"));
        // List.copyOf throws on a null list or a null element, so rootLocations is non-null like
        // the other components.
        rootLocations = List.copyOf(rootLocations);
    }
    @Override public List<PendingSourceRequest> pendingFetches() { return List.of(); }
    @Override public List<ResolutionDependency> negativeDependencies() { return List.of(); }
    @Override public boolean complete() { return true; }
}
