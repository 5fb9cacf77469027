/*
 * Read-only view of a workspace: its revision, each source's revision, the configuration
 * fingerprint and whether it is closed. Map.copyOf makes the source map unmodifiable and also
 * rejects null keys and null values.
 */
package guru.interlis.workspace;

import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;

import java.util.Map;
import java.util.Objects;

/** Immutable workspace state snapshot. */
public record WorkspaceState(WorkspaceRevision revision,
        Map<SourceId, SourceRevision> sourceRevisions,
        String configurationFingerprint, boolean closed) {
    public WorkspaceState {
        Objects.requireNonNull(revision, "revision");
        sourceRevisions = Map.copyOf(Objects.requireNonNull(sourceRevisions, "sourceRevisions"));
        Objects.requireNonNull(configurationFingerprint, "configurationFingerprint");
    }
}
