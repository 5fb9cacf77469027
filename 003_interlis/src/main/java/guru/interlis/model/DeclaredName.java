/*
 * Wraps a non-blank owner-local name with a flag marking it as generated rather than written; the
 * two factories set that flag, and toString returns the bare name.
 */
package guru.interlis.model;

import java.util.Objects;

/** Written or source-owned owner-local name exactly as owned by the source model. */
public record DeclaredName(String value, boolean synthetic) {
  public DeclaredName {
    Objects.requireNonNull(value, "value");
    if (value.isBlank()) throw new IllegalArgumentException("DeclaredName must not be blank");
  }

  public static DeclaredName declared(String value) {
    return new DeclaredName(value, false);
  }

  public static DeclaredName synthetic(String value) {
    return new DeclaredName(value, true);
  }

  @Override
  public String toString() {
    return value;
  }
}
