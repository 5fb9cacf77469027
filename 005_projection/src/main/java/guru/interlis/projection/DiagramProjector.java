/*
 * Declares the single projection call, which takes input, options and a cancellation token and
 * returns an outcome.
 */
package guru.interlis.projection;

import guru.interlis.execution.CancellationToken;

/** Service that projects checked source or metamodel analysis into a neutral graph. */
public interface DiagramProjector {
  DiagramProjectionOutcome project(
      DiagramInput input, DiagramOptions options, CancellationToken cancellationToken);
}
