/*
 * Type descriptor for an attribute path. It has an optional owner, which is one of three kinds,
 * plus a list of restriction type ids. The owner may be a class attribute reached through an
 * expression path, a numbered function argument, or a viewable target.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record AttributePathType(TypeId id, Origin origin, Optional<AttributePathType.Owner> owner, List<TypeId> restrictions) implements TypeDescriptor {
  /**
   * copyOf also rejects a null restrictions list or null elements.
   */
  public AttributePathType { Objects.requireNonNull(id); Objects.requireNonNull(origin); Objects.requireNonNull(owner); restrictions=List.copyOf(restrictions); }
  public sealed interface Owner permits ClassAttribute, Argument, Viewable {}
  public record ClassAttribute(ExpressionId path) implements Owner { public ClassAttribute { Objects.requireNonNull(path); } }
  /**
   * Index must be zero or greater; for example, -1 throws IllegalArgumentException.
   */
  public record Argument(SymbolId function,int index) implements Owner { public Argument { Objects.requireNonNull(function); if(index<0) throw new IllegalArgumentException("negative argument index"); } }
  public record Viewable(SymbolId target) implements Owner { public Viewable { Objects.requireNonNull(target); } }
  @Override public TypeKind kind(){return TypeKind.ATTRIBUTE_PATH;}
}
