/*
 * Models a projection result as exactly one of two records: a produced document with its notices,
 * or a rejection with its reasons. Both constructors copy their lists, so an outcome cannot change
 * after it is built.
 */
package guru.interlis.projection;

import java.util.List;
import java.util.Objects;

/**
 * Result of an immutable projection. {@code Produced} may be a complete or partial document;
 * {@code Rejected} means the input could not produce a safe graph model.
 */
public sealed interface DiagramProjectionOutcome {

  /** A diagnostics-carrying projection result. */
  record Produced(DiagramDocument document, List<ProjectionNotice> notices)
      implements DiagramProjectionOutcome {
    public Produced {
      Objects.requireNonNull(document, "document");
      notices = List.copyOf(Objects.requireNonNull(notices, "notices"));
    }
  }

  /** No output is possible; {@code reasons} explain the failure. */
  record Rejected(List<ProjectionNotice> reasons) implements DiagramProjectionOutcome {
    public Rejected {
      reasons = List.copyOf(Objects.requireNonNull(reasons, "reasons"));
      // An empty list is refused, so every rejection carries at least one explanation.
      if (reasons.isEmpty()) {
        throw new IllegalArgumentException("projection rejection needs reasons");
      }
    }
  }
}
