/*
 * One enumeration path with its position in the value order and an optional source range.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.Objects;
import java.util.Optional;

/** Ordered enumeration path in the effective value sequence. */
public record EnumerationValue(String path, int order, Optional<SourceRange> range) {

  /**
   * The canonical constructor is written out in full, so it both validates and assigns: path must
   * be non-blank, order must be zero or more, and range must be non-null, otherwise construction
   * throws.
   */
  public EnumerationValue(String path, int order, Optional<SourceRange> range) {
    Objects.requireNonNull(path, "path");
    if (path.isBlank() || order < 0)
      throw new IllegalArgumentException("enum value needs path and non-negative order");
    this.path = path;
    this.order = order;
    this.range = Objects.requireNonNull(range, "range");
  }
}
