/*
 * Reference occurrences of one symbol in source order, whether the snapshot's reference coverage
 * is complete, and the snapshot they were read from.
 */
package guru.interlis.compiler.query;

import guru.interlis.model.SnapshotId;

import java.util.List;
import java.util.Objects;

public record ReferenceResult(List<ReferenceOccurrence> occurrences, boolean complete, SnapshotId snapshotId) {
  public ReferenceResult {
    occurrences = List.copyOf(Objects.requireNonNull(occurrences, "occurrences"));
    Objects.requireNonNull(snapshotId, "snapshotId");
  }
}
