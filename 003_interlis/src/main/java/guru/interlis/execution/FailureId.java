/*
 * A non-blank identifier that ties a failure report to its log entries without exposing the
 * failure itself.
 */
package guru.interlis.execution;

import java.util.Objects;

/** Safe correlation identifier; it is deliberately not a stack trace. */
public record FailureId(String value) {
    public FailureId {
        Objects.requireNonNull(value, "value");
        // isBlank also rejects strings made only of whitespace.
        if (value.isBlank()) {
            throw new IllegalArgumentException("FailureId must not be blank");
        }
    }
}
