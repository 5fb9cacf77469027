/*
 * Names the two snapshots a diagram can be projected from: a checked schema or an error-tolerant
 * analysis. The interface is sealed so the projector can switch over both without a default.
 */
package guru.interlis.projection;

import guru.interlis.compiler.AnalysisSnapshot;
import guru.interlis.model.CompiledSchema;

import java.util.Objects;

/** Source material of one projection. */
public sealed interface DiagramInput {

  /** A schema that passed every check; projected as CHECKED_SCHEMA. */
  record FromSchema(CompiledSchema schema) implements DiagramInput {
    public FromSchema {
      Objects.requireNonNull(schema, "schema");
    }
  }

  /** An analysis that may carry errors; projected as ANALYSIS and marked by its coverage. */
  record FromAnalysis(AnalysisSnapshot snapshot) implements DiagramInput {
    public FromAnalysis {
      Objects.requireNonNull(snapshot, "snapshot");
    }
  }
}
