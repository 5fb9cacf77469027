/*
 * Pairs a fingerprint value with the label of the algorithm that produced it, and rejects null or
 * blank parts.
 */
package guru.interlis.source;

import java.util.Objects;

/** Content fingerprint tagged with its algorithm. */
public record ContentFingerprint(String algorithm, String value) {

    public ContentFingerprint {
        Objects.requireNonNull(algorithm, "algorithm");
        Objects.requireNonNull(value, "value");
        if (algorithm.isBlank() || value.isBlank()) {
            throw new IllegalArgumentException("fingerprint parts must not be blank");
        }
    }

    public static ContentFingerprint sha256(String hex) {
        // Only the label is fixed here; the hex string is not checked beyond being non-blank.
        return new ContentFingerprint("SHA-256/UTF-16BE", hex);
    }
}
