/*
 * A model entry found in a repository, with the repository, the index it was read from and its
 * priority, where a lower number wins.
 */
package guru.interlis.repository;

import java.net.URI;
import java.util.Objects;

public record ModelCandidate(RepositoryModelMetadata metadata, RepositoryBase repository, URI index,
    int priority) {
  public ModelCandidate {
    Objects.requireNonNull(metadata, "metadata");
    Objects.requireNonNull(repository, "repository");
    Objects.requireNonNull(index, "index");
  }
}
