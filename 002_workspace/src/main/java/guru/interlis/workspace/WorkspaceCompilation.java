/*
 * Pairs a compilation outcome with the capture it was compiled from; both parts are non-null, and
 * the capture is Optional.empty() when none is available.
 */
package guru.interlis.workspace;

import guru.interlis.compiler.CompilationOutcome;

import java.util.Objects;
import java.util.Optional;

/** Diagnostic compilation outcome plus its exact workspace capture when available. */
public record WorkspaceCompilation(CompilationOutcome outcome, Optional<WorkspaceCapture> capture) {
    public WorkspaceCompilation {
        Objects.requireNonNull(outcome, "outcome");
        Objects.requireNonNull(capture, "capture");
    }
}
