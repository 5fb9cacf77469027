/*
 * Signals that a value from one snapshot was used with another, keeping both snapshot ids for
 * callers that catch it. As a subclass of IllegalArgumentException it is also caught by handlers
 * for that type.
 */
package guru.interlis.model;

/**
 * Indicates that a value was used with the wrong semantic snapshot.
 */
public final class SnapshotMismatchException extends IllegalArgumentException {
    private final SnapshotId expected;
    private final SnapshotId actual;

    /**
     * Creates an exception with the expected and actual snapshot identity.
     *
     * @param expected expected snapshot
     * @param actual supplied snapshot
     */
    public SnapshotMismatchException(SnapshotId expected, SnapshotId actual) {
        // Both arguments must be non-null, since value() is called on each while building the
        // message.
        super("snapshot mismatch: expected " + expected.value() + " but got " + actual.value());
        this.expected = expected;
        this.actual = actual;
    }

    /**
     * Returns the expected snapshot.
     *
     * @return expected snapshot
     */
    public SnapshotId expected() {
        return expected;
    }

    /**
     * Returns the supplied snapshot.
     *
     * @return supplied snapshot
     */
    public SnapshotId actual() {
        return actual;
    }
}
