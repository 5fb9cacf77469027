/*
 * Wraps a symbol header and an optional segment structure for a line form.
 */
package guru.interlis.model;

import java.util.Objects;
import java.util.Optional;

/** Line form symbol with optional structure definition. */
public record LineFormSymbol(SymbolHeader header, Optional<SymbolId> segmentStructure) implements Symbol {
    public LineFormSymbol {
        Objects.requireNonNull(header); Objects.requireNonNull(segmentStructure);
        // Rejects any header whose kind is not LINE_FORM, so a built record always describes a
        // line form.
        if (header.kind() != SymbolKind.LINE_FORM) throw new IllegalArgumentException("LINE_FORM header required");
    }
}
