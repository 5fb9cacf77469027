/*
 * Counts semantic work units, each checkpoint call adding one after checking cancellation.
 */
package guru.interlis.compiler.internal;

import guru.interlis.execution.CancellationToken;

import java.util.Objects;

final class SemanticWork {
  private final CancellationToken cancellation;
  private final long maximumWork;
  private long work;

  SemanticWork(CancellationToken cancellation, long maximumWork, long overlayWork) {
    this.cancellation = Objects.requireNonNull(cancellation, "cancellation");
    this.maximumWork = maximumWork;
    // Work already spent in overlayWork counts against the same maximum.
    this.work = overlayWork;
  }

  void checkpoint() {
    cancellation.throwIfCancellationRequested();
    // Example: with maximum 10 and overlay 9, the first checkpoint reaches 10 and passes; the next
    // throws.
    if (++work > maximumWork)
      throw new AnalysisBudgetExceededException("maxSemanticWorkUnits", maximumWork);
  }
}
