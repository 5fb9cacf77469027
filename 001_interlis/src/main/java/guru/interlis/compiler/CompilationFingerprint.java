/*
 * Pairs an algorithm name with a fingerprint value; both must be non-null and not blank, so
 * whitespace-only parts throw.
 */
package guru.interlis.compiler;

import java.util.Objects;

public record CompilationFingerprint(String algorithm, String value) {
  public CompilationFingerprint {
    Objects.requireNonNull(algorithm, "algorithm");
    Objects.requireNonNull(value, "value");
    if (algorithm.isBlank() || value.isBlank()) {
      throw new IllegalArgumentException("fingerprint parts must not be blank");
    }
  }
}
