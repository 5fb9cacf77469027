/*
 * Carries the workspace revision an analysis expects and the package roots to analyze; an instance
 * always holds a non-null revision and a non-empty, unmodifiable root list.
 */
package guru.interlis.workspace;

import guru.interlis.compiler.ModelSelector;

import java.util.List;
import java.util.Objects;

/** Request using one content-derived revision snapshot for selected package roots. */
public record AnalysisRequest(WorkspaceRevision expectedWorkspaceRevision, List<ModelSelector> roots) {
    public AnalysisRequest {
        Objects.requireNonNull(expectedWorkspaceRevision, "expectedWorkspaceRevision");
        // List.copyOf also rejects null elements, so a root list that contains null fails here.
        roots = List.copyOf(Objects.requireNonNull(roots, "roots"));
        if (roots.isEmpty()) {
            throw new IllegalArgumentException("at least one root is required");
        }
    }
}
