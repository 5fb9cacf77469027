/*
 * Returns a new DefaultDiagramProjector on every create call; the class itself cannot be
 * instantiated.
 */
package guru.interlis.projection;

/** Static entry point for stateless projectors. */
public final class DiagramProjectors {
  private DiagramProjectors() {}

  public static DiagramProjector create() {
    return new DefaultDiagramProjector();
  }
}
