/*
 * Explains a rejection: the reasons, related diagnostic ids, the roots that were requested and any
 * unsupported feature ids. Reasons are stored in enum declaration order, and feature ids are
 * allowed only when INCOMPLETE_SUPPORT is among the reasons.
 */
package guru.interlis.compiler;

import guru.interlis.diagnostics.DiagnosticId;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public record RejectionSummary(
    Set<RejectionReason> reasons,
    List<DiagnosticId> diagnosticIds,
    List<ModelSelector> requestedRoots,
    List<String> unsupportedFeatureIds
) {
  public RejectionSummary {
    reasons = Set.copyOf(Objects.requireNonNull(reasons, "reasons"));
    if (reasons.isEmpty()) {
      throw new IllegalArgumentException("rejection summary needs at least one reason");
    }
    // Set.copyOf has no defined iteration order, so the set is rebuilt by walking the enum. For
    // example, {INCOMPLETE_SUPPORT, SOURCE_ERRORS} then iterates as SOURCE_ERRORS,
    // INCOMPLETE_SUPPORT.
    final Set<RejectionReason> ordered = new LinkedHashSet<>();
    for (final RejectionReason reason : RejectionReason.values()) {
      if (reasons.contains(reason)) {
        ordered.add(reason);
      }
    }
    reasons = Collections.unmodifiableSet(ordered);
    diagnosticIds = List.copyOf(Objects.requireNonNull(diagnosticIds, "diagnosticIds"));
    requestedRoots = List.copyOf(Objects.requireNonNull(requestedRoots, "requestedRoots"));
    if (requestedRoots.isEmpty()) {
      throw new IllegalArgumentException("rejection summary needs requested roots");
    }
    unsupportedFeatureIds = List.copyOf(Objects.requireNonNull(unsupportedFeatureIds, "unsupportedFeatureIds"));
    if (!reasons.contains(RejectionReason.INCOMPLETE_SUPPORT) && !unsupportedFeatureIds.isEmpty()) {
      throw new IllegalArgumentException("feature ids require INCOMPLETE_SUPPORT");
    }
  }
}
