/*
 * A secondary source location of a diagnostic with its own message key and arguments.
 */
package guru.interlis.diagnostics;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record RelatedLocation(SourceRange range, String messageKey, List<DiagnosticArgument> arguments) {
    public RelatedLocation {
        Objects.requireNonNull(range, "range");
        Objects.requireNonNull(messageKey, "messageKey");
        arguments = List.copyOf(Objects.requireNonNull(arguments, "arguments"));
    }
}
