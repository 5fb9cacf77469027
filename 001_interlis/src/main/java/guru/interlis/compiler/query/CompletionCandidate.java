/*
 * Carries one completion entry for a client. The compact constructor requires every field except
 * `snippet` to be non-null.
 */
package guru.interlis.compiler.query;

import java.util.Objects;

/**
 * Display candidate supplied to a language-client completion provider.
 *
 * @param snippet {@code true} when {@code insertText} contains LSP snippet syntax to interpret
 */
public record CompletionCandidate(String label, String insertText, CompletionKind kind, String detail, boolean snippet) {
    /**
     * Defaults `snippet` to false, so `insertText` is inserted literally.
     */
    public CompletionCandidate(String label, String insertText, CompletionKind kind, String detail) { this(label, insertText, kind, detail, false); }
    public CompletionCandidate { Objects.requireNonNull(label, "label"); Objects.requireNonNull(insertText, "insertText"); Objects.requireNonNull(kind, "kind"); Objects.requireNonNull(detail, "detail"); }
}
