/*
 * Holds a named fingerprint algorithm and its value; both must be non-null, and isBlank rejects
 * parts that are empty or whitespace-only.
 */
package guru.interlis.workspace;

import java.util.Objects;

/** Provider-routing fingerprint for one immutable workspace capture; it is not a product cache key. */
public record InputFingerprint(String algorithm, String value) {
    public InputFingerprint {
        Objects.requireNonNull(algorithm, "algorithm");
        Objects.requireNonNull(value, "value");
        if (algorithm.isBlank() || value.isBlank()) {
            throw new IllegalArgumentException("fingerprint parts must not be blank");
        }
    }
}
