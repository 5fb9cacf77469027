/*
 * Holds an object or basket OID rule together with its origin.
 */
package guru.interlis.model;

import java.util.Objects;
import java.util.Optional;

/** Object or BASKET OID rule; a basket rule requires a domain. */
public record OidRule(boolean basket, Optional<SymbolId> domain, Origin origin) {
    public OidRule {
        Objects.requireNonNull(domain); Objects.requireNonNull(origin);
        // An object rule may leave the domain empty, but a basket rule must name one.
        if (basket && domain.isEmpty()) throw new IllegalArgumentException("basket rule requires a domain");
    }
}
