/*
 * Existence constraint with an optional name, a source expression and a list of targets, each
 * pairing a viewable symbol with the path expression that reaches it; all fields are null-checked
 * and the target list is copied.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** EXISTENCE CONSTRAINT over the reached semantic targets of its Ref2 paths. */
public record ExistenceConstraint(
    Optional<String> name, ExpressionId source, List<ExistenceConstraint.ExistenceTarget> targets)
    implements ConstraintDefinition {

  public ExistenceConstraint {
    name = Objects.requireNonNull(name, "name");
    Objects.requireNonNull(source, "source");
    targets = List.copyOf(Objects.requireNonNull(targets, "targets"));
  }

  public record ExistenceTarget(SymbolId viewable, ExpressionId path) {
    public ExistenceTarget {
      Objects.requireNonNull(viewable, "viewable");
      Objects.requireNonNull(path, "path");
    }
  }
}
