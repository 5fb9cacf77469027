/*
 * Final result of a repository resolution. It is a prepared update, or a rejection carrying
 * problems plus the diagnostics, loaded sources and search steps gathered on the way, or a
 * cancellation with its reason. It can also be a stale result, where the workspace revision found
 * differs from the one expected. Every variant rejects null fields on construction.
 */
package guru.interlis.repository;

import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.execution.CancellationReason;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceText;
import guru.interlis.workspace.WorkspaceRevision;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public sealed interface RepositoryResolutionOutcome
        permits RepositoryResolutionOutcome.Prepared,
                RepositoryResolutionOutcome.Rejected,
                RepositoryResolutionOutcome.Cancelled,
                RepositoryResolutionOutcome.Stale {
    record Prepared(PreparedRepositoryUpdate update) implements RepositoryResolutionOutcome {
        public Prepared { Objects.requireNonNull(update, "update"); }
    }

    record Rejected(
            List<RepositoryProblem> problems,
            List<Diagnostic> diagnostics,
            Map<SourceId, SourceText> sources,
            List<RepositorySearchStep> steps
    ) implements RepositoryResolutionOutcome {
        public Rejected(List<RepositoryProblem> problems) {
            this(problems, List.of(), Map.of(), List.of());
        }

        /**
         * All collections are copied, so a rejection cannot change afterwards; the copies also
         * throw on null collections or null entries. At least one problem is required, so new
         * Rejected(List.of()) throws.
         */
        public Rejected {
            diagnostics = List.copyOf(diagnostics);
            sources = Map.copyOf(sources);
            steps = List.copyOf(steps);
            problems = List.copyOf(Objects.requireNonNull(problems, "problems"));
            if (problems.isEmpty()) {
                throw new IllegalArgumentException("empty rejection");
            }
        }
    }
    record Cancelled(CancellationReason reason) implements RepositoryResolutionOutcome {
        public Cancelled { Objects.requireNonNull(reason, "reason"); }
    }
    record Stale(WorkspaceRevision expected, WorkspaceRevision actual)
            implements RepositoryResolutionOutcome {
        public Stale {
            Objects.requireNonNull(expected, "expected");
            Objects.requireNonNull(actual, "actual");
        }
    }
}
