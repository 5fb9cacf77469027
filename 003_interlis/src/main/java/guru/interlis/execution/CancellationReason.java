/*
 * The reasons a run can give when it is asked to stop.
 */
package guru.interlis.execution;

/** Reasons a cancellation request can carry. */
public enum CancellationReason {
    USER_REQUESTED,
    SUPERSEDED,
    DEADLINE_EXCEEDED,
    RESOURCE_LIMIT,
    HOST_SHUTDOWN,
}
