/*
 * Symbol for a domain, holding its type id, an optional base domain and a generic flag; mandatory
 * status is read from the header.
 */
package guru.interlis.model;

import java.util.Objects;
import java.util.Optional;

/** DOMAIN symbol with its reached semantic domain type. */
public record DomainSymbol(
    SymbolHeader header, TypeId typeId, Optional<SymbolId> baseDomain, boolean generic)
    implements Symbol {

  public DomainSymbol {
    Objects.requireNonNull(header, "header");
    Objects.requireNonNull(typeId, "typeId");
    baseDomain = Objects.requireNonNull(baseDomain, "baseDomain");
    // Only a header of kind DOMAIN is accepted, so a DomainSymbol never carries a header built for
    // another symbol kind.
    if (header.kind() != SymbolKind.DOMAIN)
      throw new IllegalArgumentException("DomainSymbol needs DOMAIN header");
  }

  /**
   * Mandatory is not stored as a field; it is derived from the header's MANDATORY modifier each
   * time it is asked for.
   */
  public boolean mandatory() {
    return header.has(Modifier.MANDATORY);
  }
}
