/*
 * Flat view of all configured indexes: a revision derived from their content, every selectable
 * candidate, and per index that could not be read the reason it failed. Equal indexes give equal
 * revisions.
 */
package guru.interlis.repository;

import guru.interlis.source.SourceId;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public record RepositoryCatalog(String revision, List<ModelCandidate> candidates,
    Map<SourceId, String> failures) {
  public RepositoryCatalog {
    Objects.requireNonNull(revision, "revision");
    candidates = List.copyOf(Objects.requireNonNull(candidates, "candidates"));
    failures = Map.copyOf(Objects.requireNonNull(failures, "failures"));
  }
}
