/*
 * Opaque text naming where a source is loaded from: a host path, relative or absolute, a file URI
 * or an http(s) URL. Loaders interpret it; searches use it as a map key.
 */
package guru.interlis.repository;

import java.util.Objects;

public record SourceLocator(String location) {
  public SourceLocator { Objects.requireNonNull(location, "location"); }
}
