/*
 * Wraps a non-blank catalog diagnostic code such as ILI-SEM-0001 whose text is also its string form.
 */
package guru.interlis.diagnostics;

import java.util.Objects;

public record DiagnosticCode(String value) {
    public DiagnosticCode { Objects.requireNonNull(value,"value"); if(value.isBlank()) throw new IllegalArgumentException("DiagnosticCode must not be blank"); }
    @Override public String toString(){ return value; }
}
