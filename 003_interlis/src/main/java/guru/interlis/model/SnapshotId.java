/*
 * Wraps a non-blank analysis snapshot identity string.
 */
package guru.interlis.model;

import java.util.Objects;

/** Identitaet eines Analyse-Snapshots. */
public record SnapshotId(String value) {
    public SnapshotId {
        Objects.requireNonNull(value, "value");
        if (value.isBlank()) {
            throw new IllegalArgumentException("SnapshotId must not be blank");
        }
    }
}
