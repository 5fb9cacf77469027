/*
 * Callback for failures thrown by observers, so that one failing sink does not break the run.
 */
package guru.interlis.execution;

/** Receives contained observer failures. */
@FunctionalInterface
public interface ObservationFailureHandler {
    void onObservationFailure(RunId runId, String sinkType, RuntimeException failure);

    /**
     * Throws the failure away.
     */
    static ObservationFailureHandler ignore() {
        return (runId, sinkType, failure) -> {
        };
    }
}
