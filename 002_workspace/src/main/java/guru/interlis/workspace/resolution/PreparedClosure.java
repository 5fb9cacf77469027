/*
 * Defines the view shared by complete and incomplete closures, so callers can read sources, roots,
 * pending fetches, trace and dependencies without knowing which kind they hold.
 */
package guru.interlis.workspace.resolution;

import guru.interlis.compiler.ModelLocation;
import guru.interlis.compiler.SourceSet;

import java.util.List;

/** Complete and partial closures share neutral reachability facts. */
public sealed interface PreparedClosure permits ResolvedClosure, IncompleteClosure {
  SourceSet sourceSet();
  List<ModelLocation> rootLocations();
  List<PendingSourceRequest> pendingFetches();
  ResolutionTrace trace();
  List<ResolutionDependency> dependencies();
  List<ResolutionDependency> negativeDependencies();
  boolean complete();
}
