/*
 * Separates wall-clock time, for timestamps, from monotonic time, for measuring durations.
 * system() backs them with System.currentTimeMillis and System.nanoTime.
 */
package guru.interlis.execution;

/** Time source with independent wall-clock and monotonic views. */
public interface ClockSource {
    long wallTimeEpochMillis();

    /**
     * Only differences between two readings mean anything, because the origin is arbitrary.
     */
    long monotonicNanos();

    static ClockSource system() {
        return new ClockSource() {
            @Override
            public long wallTimeEpochMillis() {
                return System.currentTimeMillis();
            }

            @Override
            public long monotonicNanos() {
                return System.nanoTime();
            }
        };
    }
}
