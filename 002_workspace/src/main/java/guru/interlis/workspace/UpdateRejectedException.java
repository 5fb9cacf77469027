/*
 * Unchecked exception for a rejected mutation. It is classified by an UpdateRejectionCode and
 * carries the expected and observed source revisions so a caller can compare them. The code and
 * both Optionals are required non-null, so a null argument makes the constructor throw
 * NullPointerException; an empty Optional stands for no revision on that side.
 */
package guru.interlis.workspace;

import guru.interlis.source.SourceRevision;

import java.util.Objects;
import java.util.Optional;

/** Rejected mutation with exact current/expected revision information. */
public final class UpdateRejectedException extends RuntimeException {
    private final UpdateRejectionCode code;
    private final Optional<SourceRevision> expected;
    private final Optional<SourceRevision> observed;

    public UpdateRejectedException(UpdateRejectionCode code, String message,
            Optional<SourceRevision> expected, Optional<SourceRevision> observed) {
        super(message);
        this.code = Objects.requireNonNull(code, "code");
        this.expected = Objects.requireNonNull(expected, "expected");
        this.observed = Objects.requireNonNull(observed, "observed");
    }

    public UpdateRejectionCode code() {
        return code;
    }

    public Optional<SourceRevision> expected() {
        return expected;
    }

    public Optional<SourceRevision> observed() {
        return observed;
    }
}
