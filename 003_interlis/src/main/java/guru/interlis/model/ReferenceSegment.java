/*
 * Stores one written segment of a reference path with its raw text range and, once resolved, the
 * target symbol.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.Objects;
import java.util.Optional;

/**
 * Lexikalischer Pfadbestandteil einer Referenz.
 *
 * @param text Segmenttext
 * @param range Rohtextbereich des Segments
 * @param target aufgeloestes Symbol, falls vorhanden
 */
public record ReferenceSegment(String text, SourceRange range, Optional<SymbolId> target) {
    public ReferenceSegment {
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(range, "range");
        // target must be an Optional, never null; a segment without a resolved symbol carries
        // Optional.empty().
        target = Objects.requireNonNull(target, "target");
    }
}
