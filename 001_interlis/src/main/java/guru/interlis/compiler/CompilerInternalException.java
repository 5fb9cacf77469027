/*
 * Unchecked exception for an internal compiler failure; it carries a FailureId and a diagnostic
 * for reporting, alongside the underlying cause.
 */
package guru.interlis.compiler;

import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.execution.FailureId;

import java.util.Objects;

public final class CompilerInternalException extends RuntimeException {
  private final FailureId failureId;
  private final Diagnostic safeDiagnostic;

  public CompilerInternalException(
      final FailureId failureId,
      final Diagnostic safeDiagnostic,
      final Throwable cause
  ) {
    // The message embeds the failure id, so the id is null-checked inside the super call, and the
    // diagnostic only afterwards.
    super("internal compiler failure " + Objects.requireNonNull(failureId, "failureId"), cause);
    this.failureId = failureId;
    this.safeDiagnostic = Objects.requireNonNull(safeDiagnostic, "safeDiagnostic");
  }

  public FailureId failureId() {
    return failureId;
  }

  public Diagnostic safeDiagnostic() {
    return safeDiagnostic;
  }
}
