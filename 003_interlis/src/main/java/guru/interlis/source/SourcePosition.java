/*
 * Holds a zero-based line and character pair. The constructor rejects negative values, but no
 * upper bound is checked here.
 */
package guru.interlis.source;

/** Zero-based line and UTF-16 character position. */
public record SourcePosition(int line, int character) {
    public SourcePosition {
        if (line < 0 || character < 0) {
            throw new IllegalArgumentException("line and character must be non-negative");
        }
    }
}
