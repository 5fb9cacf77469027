/*
 * Describes a static structure-valued type claim whose effective root structures come from its
 * restrictions or, when there are none, its optional target.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Statischer Untertypsanspruch einer Struktur.
 *
 * @param id Typidentitaet
 * @param origin Herkunft
 * @param target optional annotierte Zielstruktur
 * @param restrictions alternative Zielstrukturen
 */
public record StructureValueType(
        TypeId id,
        Origin origin,
        Optional<SymbolId> target,
        List<SymbolId> restrictions) implements TypeDescriptor {
    public StructureValueType {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(origin, "origin");
        target = Objects.requireNonNull(target, "target");
        // restrictions has no explicit null check, but List.copyOf still throws
        // NullPointerException on a null list or element.
        restrictions = List.copyOf(restrictions);
    }

    /**
     * Liefert zulaessige konkrete Anspruchswurzeln.
     *
     * @return nicht leere oder leere Liste ohne Ziel
     */
    public List<SymbolId> targetRoots() {
        // Returns restrictions when any exist; otherwise the annotated target as a one-element
        // list, or an empty list when no target is present.
        return restrictions.isEmpty() ? target.stream().toList() : restrictions;
    }

    @Override
    public TypeKind kind() {
        return TypeKind.STRUCTURE_VALUE;
    }
}
