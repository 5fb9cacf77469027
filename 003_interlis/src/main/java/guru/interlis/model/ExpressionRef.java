/*
 * Locates an expression across snapshots by pairing its id with the snapshot it belongs to.
 */
package guru.interlis.model;

import java.util.Objects;

/** Stable expression reference in a semantic snapshot. */
public record ExpressionRef(SnapshotId snapshot, ExpressionId expression) {
  public ExpressionRef {
    Objects.requireNonNull(snapshot, "snapshot");
    Objects.requireNonNull(expression, "expression");
  }
}
