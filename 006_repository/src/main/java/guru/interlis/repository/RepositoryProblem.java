/*
 * Describes one reason a repository lookup for a model failed, together with the candidate
 * sources, an optional load failure reason, the source involved and candidate model metadata. The
 * four-argument constructor leaves source empty and candidateModels as an empty list.
 */
package guru.interlis.repository;

import guru.interlis.source.SourceId;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record RepositoryProblem(
        Reason reason,
        String modelName,
        List<SourceId> candidates,
        Optional<SourceLoadException.Reason> loadReason,
        Optional<SourceId> source,
        List<RepositoryModelMetadata> candidateModels
) {

    public RepositoryProblem(
            Reason reason,
            String modelName,
            List<SourceId> candidates,
            Optional<SourceLoadException.Reason> loadReason
    ) {
        this(reason, modelName, candidates, loadReason, Optional.empty(), List.of());
    }

    /**
     * Both lists are copied, so later changes to the caller's lists don't reach the record.
     * List.copyOf also throws on a null list or a null element, so candidateModels is null-checked
     * without an explicit requireNonNull.
     */
    public RepositoryProblem {
        source = Objects.requireNonNull(source, "source");
        candidateModels = List.copyOf(candidateModels);
        Objects.requireNonNull(reason, "reason");
        Objects.requireNonNull(modelName, "modelName");
        candidates = List.copyOf(Objects.requireNonNull(candidates, "candidates"));
        loadReason = Objects.requireNonNull(loadReason, "loadReason");
    }

    public enum Reason {
        NOT_FOUND,
        AMBIGUOUS,
        VERSION_MISMATCH,
        INVALID_SOURCE,
        INDEX_FAILURE,
        LOAD_FAILURE,
        PIN_MISMATCH,
        LOCK_MISMATCH,
        CHANGED_SOURCE
    }
}
