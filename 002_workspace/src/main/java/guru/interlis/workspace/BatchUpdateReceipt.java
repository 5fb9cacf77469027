/*
 * Records one batch: the workspace revision before and after, the per-source receipts and the
 * invalidation reasons, with both lists copied into unmodifiable lists and every part required
 * non-null.
 */
package guru.interlis.workspace;

import java.util.List;
import java.util.Objects;

/** All-or-nothing batch receipt. */
public record BatchUpdateReceipt(WorkspaceRevision previousWorkspaceRevision, WorkspaceRevision workspaceRevision,
        List<UpdateReceipt> updates, List<InvalidationReason> reasons) {
    public BatchUpdateReceipt {
        Objects.requireNonNull(previousWorkspaceRevision, "previousWorkspaceRevision");
        Objects.requireNonNull(workspaceRevision, "workspaceRevision");
        updates = List.copyOf(Objects.requireNonNull(updates, "updates"));
        reasons = List.copyOf(Objects.requireNonNull(reasons, "reasons"));
    }
}
