/*
 * Defines the closed set of immutable events a run emits, from Started through phase, cache,
 * source, cancellation and failure events to Finished. Each event carries a RunEventHeader with
 * the run's ids, a sequence number, a schema version and two timestamps. Each record's constructor
 * rejects null fields and negative counts or durations, so an observer such as
 * BoundedObservationQueue can read any event without checking it first.
 */
package guru.interlis.execution;

import guru.interlis.diagnostics.Phase;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Immutable event emitted during a run.
 */
public sealed interface RunEvent permits RunEvent.Started, RunEvent.PhaseStarted, RunEvent.PhaseFinished,
    RunEvent.CacheLookup, RunEvent.WorkspaceInvalidated, RunEvent.SourceResolved,
    RunEvent.CancelRequested, RunEvent.InternalFailure, RunEvent.Finished, RunEvent.ObserverDegraded {

    /**
     * Every variant exposes its header here, so a consumer can read ids and ordering without
     * knowing the variant.
     */
    RunEventHeader header();

    record RunEventHeader(RunId runId, Optional<RunId> parentRunId, long sequence,
                          int schemaVersion, long wallTimeEpochMillis,
                          long monotonicNanos) {
        public RunEventHeader {
            Objects.requireNonNull(runId, "runId");
            parentRunId = Objects.requireNonNull(parentRunId, "parentRunId");
            // Sequence numbers and schema versions start at 1. The two timestamps are not checked
            // and may be any value.
            if (sequence < 1 || schemaVersion < 1) {
                throw new IllegalArgumentException("sequence and schemaVersion must be positive");
            }
        }
    }

    /** Metadata describing a run. */
    record RunMetadata(String operation, List<String> languageProfiles, int rootCount,
                       String optionsFingerprint) {
        public RunMetadata {
            Objects.requireNonNull(operation, "operation");
            languageProfiles = List.copyOf(Objects.requireNonNull(languageProfiles, "languageProfiles"));
            if (rootCount < 0) {
                throw new IllegalArgumentException("rootCount must be non-negative");
            }
            Objects.requireNonNull(optionsFingerprint, "optionsFingerprint");
        }
    }

    /**
     * A phase may start with zero units.
     */
    record PhaseMetadata(int unitCount) {
        public PhaseMetadata {
            if (unitCount < 0) {
                throw new IllegalArgumentException("unitCount must be non-negative");
            }
        }
    }

    record Started(RunEventHeader header, RunMetadata metadata) implements RunEvent {
        public Started {
            Objects.requireNonNull(header, "header");
            Objects.requireNonNull(metadata, "metadata");
        }
    }

    record PhaseStarted(RunEventHeader header, Phase phase, PhaseMetadata metadata) implements RunEvent {
        public PhaseStarted {
            Objects.requireNonNull(header, "header");
            Objects.requireNonNull(phase, "phase");
            Objects.requireNonNull(metadata, "metadata");
        }
    }

    /**
     * A phase that fails or is cancelled still reports its duration and unit count.
     */
    record PhaseFinished(RunEventHeader header, Phase phase, PhaseStatus status,
                         long durationNanos, int unitCount) implements RunEvent {
        public PhaseFinished {
            Objects.requireNonNull(header, "header");
            Objects.requireNonNull(phase, "phase");
            Objects.requireNonNull(status, "status");
            if (durationNanos < 0 || unitCount < 0) {
                throw new IllegalArgumentException("duration and unitCount must be non-negative");
            }
        }
    }

    /**
     * The reason is required whether the lookup hit or missed.
     */
    record CacheLookup(RunEventHeader header, String cache, boolean hit,
                       String reason) implements RunEvent {
        public CacheLookup {
            Objects.requireNonNull(header, "header");
            Objects.requireNonNull(cache, "cache");
            Objects.requireNonNull(reason, "reason");
        }
    }

    /**
     * A revision of zero is allowed.
     */
    record WorkspaceInvalidated(RunEventHeader header, long revision, String reason,
                                int units) implements RunEvent {
        public WorkspaceInvalidated {
            Objects.requireNonNull(header, "header");
            Objects.requireNonNull(reason, "reason");
            if (revision < 0 || units < 0) {
                throw new IllegalArgumentException("revision and units must be non-negative");
            }
        }
    }

    /**
     * cacheHit records whether this source was served from a cache, alongside its resolution time.
     */
    record SourceResolved(RunEventHeader header, String sourceId, String strategy,
                          boolean cacheHit, long durationNanos) implements RunEvent {
        public SourceResolved {
            Objects.requireNonNull(header, "header");
            Objects.requireNonNull(sourceId, "sourceId");
            Objects.requireNonNull(strategy, "strategy");
            if (durationNanos < 0) {
                throw new IllegalArgumentException("durationNanos must be non-negative");
            }
        }
    }

    /** A cancellation request observed by an adapter. */
    record CancelRequested(RunEventHeader header, CancellationReason reason,
                           String adapter) implements RunEvent {
        public CancelRequested {
            Objects.requireNonNull(header, "header");
            Objects.requireNonNull(reason, "reason");
            Objects.requireNonNull(adapter, "adapter");
        }
    }

    /**
     * The exception is recorded only by its class name and a separate message, next to the failure
     * id.
     */
    record InternalFailure(RunEventHeader header, FailureId failureId,
                           String exceptionClass, String safeMessage) implements RunEvent {
        public InternalFailure {
            Objects.requireNonNull(header, "header");
            Objects.requireNonNull(failureId, "failureId");
            Objects.requireNonNull(exceptionClass, "exceptionClass");
            Objects.requireNonNull(safeMessage, "safeMessage");
        }
    }

    /**
     * Carries the same RunCompletion variants that the run reports as its outcome.
     */
    record Finished(RunEventHeader header, RunCompletion completion) implements RunEvent {
        public Finished {
            Objects.requireNonNull(header, "header");
            Objects.requireNonNull(completion, "completion");
        }
    }

    /**
     * discarded counts events that the failing sink lost; zero is allowed.
     */
    record ObserverDegraded(RunEventHeader header, String sinkType,
                            String failureClass, int discarded) implements RunEvent {
        public ObserverDegraded {
            Objects.requireNonNull(header, "header");
            Objects.requireNonNull(sinkType, "sinkType");
            Objects.requireNonNull(failureClass, "failureClass");
            if (discarded < 0) {
                throw new IllegalArgumentException("discarded must be non-negative");
            }
        }
    }
}
