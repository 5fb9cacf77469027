/*
 * Numbers source revisions with non-negative longs. The first revision is 0, and nothing here
 * orders or increments revisions.
 */
package guru.interlis.source;

/** Immutable source revision. */
public record SourceRevision(long value) {
    public SourceRevision {
        if (value < 0) {
            throw new IllegalArgumentException("SourceRevision must be non-negative");
        }
    }

    public static SourceRevision initial() { return new SourceRevision(0L); }
}
