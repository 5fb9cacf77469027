/*
 * Names where an edge ends: a container or node id and, optionally, one member of that node.
 */
package guru.interlis.projection;

import java.util.Objects;
import java.util.Optional;

/** One end of a diagram edge. */
public record DiagramEndpoint(String elementId, Optional<String> memberId) {
  public DiagramEndpoint {
    Objects.requireNonNull(elementId, "elementId");
    memberId = Objects.requireNonNull(memberId, "memberId");
  }
}
