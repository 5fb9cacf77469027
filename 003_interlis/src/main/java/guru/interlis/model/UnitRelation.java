/*
 * Holds a decision about how two units relate, together with a required reason.
 */
package guru.interlis.model;

import java.util.Objects;

public record UnitRelation(RelationDecision decision, String reason) {
  public UnitRelation {Objects.requireNonNull(decision,"decision");Objects.requireNonNull(reason,"reason");}
}
