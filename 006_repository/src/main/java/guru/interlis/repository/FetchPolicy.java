/*
 * How sources may be fetched: offline (verified cached content only), the largest accepted source
 * in bytes, how long connecting may take, how long a read may stay idle, and the total time one
 * request may take, where an empty request timeout means no total limit.
 */
package guru.interlis.repository;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

public record FetchPolicy(boolean offline, long maxBytes, Duration connectTimeout, Duration readTimeout,
    Optional<Duration> requestTimeout) {
  public FetchPolicy {
    Objects.requireNonNull(connectTimeout, "connectTimeout");
    Objects.requireNonNull(readTimeout, "readTimeout");
    Objects.requireNonNull(requestTimeout, "requestTimeout");
  }

  /** Online, 8 MiB per source, 10 s to connect, 30 s idle reads and 120 s per request. */
  public static FetchPolicy defaults() {
    return new FetchPolicy(false, 8L * 1024 * 1024, Duration.ofSeconds(10), Duration.ofSeconds(30),
        Optional.of(Duration.ofSeconds(120)));
  }
}
