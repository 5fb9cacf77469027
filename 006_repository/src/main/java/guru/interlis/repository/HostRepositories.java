/*
 * The repository access of one host process, as the command line wires it: files are loaded from
 * the file system relative to the working directory, http(s) through the proxy and, when a cache
 * directory is configured, through the on-disk cache. The closure service verifies against the
 * same store, so offline runs can replay what earlier online runs stored. Every cache event of the
 * loaders and of the closure service reaches the one observer.
 */
package guru.interlis.repository;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

public final class HostRepositories {
  private final RepositoryClosureService closureService;

  private HostRepositories(RepositoryClosureService closureService) {
    this.closureService = closureService;
  }

  public static HostRepositories createObserved(Path workingDirectory, RepositoryCacheConfiguration cache,
      Consumer<RepositoryCacheObservation> observer, RepositoryProxyConfiguration proxy) {
    Objects.requireNonNull(workingDirectory, "workingDirectory");
    Objects.requireNonNull(cache, "cache");
    Objects.requireNonNull(observer, "observer");
    Objects.requireNonNull(proxy, "proxy");
    CacheObservations observations = CacheObservations.detailed(observer);
    Optional<DirectoryContentStore> directory =
        cache.directory().map(path -> new DirectoryContentStore(path, observations));
    ContentStore store = directory.<ContentStore>map(value -> value).orElseGet(ContentStore::memory);
    SourceLoader loader = new RoutingSourceLoader(new FileSourceLoader(workingDirectory),
        new HttpSourceLoader(proxy, directory, cache.freshness(), observations));
    return new HostRepositories(RepositoryClosureService.observed(loader, store, observer));
  }

  public RepositoryClosureService closureService() { return closureService; }
}
