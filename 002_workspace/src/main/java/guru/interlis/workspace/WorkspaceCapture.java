/*
 * Holds everything one analysis is bound to: the workspace revision, the compilation request, the
 * analysis reuse data, the prepared resolution closure, an input fingerprint and an opaque origin
 * object. Every field is final and required non-null, so a capture never changes after
 * construction.
 */
package guru.interlis.workspace;

import guru.interlis.compiler.AnalysisReuse;
import guru.interlis.compiler.CompilationRequest;
import guru.interlis.workspace.resolution.PreparedClosure;

import java.util.Objects;

/** Immutable workspace capture bound to its exact workspace, resolution and analysis request. */
public final class WorkspaceCapture {
    private final WorkspaceRevision workspaceRevision;
    private final CompilationRequest request;
    private final AnalysisReuse reuse;
    private final PreparedClosure resolution;
    private final InputFingerprint fingerprint;
    private final Object origin;

    /**
     * The constructor is package-private, so only code in this package can create a capture;
     * callers elsewhere obtain one through Workspace.capture.
     */
    WorkspaceCapture(WorkspaceRevision workspaceRevision, CompilationRequest request, AnalysisReuse reuse,
            PreparedClosure resolution, InputFingerprint fingerprint, Object origin) {
        this.workspaceRevision = Objects.requireNonNull(workspaceRevision, "workspaceRevision");
        this.request = Objects.requireNonNull(request, "request");
        this.reuse = Objects.requireNonNull(reuse, "reuse");
        this.resolution = Objects.requireNonNull(resolution, "resolution");
        this.fingerprint = Objects.requireNonNull(fingerprint, "fingerprint");
        this.origin = Objects.requireNonNull(origin, "origin");
    }

    public WorkspaceRevision workspaceRevision() {
        return workspaceRevision;
    }

    public CompilationRequest request() {
        return request;
    }

    public AnalysisReuse reuse() {
        return reuse;
    }

    public PreparedClosure resolution() {
        return resolution;
    }

    public InputFingerprint fingerprint() {
        return fingerprint;
    }

    /**
     * origin is package-private and typed as Object, so it is never exposed to callers outside
     * this package.
     */
    Object origin() {
        return origin;
    }
}
