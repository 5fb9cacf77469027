/*
 * Replaces the UTF-16 range of one source revision by a text; an empty range inserts.
 */
package guru.interlis.source;

import java.util.Objects;

public record TextEdit(SourceRange range, String replacement) {
    public TextEdit {
        Objects.requireNonNull(range, "range");
        Objects.requireNonNull(replacement, "replacement");
    }
}
