/*
 * The repositories to search, in search order, and the fetch policy for every load.
 */
package guru.interlis.repository;

import java.util.List;
import java.util.Objects;

public record RepositoryConfig(List<RepositorySource> sources, FetchPolicy fetchPolicy) {
  public RepositoryConfig {
    sources = List.copyOf(Objects.requireNonNull(sources, "sources"));
    Objects.requireNonNull(fetchPolicy, "fetchPolicy");
  }
}
