/*
 * Pairs a declared type with the type reached after following aliases, and keeps a copy of the
 * alias symbols passed through so later changes to the caller's list are not seen.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;

/** Effective semantic type after following ALIAS derivations. */
public record EffectiveType(TypeId declaredType, TypeId effectiveType, List<SymbolId> aliasPath) {

  public EffectiveType {
    Objects.requireNonNull(declaredType, "declaredType");
    Objects.requireNonNull(effectiveType, "effectiveType");
    aliasPath = List.copyOf(Objects.requireNonNull(aliasPath, "aliasPath"));
  }
}
