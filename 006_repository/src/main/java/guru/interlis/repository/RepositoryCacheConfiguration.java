/*
 * Where the repository cache lives, if anywhere, and how long a cached metadata file counts as
 * fresh, so that it is served without asking the server again. defaults puts the cache under the
 * user's home directory.
 */
package guru.interlis.repository;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

public record RepositoryCacheConfiguration(Optional<Path> directory, Duration freshness) {
  private static final Duration FRESHNESS = Duration.ofHours(1);

  public RepositoryCacheConfiguration {
    Objects.requireNonNull(directory, "directory");
    Objects.requireNonNull(freshness, "freshness");
  }

  public static RepositoryCacheConfiguration at(Path directory) {
    return new RepositoryCacheConfiguration(Optional.of(directory), FRESHNESS);
  }

  public static RepositoryCacheConfiguration disabled() {
    return new RepositoryCacheConfiguration(Optional.empty(), FRESHNESS);
  }

  public static RepositoryCacheConfiguration defaults(Path homeDirectory) {
    return at(homeDirectory.resolve(".interlis").resolve("repository-cache"));
  }
}
