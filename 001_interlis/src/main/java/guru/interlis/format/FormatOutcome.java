/*
 * Closed set of three results of a format call, each checking its parts for null. Formatted holds
 * the new text and notices about what was kept as written. Rejected carries the diagnostics of a
 * source that did not parse cleanly. Cancelled holds the reason the run stopped.
 */
package guru.interlis.format;

import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.execution.CancellationReason;

import java.util.List;
import java.util.Objects;

public sealed interface FormatOutcome {
  record Formatted(String text, List<FormattingNotice> notices) implements FormatOutcome {
    public Formatted {
      Objects.requireNonNull(text, "text");
      notices = List.copyOf(notices);
    }
  }

  record Rejected(List<Diagnostic> diagnostics) implements FormatOutcome {
    public Rejected {
      diagnostics = List.copyOf(diagnostics);
    }
  }

  record Cancelled(CancellationReason reason) implements FormatOutcome {
    public Cancelled {
      Objects.requireNonNull(reason, "reason");
    }
  }
}
