/*
 * Tells the HTTP loader how it may use its cache for one request: a metadata file may be served
 * while fresh or revalidated, a model file whose index MD5 is known may be served from a cached
 * body with that MD5, and an unconditional request always fetches.
 */
package guru.interlis.repository;

import java.util.Objects;
import java.util.Optional;

public record RepositoryCacheRequest(Kind kind, Optional<String> expectedMd5) {
  public enum Kind { METADATA, MODEL, UNCONDITIONAL }

  public RepositoryCacheRequest {
    Objects.requireNonNull(kind, "kind");
    Objects.requireNonNull(expectedMd5, "expectedMd5");
  }

  public static RepositoryCacheRequest metadata() {
    return new RepositoryCacheRequest(Kind.METADATA, Optional.empty());
  }

  public static RepositoryCacheRequest model(Optional<String> md5) {
    return new RepositoryCacheRequest(Kind.MODEL, md5);
  }

  public static RepositoryCacheRequest unconditional() {
    return new RepositoryCacheRequest(Kind.UNCONDITIONAL, Optional.empty());
  }
}
