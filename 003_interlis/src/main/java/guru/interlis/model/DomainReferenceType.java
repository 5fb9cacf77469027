/*
 * Type descriptor of kind DOMAIN_REFERENCE that points at a target domain symbol by id rather than
 * holding that domain's type.
 */
package guru.interlis.model;

import java.util.Objects;

/** Transparent reference to a semantically linked domain/type source symbol. */
public record DomainReferenceType(TypeId id, Origin origin, SymbolId targetDomain)
    implements TypeDescriptor {
  public DomainReferenceType {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(origin, "origin");
    Objects.requireNonNull(targetDomain, "targetDomain");
  }

  @Override
  public TypeKind kind() {
    return TypeKind.DOMAIN_REFERENCE;
  }
}
