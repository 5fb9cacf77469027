/*
 * A SHA-256 digest of raw bytes, written as 64 lower-case hex characters under the algorithm name
 * sha256. It is the value of source pins, lock entries and content-store keys, so records compare
 * by value; the constructor accepts only that one canonical form.
 */
package guru.interlis.repository;

import guru.interlis.source.Hex;
import guru.interlis.source.Sha256;

import java.util.Objects;

public record ContentDigest(String algorithm, String value) {
  public ContentDigest {
    Objects.requireNonNull(algorithm, "algorithm");
    Objects.requireNonNull(value, "value");
    if (!algorithm.equals("sha256") || !value.matches("[0-9a-f]{64}")) {
      throw new IllegalArgumentException("digest must be sha256 with 64 lower-case hex digits");
    }
  }

  public static ContentDigest sha256(byte[] bytes) {
    return new ContentDigest("sha256", Hex.encode(Sha256.digest(bytes)));
  }

  /** True when these exact bytes hash to this digest. */
  public boolean matches(byte[] bytes) {
    return equals(sha256(bytes));
  }
}
