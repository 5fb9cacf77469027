/*
 * Wraps a non-negative revision number; initial() returns revision 0, the lowest value the
 * constructor allows.
 */
package guru.interlis.workspace;

/** Monotone workspace input revision. */
public record WorkspaceRevision(long value) {
    public WorkspaceRevision {
        if (value < 0) {
            throw new IllegalArgumentException("WorkspaceRevision must be non-negative");
        }
    }

    public static WorkspaceRevision initial() {
        return new WorkspaceRevision(0);
    }
}
