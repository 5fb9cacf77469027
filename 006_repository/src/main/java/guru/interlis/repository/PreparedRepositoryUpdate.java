/*
 * A resolved repository closure ready to commit: the sources to add, the configuration with the
 * new ranks, selections and resolver catalog, the lock describing the closure, and the selection
 * trace. apply commits it to the workspace it was prepared for in one batch, which fails with a
 * version conflict if the workspace or its configuration moved on since the capture.
 */
package guru.interlis.repository;

import guru.interlis.workspace.BatchUpdateReceipt;
import guru.interlis.workspace.SourceUpdate;
import guru.interlis.workspace.Workspace;
import guru.interlis.workspace.WorkspaceConfiguration;
import guru.interlis.workspace.WorkspaceRevision;

import java.util.List;
import java.util.Objects;

public record PreparedRepositoryUpdate(Workspace workspace, WorkspaceRevision expectedRevision,
    List<SourceUpdate> updates, WorkspaceConfiguration configuration,
    String expectedConfigurationFingerprint, ResolutionLock lock, List<String> trace) {
  public PreparedRepositoryUpdate {
    Objects.requireNonNull(workspace, "workspace");
    Objects.requireNonNull(expectedRevision, "expectedRevision");
    updates = List.copyOf(Objects.requireNonNull(updates, "updates"));
    Objects.requireNonNull(configuration, "configuration");
    Objects.requireNonNull(expectedConfigurationFingerprint, "expectedConfigurationFingerprint");
    Objects.requireNonNull(lock, "lock");
    trace = List.copyOf(Objects.requireNonNull(trace, "trace"));
  }

  /** Adds every fetched source and installs the new configuration atomically. */
  public BatchUpdateReceipt apply(Workspace target) {
    if (target != workspace) throw new IllegalArgumentException("update prepared for another workspace");
    return target.applyBatch(updates, expectedRevision, configuration, expectedConfigurationFingerprint);
  }
}
