/*
 * Names the state a source must be in for an optimistic update to proceed: absent, or present at
 * one specific source revision.
 */
package guru.interlis.workspace;

import guru.interlis.source.SourceRevision;

import java.util.Objects;

/** Optimistic expectation checked atomically before a source update is committed. */
public sealed interface SourceExpectation permits SourceExpectation.Absent, SourceExpectation.At {
    record Absent() implements SourceExpectation {
    }

    record At(SourceRevision revision) implements SourceExpectation {
        public At {
            Objects.requireNonNull(revision, "revision");
        }
    }
}
