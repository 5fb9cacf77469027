/*
 * Describes a plain reference type with identity, origin, optional annotated target, restriction
 * roots and an external flag; targetRoots chooses which roots the reference may point to.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Flaechiger Referenztyp ohne Assoziationseigenschaften.
 *
 * @param id Typidentitaet
 * @param origin Herkunft
 * @param target optional annotiertes Ziel
 * @param restrictions explizite Restriction-Wurzeln
 * @param external externe Referenz
 */
public record ReferenceType(
        TypeId id,
        Origin origin,
        Optional<SymbolId> target,
        List<SymbolId> restrictions,
        boolean external) implements TypeDescriptor {
    public ReferenceType {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(target, "target");
        // List.copyOf freezes the restrictions and throws NullPointerException if the list or one
        // of its elements is null.
        restrictions = List.copyOf(restrictions);
    }

    /**
     * Liefert die wirksamen Zielwurzeln.
     *
     * <p>Ohne {@code RESTRICTION} gilt das annotierte Ziel. Mit
     * {@code RESTRICTION} ist die explizite Liste autoritativ.</p>
     *
     * @return Wurzeln, deren Nachkommen zulaessig sind
     */
    public List<SymbolId> targetRoots() {
        // With restrictions [A, B] the result is [A, B] whatever the target; with none it is [T]
        // for target T, or an empty list when no target is annotated.
        return restrictions.isEmpty() ? target.stream().toList() : restrictions;
    }

    @Override
    public TypeKind kind() {
        return TypeKind.REFERENCE;
    }
}
