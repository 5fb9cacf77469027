/*
 * Type descriptor of kind ERROR that keeps the ids of the diagnostics behind it.
 */
package guru.interlis.model;

import guru.interlis.diagnostics.DiagnosticId;

import java.util.List;
import java.util.Objects;

/** Poisoned type that remains traceable to its diagnostics. */
public record ErrorType(TypeId id, Origin origin, List<DiagnosticId> diagnosticIds)
    implements TypeDescriptor {

  public ErrorType {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(origin, "origin");
    diagnosticIds = List.copyOf(Objects.requireNonNull(diagnosticIds, "diagnosticIds"));
    // An empty diagnostic list is rejected, so every error type has at least one traceable cause.
    if (diagnosticIds.isEmpty()) throw new IllegalArgumentException("ErrorType needs a diagnostic cause");
  }

  @Override
  public TypeKind kind() {
    return TypeKind.ERROR;
  }
}
