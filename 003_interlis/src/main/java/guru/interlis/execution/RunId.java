/*
 * A non-blank identifier of one observed run.
 */
package guru.interlis.execution;

import java.util.Objects;

public record RunId(String value) {
    public RunId {
        Objects.requireNonNull(value, "value");
        if (value.isBlank()) {
            throw new IllegalArgumentException("RunId must not be blank");
        }
    }
}
