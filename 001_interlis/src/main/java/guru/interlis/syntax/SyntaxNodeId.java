/*
 * Wraps a node identifier string and rejects null and blank values; nodeAt also uses it to break
 * ties in width.
 */
package guru.interlis.syntax;

import java.util.Objects;

public record SyntaxNodeId(String value) {
  public SyntaxNodeId {
    Objects.requireNonNull(value, "value");
    if (value.isBlank()) {
      throw new IllegalArgumentException("SyntaxNodeId must not be blank");
    }
  }
}
