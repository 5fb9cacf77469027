/*
 * Groups the member rows of one node by kind. The member list is copied, so a compartment cannot
 * change after it is built.
 */
package guru.interlis.projection;

import java.util.List;
import java.util.Objects;

/** A titled group of member rows inside a diagram node. */
public record DiagramCompartment(String id, CompartmentKind kind, List<DiagramMember> members) {
  public DiagramCompartment {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(kind, "kind");
    members = List.copyOf(Objects.requireNonNull(members, "members"));
  }

  /** Which rows a compartment holds. */
  public enum CompartmentKind {
    PARAMETERS,
    ATTRIBUTES,
    ROLES,
    CONSTRAINTS,
    ENUM_VALUES,
    DETAILS
  }
}
