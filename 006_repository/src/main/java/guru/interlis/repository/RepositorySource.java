/*
 * Pairs a repository base with the locator of its index and canonicalizes file URIs in both, so
 * one file location written two ways yields equal records.
 */
package guru.interlis.repository;

import java.net.URI;
import java.util.Objects;

/**
 * A repository index locator together with the base URI used to resolve content links.
 */
public record RepositorySource(RepositoryBase base, SourceLocator indexLocator) {
  public RepositorySource {
    Objects.requireNonNull(base, "base");
    Objects.requireNonNull(indexLocator, "indexLocator");
    base = new RepositoryBase(URI.create(SourceUris.canonicalFile(base.uri().toString())));
    indexLocator = new SourceLocator(SourceUris.canonicalFile(indexLocator.location()));
  }
}
