/*
 * Names one type within one snapshot; neither part may be null.
 */
package guru.interlis.model;

import java.util.Objects;

public record TypeRef(SnapshotId snapshot, TypeId type) {
  public TypeRef {
    Objects.requireNonNull(snapshot, "snapshot"); Objects.requireNonNull(type, "type");
  }
}
