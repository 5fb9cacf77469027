/*
 * Holds the result of a presentation pass: the diagnostics to show, the hidden ones with their
 * reasons, and a hidden count.
 */
package guru.interlis.diagnostics;

import java.util.List;
import java.util.Objects;

/**
 * Final presentation projection. The authoritative snapshot remains unchanged, while visible
 * diagnostics are an explainable subset of it and hidden entries name their concrete successor.
 */
public record DiagnosticView(List<Diagnostic> visibleDiagnostics,
                             List<SuppressedDiagnostic> suppressedDiagnostics,
                             int hiddenCount) {
    public DiagnosticView {
        // The lists are copied, so changing the caller's lists later has no effect on the view.
        // The copies also reject null elements.
        visibleDiagnostics = List.copyOf(Objects.requireNonNull(visibleDiagnostics, "visibleDiagnostics"));
        suppressedDiagnostics = List.copyOf(Objects.requireNonNull(suppressedDiagnostics, "suppressedDiagnostics"));
        // hiddenCount is not checked against the size of the hidden list; DiagnosticPresentation
        // keeps the two equal itself.
        if (hiddenCount < 0) {
            throw new IllegalArgumentException("hiddenCount must be non-negative");
        }
    }

    /**
     * DiagnosticPresentation only produces DISPLAY_LIMIT and DEPENDENT_ON_VISIBLE_ERROR.
     */
    public enum SuppressionReason {
        DEPENDENT_ON_VISIBLE_ERROR,
        DUPLICATE_PRESENTATION,
        DISPLAY_LIMIT,
        USER_FILTER,
    }

    /** A suppressed item must name the concrete visible diagnostic that caused suppression. */
    public record SuppressedDiagnostic(
        Diagnostic diagnostic,
        SuppressionReason reason,
        DiagnosticId visibleCause) {

        /**
         * All three fields are required, so every hidden entry names a cause.
         */
        public SuppressedDiagnostic {
            Objects.requireNonNull(diagnostic, "diagnostic");
            Objects.requireNonNull(reason, "reason");
            Objects.requireNonNull(visibleCause, "visibleCause");
        }
    }
}
