/*
 * Describes a formal parameter: its header, type id, mandatory flag, and the optional id of a
 * parameter it overrides. None of the references may be null.
 */
package guru.interlis.model;

import java.util.Objects;
import java.util.Optional;

/** Generic or ordinary formal parameter. */
public record ParameterSymbol(SymbolHeader header, TypeId typeId, boolean mandatory,
        Optional<SymbolId> overrides) implements Symbol {
    public ParameterSymbol { Objects.requireNonNull(header); Objects.requireNonNull(typeId); Objects.requireNonNull(overrides); }
}
