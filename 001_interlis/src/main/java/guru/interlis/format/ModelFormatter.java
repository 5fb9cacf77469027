/*
 * Formats a source text under given options, honouring cancellation, and returns a FormatOutcome.
 */
package guru.interlis.format;

import guru.interlis.execution.CancellationToken;
import guru.interlis.source.SourceText;

public interface ModelFormatter {
  FormatOutcome format(SourceText source, FormatOptions options, CancellationToken cancellation);
}
