/*
 * Holds a completion answer: the candidates already cut to the limit, the range to replace, an
 * incompleteness flag and the source snapshot.
 */
package guru.interlis.compiler.query;

import guru.interlis.model.SnapshotId;
import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record CompletionResult(
    List<CompletionCandidate> candidates,
    SourceRange replacementRange,
    boolean incomplete,
    SnapshotId snapshotId) {
  public CompletionResult {
    candidates = List.copyOf(Objects.requireNonNull(candidates, "candidates"));
    Objects.requireNonNull(replacementRange, "replacementRange");
    Objects.requireNonNull(snapshotId, "snapshotId");
  }
}
