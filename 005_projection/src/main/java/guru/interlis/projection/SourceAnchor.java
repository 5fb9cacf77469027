/*
 * Ties a diagram element to a snapshot and to the source range of its name, and optionally to its
 * whole declaration. The validator checks the snapshot and both ranges against the document.
 */
package guru.interlis.projection;

import guru.interlis.model.SnapshotId;
import guru.interlis.source.SourceRange;

import java.util.Objects;
import java.util.Optional;

/** Enough immutable information to prove that an anchor was produced from that exact source. */
public record SourceAnchor(
    SnapshotId snapshotId, SourceRange nameRange, Optional<SourceRange> declarationRange) {
  public SourceAnchor {
    Objects.requireNonNull(snapshotId, "snapshotId");
    Objects.requireNonNull(nameRange, "nameRange");
    declarationRange = Objects.requireNonNull(declarationRange, "declarationRange");
  }
}
