/*
 * Records a decision about how types relate, with its reason and the ids of the related types.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;

public record TypeRelation(RelationDecision decision, String reason, List<TypeId> related) {
  public TypeRelation {
    Objects.requireNonNull(decision, "decision"); Objects.requireNonNull(reason, "reason");
    // Stored as an immutable copy, so later edits to the caller's list don't show here; null
    // entries are rejected.
    related=List.copyOf(Objects.requireNonNull(related,"related"));
  }
}
