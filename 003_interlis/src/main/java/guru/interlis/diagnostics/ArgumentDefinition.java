/*
 * Pairs an argument name with the kind its value must have; both must be non-null.
 */
package guru.interlis.diagnostics;

import java.util.Objects;

/** Typed argument contract of a diagnostic. */
public record ArgumentDefinition(String name, ArgumentKind kind) {

  public ArgumentDefinition {
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(kind, "kind");
  }
}
