/*
 * Describes how a run ended, as one of four closed variants: success, rejection by diagnostics,
 * cancellation, or unexpected failure. Every variant reports an error count and whether a compiled
 * schema was produced. Only Succeeded can report a schema. Constructors check counts and required
 * fields, so callers can switch over the variants without further validation.
 */
package guru.interlis.execution;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Terminal outcome of a run. */
public sealed interface RunCompletion permits RunCompletion.Succeeded, RunCompletion.Rejected,
    RunCompletion.Cancelled, RunCompletion.Failed {

    boolean compiledSchemaProduced();

    int errorCount();

    /** @param diagnosticCount diagnostics at {@code ERROR} severity */
    record Succeeded(int diagnosticCount, int rootCount, boolean analysisComplete,
                     boolean compiledSchemaProduced) implements RunCompletion {
        /**
         * A schema can only be reported when the analysis is complete; negative counts are also
         * rejected.
         */
        public Succeeded {
            if (diagnosticCount < 0 || rootCount < 0) {
                throw new IllegalArgumentException("counts must be non-negative");
            }
            if (compiledSchemaProduced && !analysisComplete) {
                throw new IllegalArgumentException("a schema requires a complete analysis");
            }
        }

        /**
         * This shorthand always claims a schema, so it requires analysisComplete to be true.
         * Example: Succeeded(0, 1, false) throws.
         */
        public Succeeded(int diagnosticCount, int rootCount, boolean analysisComplete) {
            this(diagnosticCount, rootCount, analysisComplete, true);
        }

        /**
         * diagnosticCount is reported as the error count, since it counts only ERROR-severity
         * diagnostics.
         */
        @Override
        public int errorCount() {
            return diagnosticCount;
        }
    }

    /**
     * A valid operation outcome: diagnostics rejected the input.
     */
    record Rejected(Set<String> reasons, List<String> diagnosticIds,
                    List<String> unsupportedFeatureIds, int errorCount,
                    boolean analysisComplete) implements RunCompletion {
        /**
         * The collections are copied, so later changes by the caller have no effect. errorCount is
         * not checked against the number of diagnosticIds.
         */
        public Rejected {
            reasons = Set.copyOf(Objects.requireNonNull(reasons, "reasons"));
            diagnosticIds = List.copyOf(Objects.requireNonNull(diagnosticIds, "diagnosticIds"));
            unsupportedFeatureIds = List.copyOf(Objects.requireNonNull(unsupportedFeatureIds,
                "unsupportedFeatureIds"));
            if (errorCount < 0) {
                throw new IllegalArgumentException("errorCount must be non-negative");
            }
        }

        @Override
        public boolean compiledSchemaProduced() {
            return false;
        }
    }

    record Cancelled(CancellationReason reason, Optional<String> snapshotId,
                     int errorCount) implements RunCompletion {
        public Cancelled {
            Objects.requireNonNull(reason, "reason");
            // An absent snapshot has to be passed as Optional.empty(), never as null.
            snapshotId = Objects.requireNonNull(snapshotId, "snapshotId");
            if (errorCount < 0) {
                throw new IllegalArgumentException("errorCount must be non-negative");
            }
        }

        @Override
        public boolean compiledSchemaProduced() {
            return false;
        }
    }

    /** Uncontrolled failure after start; cancellations never use this variant. */
    record Failed(FailureId failureId, int errorCount) implements RunCompletion {
        public Failed {
            Objects.requireNonNull(failureId, "failureId");
            if (errorCount < 0) {
                throw new IllegalArgumentException("errorCount must be non-negative");
            }
        }

        @Override
        public boolean compiledSchemaProduced() {
            return false;
        }
    }
}
