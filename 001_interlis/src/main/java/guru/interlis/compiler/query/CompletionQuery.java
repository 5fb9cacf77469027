/*
 * A completion request: the empty cursor range, the already typed name prefix, and the maximum
 * number of candidates, which must be at least one.
 */
package guru.interlis.compiler.query;

import guru.interlis.model.NamePrefix;
import guru.interlis.source.SourceRange;

import java.util.Objects;

public record CompletionQuery(SourceRange cursor, NamePrefix prefix, int limit) {
  public CompletionQuery {
    Objects.requireNonNull(cursor, "cursor");
    Objects.requireNonNull(prefix, "prefix");
    if (limit < 1) {
      throw new IllegalArgumentException("limit must be at least 1");
    }
  }
}
