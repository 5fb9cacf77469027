/*
 * Reports a committed single-source update: the source revisions and the workspace revisions
 * before and after, a changed flag and the invalidation reasons. The reason list is copied into an
 * unmodifiable list.
 */
package guru.interlis.workspace;

import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Result of a committed source update. */
public record UpdateReceipt(SourceId source, Optional<SourceRevision> previousSourceRevision,
        Optional<SourceRevision> sourceRevision, WorkspaceRevision previousWorkspaceRevision,
        WorkspaceRevision workspaceRevision, boolean changed, List<InvalidationReason> reasons) {
    public UpdateReceipt {
        Objects.requireNonNull(source, "source");
        // Only the Optional wrappers must be non-null; either one may be empty, so a side that has
        // no source revision is expressed as Optional.empty().
        previousSourceRevision = Objects.requireNonNull(previousSourceRevision, "previousSourceRevision");
        sourceRevision = Objects.requireNonNull(sourceRevision, "sourceRevision");
        Objects.requireNonNull(previousWorkspaceRevision, "previousWorkspaceRevision");
        Objects.requireNonNull(workspaceRevision, "workspaceRevision");
        reasons = List.copyOf(Objects.requireNonNull(reasons, "reasons"));
    }
}
