/*
 * Unchecked exception thrown by CancellationToken.throwIfCancellationRequested; it carries the
 * reason for the cancellation.
 */
package guru.interlis.execution;

import java.util.Objects;

/** Unchecked exception signalling a cancelled operation. */
public final class OperationCancelledException extends RuntimeException {
    private final CancellationReason reason;

    public OperationCancelledException(CancellationReason reason) {
        // The null check runs inside the super call, before the message is built.
        super("operation cancelled: " + Objects.requireNonNull(reason, "reason"));
        this.reason = reason;
    }

    public CancellationReason reason() {
        return reason;
    }
}
