/*
 * Thrown for any operation on a closed workspace, always with the same fixed message.
 */
package guru.interlis.workspace;

/** Operation attempted after workspace closure. */
public final class WorkspaceClosedException extends IllegalStateException {
    public WorkspaceClosedException() {
        super("workspace is closed");
    }
}
