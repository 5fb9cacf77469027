/*
 * Type descriptor for an enumeration, holding its ordered values, ordering and circularity flags,
 * final subtrees, an optional base type and a tree-values flag; the value list and the subtree set
 * are copied.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Enumeration type with its effective value order and tree members. */
public record EnumerationType(
    TypeId id,
    Origin origin,
    List<EnumerationValue> values,
    boolean ordered,
    boolean circular,
    Set<String> finalSubtrees,
    Optional<TypeId> baseType,
    boolean treeValues)
    implements TypeDescriptor {

  public EnumerationType {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(origin, "origin");
    values = List.copyOf(Objects.requireNonNull(values, "values"));
    Objects.requireNonNull(baseType, "baseType");
    // Set.copyOf also throws on a null element, so no subtree entry can be null.
    finalSubtrees = Set.copyOf(Objects.requireNonNull(finalSubtrees, "finalSubtrees"));
  }

  /**
   * Only an empty-string entry in finalSubtrees makes finalPart true; non-empty entries do not
   * affect it.
   */
  public boolean finalPart() {
    return finalSubtrees.contains("");
  }

  @Override
  public TypeKind kind() {
    return TypeKind.ENUMERATION;
  }
}
