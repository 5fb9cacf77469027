/*
 * Splits a diagnostic list into what is shown and what is hidden, building a DiagnosticView and
 * leaving the input list unchanged. A first pass keeps diagnostics in input order until the
 * policy's maxVisible is reached and marks the rest as hidden by the display limit. If the policy
 * asks for it, a second pass hides each kept diagnostic whose cause chain reaches another kept
 * diagnostic, naming the topmost kept ancestor as the cause. rootCause does the chain walk for
 * that second pass.
 */
package guru.interlis.diagnostics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Applies final display policy without touching the authoritative diagnostic snapshot.
 */
public final class DiagnosticPresentation {
    /**
     * Hidden entries are listed in pass order, display-limit entries first and dependency entries
     * after them, and hiddenCount always equals the number of hidden entries.
     */
    public DiagnosticView project(List<Diagnostic> diagnostics, DiagnosticDisplayPolicy policy) {
        Objects.requireNonNull(diagnostics, "diagnostics");
        Objects.requireNonNull(policy, "policy");
        List<Diagnostic> visible = new ArrayList<>();
        List<DiagnosticView.SuppressedDiagnostic> suppressed = new ArrayList<>();
        Set<DiagnosticId> candidateVisible = new HashSet<>();
        for (Diagnostic diagnostic : diagnostics) {
            if (visible.size() >= policy.maxVisible()) {
                // Every overflow entry names the first shown diagnostic, or that diagnostic's shown
                // root if the second pass hides it. When maxVisible is zero or less, nothing is
                // ever shown, so each entry names its own id to satisfy the non-null cause.
                DiagnosticId cause = visible.isEmpty() ? diagnostic.id() : visible.get(0).id();
                suppressed.add(new DiagnosticView.SuppressedDiagnostic(diagnostic, DiagnosticView.SuppressionReason.DISPLAY_LIMIT,
                        cause));
            } else {
                visible.add(diagnostic);
                candidateVisible.add(diagnostic.id());
            }
        }
        int hidden = suppressed.size();
        if (policy.suppressDependentOnVisibleError()) {
            // Rooting every visible diagnostic's cause chain before removal prevents
            // cycles and same-pass chains from hiding their own visible root.
            Map<DiagnosticId, Diagnostic> byId = new HashMap<>();
            for (Diagnostic diagnostic : visible) {
                byId.put(diagnostic.id(), diagnostic);
            }
            List<Diagnostic> kept = new ArrayList<>();
            for (Diagnostic diagnostic : visible) {
                // rootCause returns either null or an id it found in byId, so the containsKey test
                // passes for every non-null result. Example: A has no cause, B's cause is A, C's
                // cause is B, all three shown: B and C are both hidden naming A, and A stays.
                DiagnosticId cause = rootCause(diagnostic, byId);
                if (cause != null && byId.containsKey(cause)) {
                    suppressed.add(new DiagnosticView.SuppressedDiagnostic(
                        diagnostic, DiagnosticView.SuppressionReason.DEPENDENT_ON_VISIBLE_ERROR, cause));
                } else {
                    kept.add(diagnostic);
                }
            }
            if (hidden > 0 && !visible.isEmpty()) {
                DiagnosticId shownCause = rootCause(visible.get(0), byId);
                if (shownCause != null) {
                    for (int i = 0; i < hidden; i++) {
                        suppressed.set(i, new DiagnosticView.SuppressedDiagnostic(suppressed.get(i).diagnostic(),
                                DiagnosticView.SuppressionReason.DISPLAY_LIMIT, shownCause));
                    }
                }
            }
            visible = kept;
            // The count is recomputed because the second pass may have added entries.
            hidden = suppressed.size();
        }
        return new DiagnosticView(visible, suppressed, hidden);
    }

    /**
     * Follows causeId links only through shown diagnostics and returns the last one reached. It
     * returns null if the first cause is not shown, or if a cause repeats. Example: A's cause is
     * B, B's cause is A, both shown: the walk sees B, then A, then B again and returns null, so
     * both stay visible.
     */
    private static DiagnosticId rootCause(Diagnostic diagnostic, Map<DiagnosticId, Diagnostic> visible) {
        Set<DiagnosticId> seen = new HashSet<>();
        DiagnosticId lastCause = null;
        Diagnostic current = diagnostic;
        while (current.causeId().isPresent()) {
            DiagnosticId cause = current.causeId().get();
            // A repeat means the chain is a cycle, and a cycle has no root; this also covers a
            // diagnostic that names itself as its cause.
            if (!seen.add(cause)) {
                return null;
            }
            Diagnostic parent = visible.get(cause);
            if (parent == null) {
                // A parent that is not shown ends the walk. Example: if A was cut by the display
                // limit and B's cause is A, this returns null and B stays visible.
                return lastCause;
            }
            lastCause = cause;
            current = parent;
        }
        return lastCause;
    }
}
