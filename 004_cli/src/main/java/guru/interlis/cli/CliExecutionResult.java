/*
 * The result of one command-line run: the exit code from ExitCodePolicy, the termination it was
 * mapped from, the diagnostics and the output text. A full run also carries its run id, the files
 * it wrote, the compiler's rejection, the resolution lock and the repository search steps.
 */
package guru.interlis.cli;

import guru.interlis.compiler.RejectionSummary;
import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.execution.RunId;
import guru.interlis.repository.RepositorySearchStep;
import guru.interlis.repository.ResolutionLock;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record CliExecutionResult(
        int exitCode,
        CliTermination termination,
        List<Diagnostic> diagnostics,
        String output,
        Optional<RunId> runId,
        List<Artifact> artifacts,
        Optional<RejectionSummary> rejection,
        Optional<ResolutionLock> resolutionLock,
        List<RepositorySearchStep> repositorySteps) {

    public enum ArtifactKind { RESOLUTION_LOCK, FORMATTED_SOURCE }

    /**
     * One file the run wrote: its kind, absolute location and size in bytes.
     */
    public record Artifact(ArtifactKind kind, URI location, long byteCount) {
        public Artifact {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(location, "location");
        }
    }

    public CliExecutionResult {
        Objects.requireNonNull(termination, "termination");
        diagnostics = List.copyOf(Objects.requireNonNull(diagnostics, "diagnostics"));
        Objects.requireNonNull(output, "output");
        Objects.requireNonNull(runId, "runId");
        artifacts = List.copyOf(Objects.requireNonNull(artifacts, "artifacts"));
        Objects.requireNonNull(rejection, "rejection");
        Objects.requireNonNull(resolutionLock, "resolutionLock");
        repositorySteps = List.copyOf(Objects.requireNonNull(repositorySteps, "repositorySteps"));
    }

    /**
     * The short form for a result before the run-specific parts are known.
     */
    public CliExecutionResult(int exitCode, CliTermination termination, List<Diagnostic> diagnostics, String output) {
        this(exitCode, termination, diagnostics, output, Optional.empty(), List.of(), Optional.empty(),
                Optional.empty(), List.of());
    }
}
