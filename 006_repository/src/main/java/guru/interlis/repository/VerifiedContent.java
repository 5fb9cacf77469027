/*
 * Binds bytes to a source and to a digest checked against exactly those bytes; constructor and
 * accessor both copy the array, so no caller can alter the checked content.
 */
package guru.interlis.repository;

import guru.interlis.source.SourceId;

import java.util.Arrays;
import java.util.Objects;

/** Defensively copied source content whose digest has been checked. */
public record VerifiedContent(SourceId sourceId, ContentDigest digest, byte[] bytes) {
  public VerifiedContent {
    Objects.requireNonNull(sourceId, "sourceId");
    Objects.requireNonNull(digest, "digest");
    bytes = Arrays.copyOf(Objects.requireNonNull(bytes, "bytes"), bytes.length);
    if (!digest.matches(bytes)) {
      throw new IllegalArgumentException("content digest does not match bytes");
    }
  }

  public byte[] bytes() {
    return Arrays.copyOf(bytes, bytes.length);
  }

}
