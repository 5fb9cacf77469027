/*
 * Pairs an algorithm name with a fingerprint value and rejects null or whitespace-only parts.
 */
package guru.interlis.syntax;

import java.util.Objects;

public record SyntaxFingerprint(String algorithm, String value) {
  public SyntaxFingerprint {
    Objects.requireNonNull(algorithm, "algorithm");
    Objects.requireNonNull(value, "value");
    if (algorithm.isBlank() || value.isBlank()) {
      throw new IllegalArgumentException("fingerprint parts must not be blank");
    }
  }
}
