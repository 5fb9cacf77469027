/*
 * Pairs a META-OBJECT symbol header with the optional id of its object class. Neither may be null.
 */
package guru.interlis.model;

import java.util.Objects;
import java.util.Optional;

/** META-OBJECT symbol. */
public record MetaObjectSymbol(SymbolHeader header, Optional<SymbolId> objectClass) implements Symbol {
    public MetaObjectSymbol {
        Objects.requireNonNull(header); Objects.requireNonNull(objectClass);
    }
}
