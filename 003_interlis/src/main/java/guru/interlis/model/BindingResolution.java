/*
 * Closed set of outcomes for resolving a binding: bound to one target, unresolved with a reason
 * and candidates, invalid with diagnostics, or not analyzed with a reason. Because the interface
 * is sealed, a switch over the four records can cover every case.
 */
package guru.interlis.model;

import guru.interlis.diagnostics.DiagnosticId;

import java.util.List;
import java.util.Objects;

public sealed interface BindingResolution permits BindingResolution.BoundTarget, BindingResolution.UnresolvedTarget,
  BindingResolution.InvalidTarget, BindingResolution.NotAnalyzedTarget {
  record BoundTarget(SymbolId target) implements BindingResolution { public BoundTarget { Objects.requireNonNull(target,"target"); } }
  /**
   * Candidates may be empty, and the list is copied.
   */
  record UnresolvedTarget(UnresolvedReason reason, List<SymbolId> candidates) implements BindingResolution { public UnresolvedTarget { Objects.requireNonNull(reason,"reason"); candidates=List.copyOf(Objects.requireNonNull(candidates,"candidates")); } }
  /**
   * Needs at least one diagnostic id; an empty list throws IllegalArgumentException.
   */
  record InvalidTarget(List<DiagnosticId> diagnosticIds) implements BindingResolution { public InvalidTarget { diagnosticIds=List.copyOf(Objects.requireNonNull(diagnosticIds,"diagnosticIds")); if(diagnosticIds.isEmpty()) throw new IllegalArgumentException("invalid target needs diagnostics"); } }
  record NotAnalyzedTarget(NotAnalyzedReason reason) implements BindingResolution { public NotAnalyzedTarget { Objects.requireNonNull(reason,"reason"); } }
}
