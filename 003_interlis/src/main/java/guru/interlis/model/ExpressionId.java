/*
 * Non-blank string id of an expression; blank or whitespace-only values throw at construction.
 */
package guru.interlis.model;

import java.util.Objects;

/** Stable identifier for an expression in one snapshot. */
public record ExpressionId(String value) {
  public ExpressionId {
    Objects.requireNonNull(value, "value");
    if (value.isBlank()) throw new IllegalArgumentException("ExpressionId must not be blank");
  }
}
