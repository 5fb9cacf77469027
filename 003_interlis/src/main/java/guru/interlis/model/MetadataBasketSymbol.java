/*
 * Describes a basket symbol of REFSYSTEM or SIGN kind. It holds an optional topic, an optional
 * base basket and the ids of the contained objects.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** METASIGN/REFSYSTEM basket symbol. */
public record MetadataBasketSymbol(SymbolHeader header, MetadataBasketSymbol.Kind basketKind, Optional<SymbolId> topic,
        Optional<SymbolId> baseBasket, List<SymbolId> objects) implements Symbol {
    public enum Kind { REFSYSTEM, SIGN }
    public MetadataBasketSymbol {
        Objects.requireNonNull(header); Objects.requireNonNull(basketKind); Objects.requireNonNull(topic);
        // Copies objects into an unmodifiable list. A null list or null element throws.
        Objects.requireNonNull(baseBasket); objects = List.copyOf(objects);
    }
}
