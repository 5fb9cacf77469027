/*
 * Carries a run's id, the id of its parent run if any, and its correlation attributes. Every event
 * of the run shares this data.
 */
package guru.interlis.execution;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Immutable correlation data shared by every event of one run. */
public record RunContext(RunId runId, Optional<RunId> parentRunId,
                         Map<String, String> correlationAttributes) {
    public RunContext {
        Objects.requireNonNull(runId, "runId");
        parentRunId = Objects.requireNonNull(parentRunId, "parentRunId");
        // The copy keeps insertion order and is wrapped read-only, so the caller's map can change
        // without affecting the context.
        correlationAttributes = Collections.unmodifiableMap(
            new LinkedHashMap<>(Objects.requireNonNull(correlationAttributes, "correlationAttributes")));
        // Rejects only direct self-parenting; longer parent cycles are not detected here.
        if (parentRunId.filter(runId::equals).isPresent()) {
            throw new IllegalArgumentException("a run cannot be its own parent");
        }
    }
}
