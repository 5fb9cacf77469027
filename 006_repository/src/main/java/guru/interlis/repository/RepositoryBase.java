/*
 * The base URI of one repository, against which the File entries of its index and the links of
 * its site file are resolved. Callers pass it with a trailing slash.
 */
package guru.interlis.repository;

import java.net.URI;
import java.util.Objects;

public record RepositoryBase(URI uri) {
  public RepositoryBase { Objects.requireNonNull(uri, "uri"); }
}
