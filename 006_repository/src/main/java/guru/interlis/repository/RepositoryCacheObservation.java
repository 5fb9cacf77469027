/*
 * One cache event together with the source it concerns.
 */
package guru.interlis.repository;

import guru.interlis.source.SourceId;

import java.util.Objects;

public record RepositoryCacheObservation(RepositoryCacheEvent event, SourceId source) {
  public RepositoryCacheObservation {
    Objects.requireNonNull(event, "event");
    Objects.requireNonNull(source, "source");
  }
}
