/*
 * Models the three ways prepare can end: a prepared closure, complete or not, a cancellation with
 * its reason, or a failure with an id and diagnostic.
 */
package guru.interlis.workspace.resolution;

import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.execution.CancellationReason;
import guru.interlis.execution.FailureId;

import java.util.Objects;

/** Resolver faults are closed statuses. */
public sealed interface ResolutionOutcome
    permits ResolutionOutcome.Prepared,
        ResolutionOutcome.ResolutionCancelled,
        ResolutionOutcome.ResolutionFailed {
  record Prepared(PreparedClosure closure) implements ResolutionOutcome {
    public Prepared {
      Objects.requireNonNull(closure, "closure");
    }
  }

  /**
   * prepare also uses this for an exhausted work budget, reporting RESOURCE_LIMIT.
   */
  record ResolutionCancelled(CancellationReason reason) implements ResolutionOutcome {
    public ResolutionCancelled {
      Objects.requireNonNull(reason, "reason");
    }
  }

  /**
   * Covers any other runtime exception raised inside prepare's try block.
   */
  record ResolutionFailed(FailureId failureId, Diagnostic diagnostic)
      implements ResolutionOutcome {
    public ResolutionFailed {
      Objects.requireNonNull(failureId, "failureId");
      Objects.requireNonNull(diagnostic, "diagnostic");
    }
  }
}
