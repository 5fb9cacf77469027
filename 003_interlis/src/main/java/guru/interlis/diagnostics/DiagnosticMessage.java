/*
 * Holds a formatted diagnostic sentence plus an optional hint; neither may be null.
 */
package guru.interlis.diagnostics;

import java.util.Objects;
import java.util.Optional;

public record DiagnosticMessage(String text, Optional<String> hint) {
    public DiagnosticMessage { Objects.requireNonNull(text,"text"); Objects.requireNonNull(hint,"hint"); }
}
