/*
 * Holds three positive limits, for nodes, edges and members per node. Zero or negative values
 * throw, and defaults gives 2,000, 4,000 and 500.
 */
package guru.interlis.projection;

/** Finite limits that keep viewport-independent projection bounded. */
public record ProjectionBudget(int maxNodes, int maxEdges, int maxMembersPerNode) {
  public ProjectionBudget {
    if (maxNodes <= 0 || maxEdges <= 0 || maxMembersPerNode <= 0) {
      throw new IllegalArgumentException("projection bounds must be positive");
    }
  }

  public static ProjectionBudget defaults() {
    return new ProjectionBudget(2_000, 4_000, 500);
  }
}
