/*
 * Names a source document by a string that may be blank but never null or empty.
 */
package guru.interlis.source;

import java.util.Objects;

/** Stable identity of a source document. */
public record SourceId(String value) {
    public SourceId {
        Objects.requireNonNull(value, "value");
        if (value.isEmpty()) {
            throw new IllegalArgumentException("SourceId must not be empty");
        }
    }
}
