/*
 * Marks a half-open span of offsets in one source revision. Only null parts, a negative start and
 * a reversed order are rejected; the span is not checked against any text length.
 */
package guru.interlis.source;

import java.util.Objects;

/** Half-open range in one source revision. */
public record SourceRange(SourceId source, SourceRevision revision, int startOffset, int endOffset) {

    public SourceRange {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(revision, "revision");
        if (startOffset < 0 || endOffset < startOffset) {
            throw new IllegalArgumentException("invalid source range");
        }
    }

    public int length() { return endOffset - startOffset; }

    public boolean isEmpty() { return startOffset == endOffset; }

    /**
     * The end is excluded, so an empty range contains no offset at all.
     */
    public boolean contains(int offset) {
        return offset >= startOffset && offset < endOffset;
    }

    /**
     * The offsets are kept unchanged and are not checked against the new source's text.
     */
    public SourceRange withSource(SourceId newSource, SourceRevision newRevision) {
        return new SourceRange(newSource, newRevision, startOffset, endOffset);
    }
}
