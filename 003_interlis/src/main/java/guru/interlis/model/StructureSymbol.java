/*
 * Models a structure declaration with an optional base structure, its member symbols and its
 * constraint symbols.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * INTERLIS structure declaration.
 */
public record StructureSymbol(
        SymbolHeader header,
        Optional<SymbolId> baseType,
        List<SymbolId> members,
        List<SymbolId> constraints) implements Symbol {
    public StructureSymbol {
        Objects.requireNonNull(header, "header");
        baseType = Objects.requireNonNull(baseType, "baseType");
        // members and constraints are copied into unmodifiable lists that keep the input order; a
        // null list or element throws NullPointerException.
        members = List.copyOf(Objects.requireNonNull(members, "members"));
        constraints = List.copyOf(Objects.requireNonNull(constraints, "constraints"));
        // Construction fails unless the header's kind is STRUCTURE.
        if (header.kind() != SymbolKind.STRUCTURE) {
            throw new IllegalArgumentException("StructureSymbol needs STRUCTURE header");
        }
    }
}
