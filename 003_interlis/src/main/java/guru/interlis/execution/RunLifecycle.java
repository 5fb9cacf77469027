/*
 * Drives one run through the states NEW, RUNNING and FINISHED, and turns each step into a numbered
 * RunEvent for a single observer. start must come first. beginPhase and cacheLookup need a running
 * run. finish closes every phase that is still open as CANCELLED, then emits the final event.
 * Every event goes through emit, which stamps a header with the next sequence number and two clock
 * readings. Observer exceptions never reach the caller: each one is counted and passed to a
 * failure handler. PhaseHandle is how a caller closes a phase it opened.
 */
package guru.interlis.execution;

import guru.interlis.diagnostics.Phase;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public final class RunLifecycle {
    /**
     * State only moves forward, so a run that was never started cannot be finished and a finished
     * run cannot restart.
     */
    private enum State {NEW, RUNNING, FINISHED}

    private final RunContext context;
    private final RunObserver observer;
    private final ClockSource clock;
    private final ObservationFailureHandler failureHandler;
    /**
     * Phases that have begun and not yet finished, in begin order. finish cancels whatever remains
     * here, and removal from this list is what stops a phase from being reported twice.
     */
    private final List<OpenPhase> openPhases = new ArrayList<>();
    /**
     * Last sequence number handed out. emit increments it before use, so the first event gets 1.
     * Events the observer rejected still use up a number.
     */
    private long sequence;
    private State state = State.NEW;
    private long startedNanos;
    /**
     * Number of events whose observer call threw a RuntimeException.
     */
    private int discardedEvents;

    private RunLifecycle(RunContext context, RunObserver observer, ClockSource clock,
            ObservationFailureHandler failureHandler) {
        this.context = Objects.requireNonNull(context, "context");
        this.observer = Objects.requireNonNull(observer, "observer");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.failureHandler = Objects.requireNonNull(failureHandler, "failureHandler");
    }

    /**
     * Uses ObservationFailureHandler.ignore() as the failure handler.
     */
    public static RunLifecycle create(RunContext context, RunObserver observer, ClockSource clock) {
        return new RunLifecycle(context, observer, clock, ObservationFailureHandler.ignore());
    }

    public static RunLifecycle create(RunContext context, RunObserver observer, ClockSource clock,
            ObservationFailureHandler failureHandler) {
        return new RunLifecycle(context, observer, clock, failureHandler);
    }

    public RunContext context() {
        return context;
    }

    /**
     * Allowed only once, from NEW; a second call throws IllegalStateException before any event is
     * emitted.
     */
    public void start(RunEvent.RunMetadata metadata) {
        Objects.requireNonNull(metadata, "metadata");
        if (state != State.NEW) throw new IllegalStateException("run already started");
        state = State.RUNNING;
        startedNanos = clock.monotonicNanos();
        emit(header -> new RunEvent.Started(header, metadata));
    }

    /**
     * Phases are not nested or ordered against each other, so several may be open at once. The
     * phase start time is read before PhaseStarted is emitted, so the duration includes the time
     * the observer spends handling that event.
     */
    public PhaseHandle beginPhase(Phase phase, RunEvent.PhaseMetadata metadata) {
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(metadata, "metadata");
        if (state != State.RUNNING) throw new IllegalStateException("run is not running");
        OpenPhase open = new OpenPhase(phase, metadata.unitCount(), clock.monotonicNanos());
        openPhases.add(open);
        emit(header -> new RunEvent.PhaseStarted(header, phase, metadata));
        return new PhaseHandle(this, open);
    }

    /**
     * Finishing from NEW or FINISHED throws. Otherwise every open phase gets a CANCELLED
     * PhaseFinished event before the single Finished event.
     */
    public void finish(RunCompletion completion) {
        Objects.requireNonNull(completion, "completion");
        if (state == State.FINISHED) throw new IllegalStateException("run already finished");
        if (state == State.NEW) throw new IllegalStateException("run was not started");
        // Iterates over a copy because phaseFinished removes entries from openPhases; walking the
        // live list would throw ConcurrentModificationException.
        for (OpenPhase phase : List.copyOf(openPhases)) {
            phaseFinished(phase, PhaseStatus.CANCELLED);
        }
        // State changes only after the cancellations. If a handle finishes one of those phases
        // later, phaseFinished finds it already removed and emits nothing.
        state = State.FINISHED;
        emit(header -> new RunEvent.Finished(header, completion));
    }

    /**
     * Both names are required. Like beginPhase, it is rejected before start and after finish.
     */
    public void cacheLookup(String cache, boolean hit, String reason) {
        Objects.requireNonNull(cache);
        Objects.requireNonNull(reason);
        if (state != State.RUNNING) throw new IllegalStateException("run is not running");
        emit(header -> new RunEvent.CacheLookup(header, cache, hit, reason));
    }

    /**
     * Builds the header first and lets the factory wrap it, so every event kind gets the same run
     * ids, sequence number and timestamps. The clock is read twice per event, once for wall-clock
     * millis and once for monotonic nanos.
     */
    private void emit(
            Function<RunEvent.RunEventHeader, RunEvent> eventFactory) {
        RunEvent.RunEventHeader header = new RunEvent.RunEventHeader(
                context.runId(), context.parentRunId(), ++sequence,
                1, clock.wallTimeEpochMillis(), clock.monotonicNanos());
        RunEvent event = eventFactory.apply(header);
        try {
            observer.onEvent(event);
        } catch (RuntimeException failure) {
            discardedEvents++;
            try {
                // The handler gets the run id and the observer's class name; anything it throws is
                // swallowed so emit always returns normally.
                failureHandler.onObservationFailure(context.runId(), observer.getClass().getName(), failure);
            } catch (RuntimeException ignored) {
                // failures of the failure handler itself are dropped
            }
        }
    }

    private void phaseFinished(OpenPhase phase, PhaseStatus status) {
        // Returns without emitting if the phase was already removed, for example after finish
        // cancelled it, so each phase yields at most one PhaseFinished.
        if (!openPhases.remove(phase)) return;
        // Clamped at zero, so a clock that reads lower than at phase start (start 500, now 480)
        // reports 0 rather than -20.
        long duration = Math.max(0, clock.monotonicNanos() - phase.startNanos);
        emit(header -> new RunEvent.PhaseFinished(header, phase.phase, status, duration, phase.unitCount));
    }

    /**
     * Narrows the long counter by saturating: once sequence passes Integer.MAX_VALUE this keeps
     * returning Integer.MAX_VALUE instead of wrapping negative.
     */
    public int sequence() {
        return (int) Math.min(Integer.MAX_VALUE, sequence);
    }

    public int discardedEvents() {
        return discardedEvents;
    }

    /**
     * One-shot closer for a phase opened by beginPhase. It needs no run-state check because the
     * owner ignores phases that are no longer open.
     */
    public static final class PhaseHandle {
        private final RunLifecycle owner;
        private final OpenPhase phase;
        private boolean finished;

        private PhaseHandle(RunLifecycle owner, OpenPhase phase) {
            this.owner = owner;
            this.phase = phase;
        }

        /**
         * A second call throws, even though the owner would silently ignore it.
         */
        public void finish(PhaseStatus status) {
            if (finished) {
                throw new IllegalStateException("phase already finished");
            }
            finished = true;
            owner.phaseFinished(phase, status);
        }
    }

    /**
     * Keeps the data a PhaseFinished event needs. It does not override equals, so
     * openPhases.remove matches this exact instance even when two open phases share the same Phase
     * value.
     */
    private static final class OpenPhase {
        private final Phase phase;
        private final int unitCount;
        private final long startNanos;

        private OpenPhase(Phase phase, int unitCount, long startNanos) {
            this.phase = phase;
            this.unitCount = unitCount;
            this.startNanos = startNanos;
        }
    }
}
