/*
 * A stop flag that long-running work polls. Code calls throwIfCancellationRequested at its own
 * check points; nothing interrupts the work.
 */
package guru.interlis.execution;

/** Cooperative cancellation source. */
public interface CancellationToken {
    boolean isCancellationRequested();

    /**
     * Tokens that do not override reason report USER_REQUESTED.
     */
    default CancellationReason reason() {
        return CancellationReason.USER_REQUESTED;
    }

    default void throwIfCancellationRequested() {
        if (isCancellationRequested()) {
            throw new OperationCancelledException(reason());
        }
    }

    /**
     * Never reports a request, for callers that cannot be cancelled.
     */
    static CancellationToken none() {
        return () -> false;
    }

    /**
     * Reports a request from the start and carries the given reason, which is not checked for null
     * here.
     */
    static CancellationToken requested(CancellationReason reason) {
        return new CancellationToken() {
            @Override
            public boolean isCancellationRequested() {
                return true;
            }

            @Override
            public CancellationReason reason() {
                return reason;
            }
        };
    }
}
