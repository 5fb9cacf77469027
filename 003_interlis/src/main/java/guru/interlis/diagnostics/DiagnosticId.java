/*
 * Wraps a non-blank diagnostic identifier whose text is also its string form.
 */
package guru.interlis.diagnostics;

import java.util.Objects;

public record DiagnosticId(String value) {
    public DiagnosticId { Objects.requireNonNull(value,"value"); if(value.isBlank()) throw new IllegalArgumentException("DiagnosticId must not be blank"); }
    @Override public String toString(){ return value; }
}
