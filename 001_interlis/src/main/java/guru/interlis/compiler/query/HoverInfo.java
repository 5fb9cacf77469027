/*
 * Immutable value holding what a hover shows for a resolved symbol: its reference, a one-line
 * signature, documentation text and the declaration name range. The compact constructor rejects
 * null in every component with a NullPointerException that names the field.
 */
package guru.interlis.compiler.query;

import guru.interlis.model.SymbolRef;
import guru.interlis.source.SourceRange;

import java.util.Objects;

/**
 * Source-backed hover information for a declaration symbol.
 *
 * @param symbol selected symbol
 * @param signature symbol signature or summary
 * @param documentation rendered documentation
 * @param range hovered declaration name range
 */
public record HoverInfo(SymbolRef symbol, String signature, String documentation, SourceRange range) {
    /** Validates required hover fields. */
    public HoverInfo {
        Objects.requireNonNull(symbol, "symbol");
        Objects.requireNonNull(signature, "signature");
        Objects.requireNonNull(documentation, "documentation");
        Objects.requireNonNull(range, "range");
    }
}
