/*
 * Makes file URIs comparable and merges digest pins whose sources name the same file.
 */
package guru.interlis.repository;

import guru.interlis.source.SourceId;

import java.net.URI;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

final class SourceUris {
  private SourceUris() {}

  /** Normalizes only file URIs; other locations retain their original identity. */
  static String canonicalFile(String value) {
    if (!value.startsWith("file:")) {
      return value;
    }
    // Resolves relative paths and collapses . and .. segments, so /a/./b/../c ends as /a/c.
    return Path.of(URI.create(value)).toAbsolutePath().normalize().toUri().toString();
  }

  /** Sources that collapse to one canonical identity must not carry conflicting pins. */
  static Map<SourceId, ContentDigest> pins(Map<SourceId, ContentDigest> values) {
    LinkedHashMap<SourceId, ContentDigest> normalized = new LinkedHashMap<>();
    // Map.copyOf rejects null keys and values; its order is unspecified, but the outcome does not
    // depend on it, since equal digests merge and unequal ones fail.
    Map.copyOf(values).forEach((id, digest) -> {
      ContentDigest previous = normalized.putIfAbsent(
          new SourceId(canonicalFile(id.value())), digest);
      if (previous != null && !previous.equals(digest)) {
        throw new IllegalArgumentException("conflicting canonical source pins");
      }
    });
    return Map.copyOf(normalized);
  }
}
