/*
 * Immutable notice with a code, message and source range; all three must be non-null, though the
 * range may be empty.
 */
package guru.interlis.format;

import guru.interlis.source.SourceRange;

import java.util.Objects;
import java.util.Optional;

public record FormattingNotice(String code, String message, Optional<SourceRange> range) {
  public FormattingNotice {
    Objects.requireNonNull(code, "code");
    Objects.requireNonNull(message, "message");
    range = Objects.requireNonNull(range, "range");
  }
}
