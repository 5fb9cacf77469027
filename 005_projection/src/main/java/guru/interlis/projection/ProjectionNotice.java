/*
 * Carries one notice: a code and severity, a message key with its arguments, and optionally the
 * symbol and source range it concerns. The constructor rejects null fields and copies the argument
 * list, which may hold no null entries.
 */
package guru.interlis.projection;

import guru.interlis.diagnostics.Severity;
import guru.interlis.model.SymbolRef;
import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** A localized notice whose facts are recorded structurally and copied into its key arguments. */
public record ProjectionNotice(
    ProjectionNoticeCode code,
    Severity severity,
    String messageKey,
    List<String> arguments,
    Optional<SymbolRef> symbol,
    Optional<SourceRange> range) {

  public ProjectionNotice {
    Objects.requireNonNull(code, "code");
    Objects.requireNonNull(severity, "severity");
    Objects.requireNonNull(messageKey, "messageKey");
    arguments = List.copyOf(Objects.requireNonNull(arguments, "arguments"));
    symbol = Objects.requireNonNull(symbol, "symbol");
    range = Objects.requireNonNull(range, "range");
  }
}
