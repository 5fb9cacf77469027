/*
 * Requests a compile of the closure of the given package roots at an expected workspace revision;
 * the revision must be non-null, and the roots must form a non-empty list without null elements,
 * which is copied into an unmodifiable list.
 */
package guru.interlis.workspace;

import guru.interlis.compiler.ModelSelector;

import java.util.List;
import java.util.Objects;

/** Transactional request to capture and compile one package-root closure snapshot. */
public record WorkspaceCompileRequest(WorkspaceRevision expectedWorkspaceRevision, List<ModelSelector> roots) {
    public WorkspaceCompileRequest {
        Objects.requireNonNull(expectedWorkspaceRevision, "expectedWorkspaceRevision");
        roots = List.copyOf(Objects.requireNonNull(roots, "roots"));
        if (roots.isEmpty()) {
            throw new IllegalArgumentException("at least one root is required");
        }
    }
}
