/*
 * Collects run events synchronously into a FIFO buffer of fixed size. When the buffer is full, new
 * events are refused rather than replacing old ones. Consumers take events with poll or drain,
 * which frees space for later events. Every method is synchronized on the instance, so the
 * counters and the buffer stay consistent with each other across threads.
 */
package guru.interlis.execution;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Synchronous adapter that retains a fixed number of events and counts every refusal.
 */
public final class BoundedObservationQueue implements RunObserver {
    private final int capacity;
    private final ArrayDeque<RunEvent> events;
    /**
     * offered and dropped are never reset, not even by drain, so they count over the queue's whole
     * lifetime.
     */
    private long offered;
    private long dropped;

    public BoundedObservationQueue(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be positive");
        }
        this.capacity = capacity;
        this.events = new ArrayDeque<>(capacity);
    }

    @Override
    public synchronized void onEvent(RunEvent event) {
        // Refused events still count as offered. A null event is counted as offered before
        // requireNonNull rejects it, which keeps retained plus dropped no greater than offered.
        offered++;
        if (events.size() >= capacity) {
            dropped++;
            return;
        }
        events.addLast(Objects.requireNonNull(event, "event"));
    }

    public synchronized Optional<RunEvent> poll() {
        return Optional.ofNullable(events.pollFirst());
    }

    public synchronized List<RunEvent> drain() {
        List<RunEvent> result = new ArrayList<>(events);
        events.clear();
        // Returns the events oldest first and empties the buffer. The returned list cannot be
        // modified.
        return List.copyOf(result);
    }

    public synchronized Stats stats() {
        return new Stats(capacity, events.size(), offered, dropped);
    }

    public record Stats(int capacity, int retained, long offered, long dropped) {
        public Stats {
            // Example: with capacity 2 and 5 events offered, the queue keeps 2 and drops 3. After
            // a drain the stats are capacity 2, retained 0, offered 5, dropped 3.
            if (capacity <= 0 || retained < 0 || retained > capacity || offered < 0
                || dropped < 0 || retained + dropped > offered) {
                throw new IllegalArgumentException("invalid queue statistics");
            }
        }
    }
}
