/*
 * One model entry of a repository index: name, version, schema language (ili2_3, ili2_4, ...),
 * the absolute location of its file, the version it succeeds, whether it is only for browsing,
 * and the MD5 of the file when the index gives one. Entries compare by value, which decides
 * between a unique and an ambiguous selection.
 */
package guru.interlis.repository;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

public record RepositoryModelMetadata(String name, String version, String schemaLanguage, URI location,
    Optional<String> precursorVersion, boolean browseOnly, Optional<String> md5) {
  public RepositoryModelMetadata {
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(version, "version");
    Objects.requireNonNull(schemaLanguage, "schemaLanguage");
    Objects.requireNonNull(location, "location");
    Objects.requireNonNull(precursorVersion, "precursorVersion");
    Objects.requireNonNull(md5, "md5");
  }
}
