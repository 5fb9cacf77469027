/*
 * Binds one source identifier to its optimistic expectation and to the change to apply; all three
 * parts must be non-null.
 */
package guru.interlis.workspace;

import guru.interlis.source.SourceId;

import java.util.Objects;

/** Explicit update for one source path. */
public record SourceUpdate(SourceId source, SourceExpectation expectation, SourceChange change) {
    public SourceUpdate {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(expectation, "expectation");
        Objects.requireNonNull(change, "change");
    }
}
