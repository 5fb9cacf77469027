/*
 * Formats one source: parses it strictly while indexing the layout structure, refuses a source
 * that did not parse cleanly, plans and prints the layout, then reparses the output and lets
 * FormatVerifier prove that only layout changed. A cancellation or a budget overrun turned into
 * one ends the call with Cancelled.
 */
package guru.interlis.format;

import guru.interlis.compiler.internal.antlr.AntlrSyntaxService;
import guru.interlis.compiler.internal.antlr.FormatStructure;
import guru.interlis.execution.CancellationToken;
import guru.interlis.execution.OperationCancelledException;
import guru.interlis.source.SourceRevision;
import guru.interlis.source.SourceText;
import guru.interlis.syntax.ParseMode;
import guru.interlis.syntax.ParseOptions;

import java.util.Objects;

final class DefaultModelFormatter implements ModelFormatter {
  private final AntlrSyntaxService syntax = new AntlrSyntaxService();

  @Override
  public FormatOutcome format(SourceText source, FormatOptions options, CancellationToken cancellation) {
    Objects.requireNonNull(source, "source");
    Objects.requireNonNull(options, "options");
    Objects.requireNonNull(cancellation, "cancellation");
    var parseOptions = ParseOptions.defaults(ParseMode.STRICT);
    try {
      var structure = new FormatStructure();
      var before = syntax.parseForFormatting(source, parseOptions, cancellation, structure);
      if (!FormatVerifier.isComplete(before)) {
        return new FormatOutcome.Rejected(before.diagnostics());
      }
      var formatted = new LayoutPlan(new FormatSource(before, options, cancellation), structure, options,
          cancellation).print(cancellation);
      // The output is parsed as the next revision of the same source; an invariant failure is a
      // formatter fault and escapes as IllegalStateException.
      var output = new SourceText(source.id(), new SourceRevision(source.revision().value() + 1),
          formatted.text());
      FormatVerifier.verify(before, syntax.parse(output, parseOptions, cancellation), options, cancellation);
      return formatted;
    } catch (OperationCancelledException cancelled) {
      return new FormatOutcome.Cancelled(cancelled.reason());
    }
  }
}
