/*
 * Holds one revision of a document's text and builds its LineMap and content fingerprint once, in
 * the constructor. Ranges created here carry this instance's id and revision. slice accepts only
 * ranges carrying that same id and revision, which ties each range to the snapshot it came from.
 * Equality uses id, revision and text, not the derived fields.
 */
package guru.interlis.source;

import java.util.Objects;

/** Text snapshot with line map and content fingerprint. */
public final class SourceText {
    private final SourceId id;
    private final SourceRevision revision;
    private final String text;
    private final LineMap lineMap;
    private final ContentFingerprint contentFingerprint;

    public SourceText(SourceId id, SourceRevision revision, String text) {
        this.id = java.util.Objects.requireNonNull(id, "id");
        this.revision = java.util.Objects.requireNonNull(revision, "revision");
        this.text = java.util.Objects.requireNonNull(text, "text");
        // The line map and fingerprint are computed eagerly, so each construction costs a full
        // scan of the text plus a digest.
        this.lineMap = LineMap.of(id, revision, text);
        this.contentFingerprint = computeFingerprint(text);
    }

    public SourceId id() { return id; }

    public SourceRevision revision() { return revision; }

    public String text() { return text; }

    public int length() { return text.length(); }

    public LineMap lineMap() { return lineMap; }

    public SourceRange range(int startOffset, int endOffset) {
        // This method checks the upper bound against the text length, which the SourceRange
        // constructor itself does not do.
        if (startOffset < 0 || endOffset < startOffset || endOffset > text.length()) {
            throw new IllegalArgumentException("range outside source revision");
        }
        return new SourceRange(id, revision, startOffset, endOffset);
    }

    public String slice(SourceRange range) {
        java.util.Objects.requireNonNull(range, "range");
        // A range from another document or revision is refused even if its offsets would fit this
        // text.
        if (!id.equals(range.source()) || !revision.equals(range.revision())) {
            throw new IllegalArgumentException("range belongs to another source revision");
        }
        // The bounds are checked again here because a range built directly, or through withSource,
        // may end past this text.
        if (range.startOffset() < 0 || range.endOffset() > text.length()) {
            throw new IllegalArgumentException("range outside source revision");
        }
        return text.substring(range.startOffset(), range.endOffset());
    }

    public ContentFingerprint contentFingerprint() { return contentFingerprint; }

    private static ContentFingerprint computeFingerprint(String text) {
        return ContentFingerprint.sha256(Hex.encode(Sha256.digestUtf16(text)));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SourceText s)) return false;
        // The fingerprint and line map are left out because they are derived from the text.
        return id.equals(s.id) && revision.equals(s.revision) && text.equals(s.text);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(id, revision, text);
    }

    @Override
    public String toString() {
        // Prints only the id and revision, never the text.
        return "SourceText[" + id.value() + "@" + revision.value() + "]";
    }
}
