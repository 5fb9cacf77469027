/*
 * Pairs a fingerprint algorithm name with its value, both required to be non-null and non-blank.
 */
package guru.interlis.model;

import java.util.Objects;

/**
 * Deterministische Semantikprovenance eines Snapshots.
 *
 * @param algorithm Fingerprint-Algorithmus, zum Beispiel {@code SHA3-512}
 * @param value kanonischer Hexwert
 */
public record SchemaFingerprint(String algorithm, String value) {
    /** Erstellt einen validierten Fingerprint. */
    public SchemaFingerprint {
        Objects.requireNonNull(algorithm, "algorithm");
        Objects.requireNonNull(value, "value");
        // Either part being blank throws the same IllegalArgumentException; the value's hex format
        // and the algorithm name itself are not checked.
        if (algorithm.isBlank() || value.isBlank()) {
            throw new IllegalArgumentException("fingerprint parts must not be blank");
        }
    }
}
