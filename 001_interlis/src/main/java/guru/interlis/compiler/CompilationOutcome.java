/*
 * Closed set of four results of a compile call, each checking its parts for null. Succeeded
 * requires the schema and the analysis to carry equal snapshot ids. Rejected keeps the analysis
 * and a summary of why. Cancelled holds an analysis only optionally. Failed carries a failure id
 * and one error diagnostic, with no analysis at all.
 */
package guru.interlis.compiler;

import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.execution.CancellationReason;
import guru.interlis.execution.FailureId;
import guru.interlis.model.CompiledSchema;

import java.util.Objects;
import java.util.Optional;

public sealed interface CompilationOutcome {
  record Succeeded(CompiledSchema schema, AnalysisSnapshot analysis) implements CompilationOutcome {
    public Succeeded {
      Objects.requireNonNull(schema, "schema");
      Objects.requireNonNull(analysis, "analysis");
      // A schema from one snapshot paired with the analysis of another throws here.
      if (!schema.snapshotId().equals(analysis.snapshotId())) {
        throw new IllegalArgumentException("schema and analysis snapshot differ");
      }
    }
  }

  record Rejected(AnalysisSnapshot analysis, RejectionSummary rejection) implements CompilationOutcome {
    public Rejected {
      Objects.requireNonNull(analysis, "analysis");
      Objects.requireNonNull(rejection, "rejection");
    }
  }

  record Cancelled(Optional<AnalysisSnapshot> analysis, CancellationReason reason) implements CompilationOutcome {
    public Cancelled {
      analysis = Objects.requireNonNull(analysis, "analysis");
      Objects.requireNonNull(reason, "reason");
    }
  }

  record Failed(FailureId failureId, Diagnostic error) implements CompilationOutcome {
    public Failed {
      Objects.requireNonNull(failureId, "failureId");
      Objects.requireNonNull(error, "error");
    }
  }
}
