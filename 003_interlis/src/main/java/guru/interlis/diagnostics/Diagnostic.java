/*
 * Carries one reported diagnostic as an immutable value: its identity, catalog code, severity,
 * phase, message key with typed arguments, optional source and related locations, and links to
 * other diagnostics through causeId and dependsOn. The compact constructor rejects null for every
 * component, so absent values must be passed as Optional.empty or an empty list rather than null.
 */
package guru.interlis.diagnostics;

import guru.interlis.execution.FailureId;
import guru.interlis.model.SymbolId;
import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A language diagnostic with structured data and optional source position.
 *
 * <p>{@link DiagnosticCode} identifies the fault class; {@code id} identifies one diagnostic fact.
 */
public record Diagnostic(
    DiagnosticId id,
    DiagnosticCode code,
    Severity severity,
    Phase phase,
    String messageKey,
    List<DiagnosticArgument> arguments,
    Optional<SourceRange> primaryRange,
    List<RelatedLocation> relatedLocations,
    Optional<DiagnosticId> causeId,
    List<DiagnosticId> dependsOn,
    Optional<SymbolId> symbolId,
    Optional<FailureId> failureId,
    List<DiagnosticTag> tags) {
  /**
   * List components are replaced by unmodifiable copies, so later changes to the caller's lists do
   * not show through, and a null element in any list throws NullPointerException.
   */
  public Diagnostic {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(code, "code");
    Objects.requireNonNull(severity, "severity");
    Objects.requireNonNull(phase, "phase");
    Objects.requireNonNull(messageKey, "messageKey");
    arguments = List.copyOf(Objects.requireNonNull(arguments, "arguments"));
    Objects.requireNonNull(primaryRange, "primaryRange");
    relatedLocations =
        List.copyOf(Objects.requireNonNull(relatedLocations, "relatedLocations"));
    Objects.requireNonNull(causeId, "causeId");
    dependsOn = List.copyOf(Objects.requireNonNull(dependsOn, "dependsOn"));
    Objects.requireNonNull(symbolId, "symbolId");
    Objects.requireNonNull(failureId, "failureId");
    tags = List.copyOf(Objects.requireNonNull(tags, "tags"));
  }
}
