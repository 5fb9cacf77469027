/*
 * Non-blank resolution fingerprint value; none() returns one fixed, non-blank marker value.
 */
package guru.interlis.compiler;

import java.util.Objects;

public record ResolutionFingerprint(String value) {
  public ResolutionFingerprint {
    Objects.requireNonNull(value, "value");
    if (value.isBlank()) {
      throw new IllegalArgumentException("ResolutionFingerprint must not be blank");
    }
  }

  public static ResolutionFingerprint none() {
    return new ResolutionFingerprint("resolution:none");
  }
}
