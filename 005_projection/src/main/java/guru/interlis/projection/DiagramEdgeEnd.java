/*
 * Carries what is drawn at one end of an edge: an optional role name, an optional cardinality and
 * the aggregation marker of the role on that side.
 */
package guru.interlis.projection;

import guru.interlis.model.Cardinality;
import guru.interlis.model.RoleAggregation;

import java.util.Objects;
import java.util.Optional;

/** Role decoration of one edge end; an undecorated end has no role, no cardinality and NONE. */
public record DiagramEdgeEnd(
    Optional<String> roleName, Optional<Cardinality> cardinality, RoleAggregation aggregation) {
  public DiagramEdgeEnd {
    roleName = Objects.requireNonNull(roleName, "roleName");
    cardinality = Objects.requireNonNull(cardinality, "cardinality");
    Objects.requireNonNull(aggregation, "aggregation");
  }
}
