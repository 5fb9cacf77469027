/*
 * One OR alternative of a role target: a base class plus optional restriction roots.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;

/**
 * Ein {@code OR}-Zielalternativast einer Rollendeklaration.
 *
 * @param base Basiszielklasse
 * @param restrictions getrennte Restriction-Wurzeln
 */
public record RoleTarget(SymbolId base, List<SymbolId> restrictions) {
    public RoleTarget {
        Objects.requireNonNull(base, "base");
        restrictions = List.copyOf(restrictions);
    }

    /** Liefert Restrictions oder die Basis als wirksame Zielwurzeln zurueck. */
    public List<SymbolId> allowedRoots() {
        // A non-empty restriction list replaces the base entirely, e.g. base A with restrictions
        // [B] yields [B]; with no restrictions it yields [A].
        return restrictions.isEmpty() ? List.of(base) : restrictions;
    }
}
