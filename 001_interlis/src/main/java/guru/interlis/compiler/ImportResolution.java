/*
 * The four possible results of resolving one import: one resolved location, or a problem marked
 * missing, ambiguous or blocked.
 */
package guru.interlis.compiler;

import java.util.List;
import java.util.Objects;

public sealed interface ImportResolution {
  record Resolved(ModelLocation target) implements ImportResolution {
    public Resolved {
      Objects.requireNonNull(target, "target");
    }
  }

  record Missing(ResolutionProblem problem) implements ImportResolution {
    public Missing {
      Objects.requireNonNull(problem, "problem");
    }
  }

  record Ambiguous(List<ModelLocation> candidates, ResolutionProblem problem) implements ImportResolution {
    public Ambiguous {
      candidates = List.copyOf(Objects.requireNonNull(candidates, "candidates"));
      // With fewer than two candidates there is nothing to choose between, so such a list throws.
      if (candidates.size() < 2) {
        throw new IllegalArgumentException("ambiguous resolution needs two candidates");
      }
      Objects.requireNonNull(problem, "problem");
    }
  }

  record Blocked(ResolutionProblem problem) implements ImportResolution {
    public Blocked {
      Objects.requireNonNull(problem, "problem");
    }
  }
}
