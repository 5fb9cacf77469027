/*
 * A uniqueness constraint with an optional name, an optional where-condition and its key
 * expressions. It also holds local keys, each made of a prefix expression and its field
 * expressions.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record UniquenessConstraint(Optional<String> name, boolean basket, Optional<ExpressionId> where, List<ExpressionId> keys,
                                   List<LocalUniqueness> localKeys) implements ConstraintDefinition {
  /**
   * The Optionals themselves must be non-null, and absence is written as Optional.empty().
   */
  public UniquenessConstraint{name=Objects.requireNonNull(name,"name"); where=Objects.requireNonNull(where,"where");
    keys=List.copyOf(Objects.requireNonNull(keys,"keys"));localKeys=List.copyOf(Objects.requireNonNull(localKeys,"localKeys"));}
  public record LocalUniqueness(ExpressionId prefix, List<ExpressionId> fields) {
    /**
     * fields is kept as an immutable copy.
     */
    public LocalUniqueness {Objects.requireNonNull(prefix,"prefix");fields=List.copyOf(fields);} }
}
