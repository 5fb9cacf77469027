/*
 * Describes an import resolution failure as a diagnostic id, a ResolutionReason and a detail
 * string, all required.
 */
package guru.interlis.compiler;

import guru.interlis.diagnostics.DiagnosticId;

import java.util.Objects;

public record ResolutionProblem(DiagnosticId diagnosticId, ResolutionReason reason, String safeDetail) {
  public ResolutionProblem {
    Objects.requireNonNull(diagnosticId, "diagnosticId");
    Objects.requireNonNull(reason, "reason");
    Objects.requireNonNull(safeDetail, "safeDetail");
  }
}
