/*
 * Events reported while a repository resolution runs: one for each recorded search step, and a
 * marker that verification has begun. Observers can switch over both cases exhaustively.
 */
package guru.interlis.repository;

import java.util.Objects;

public sealed interface RepositoryResolutionObservation
        permits RepositoryResolutionObservation.SearchStep,
                RepositoryResolutionObservation.VerificationStarted {
    record SearchStep(RepositorySearchStep step) implements RepositoryResolutionObservation {
        public SearchStep { Objects.requireNonNull(step, "step"); }
    }

    record VerificationStarted() implements RepositoryResolutionObservation { }
}
