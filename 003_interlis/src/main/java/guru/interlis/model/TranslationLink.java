/*
 * Links an original symbol to its translated counterpart; both ids are required, and a null fails
 * without a component name in the message.
 */
package guru.interlis.model;

import java.util.Objects;

/**
 * Typed translation relation between an original and a translated symbol.
 */
public record TranslationLink(SymbolId original, SymbolId translated) {
    public TranslationLink {
        Objects.requireNonNull(original);
        Objects.requireNonNull(translated);
    }
}
