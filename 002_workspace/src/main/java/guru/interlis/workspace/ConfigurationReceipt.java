/*
 * Reports a configuration replacement: the workspace revisions and configuration fingerprints
 * before and after, whether anything changed, and the invalidation reasons. Every reference is
 * required non-null, and the reason list is copied into an unmodifiable list. The changed flag is
 * taken as given and is not derived from the fingerprints.
 */
package guru.interlis.workspace;

import java.util.List;
import java.util.Objects;

/** Result of atomically replacing workspace configuration/resolution inputs. */
public record ConfigurationReceipt(WorkspaceRevision previousWorkspaceRevision,
        WorkspaceRevision workspaceRevision, String previousConfigurationFingerprint,
        String configurationFingerprint, boolean changed, List<InvalidationReason> reasons) {
    public ConfigurationReceipt {
        Objects.requireNonNull(previousWorkspaceRevision, "previousWorkspaceRevision");
        Objects.requireNonNull(workspaceRevision, "workspaceRevision");
        Objects.requireNonNull(previousConfigurationFingerprint, "previousConfigurationFingerprint");
        Objects.requireNonNull(configurationFingerprint, "configurationFingerprint");
        reasons = List.copyOf(Objects.requireNonNull(reasons, "reasons"));
    }
}
