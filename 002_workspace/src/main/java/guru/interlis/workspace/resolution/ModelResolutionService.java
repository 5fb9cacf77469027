/*
 * Declares the single entry point that turns a request and a source snapshot into a resolution
 * outcome.
 */
package guru.interlis.workspace.resolution;

import guru.interlis.execution.CancellationToken;

/** Prepares a bounded source closure. */
public interface ModelResolutionService {
  ResolutionOutcome prepare(
      ResolutionRequest request, SourceProvider provider, CancellationToken cancellation);
}
