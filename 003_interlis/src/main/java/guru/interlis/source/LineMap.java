/*
 * Maps UTF-16 offsets in one text to zero-based line and character positions, and back. The
 * constructor scans the text once and stores the offset where each line starts. Every query then
 * uses that sorted array together with the text itself. The text and the array never change after
 * construction.
 */
package guru.interlis.source;

import java.util.Arrays;
import java.util.Objects;

/**
 * Immutable zero-based line map for one source revision.
 *
 * <p>Line breaks {@code \n}, {@code \r} and {@code \r\n} are counted as one
 * break. Positions addressed at a line's content end, including before that
 * break, are valid; positions inside a multi-character break are not.
 */
public final class LineMap {
    private final SourceId source;
    private final SourceRevision revision;
    private final String text;
    private final int[] lineStarts;

    private LineMap(SourceId source, SourceRevision revision, String text) {
        this.source = source;
        this.revision = revision;
        this.text = text;
        // The first guess assumes about one line per 16 characters. The array doubles when it
        // fills and is trimmed to size at the end, so the guess only affects speed.
        int[] starts = new int[Math.max(1, text.length() / 16 + 2)];
        int count = 0;
        starts[count++] = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r') {
                if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    // Skipping the '\n' of a "\r\n" pair makes the pair count as a single break.
                    // For example, "a\r\nb\nc" yields starts [0, 3, 5].
                    i++;
                }
                if (count == starts.length) {
                    starts = java.util.Arrays.copyOf(starts, count * 2);
                }
                // A break at the very end still records a start equal to the text length. So "a\n"
                // has two lines, the second one empty.
                starts[count++] = i + 1;
            } else if (c == '\n') {
                if (count == starts.length) {
                    starts = java.util.Arrays.copyOf(starts, count * 2);
                }
                starts[count++] = i + 1;
            }
        }
        lineStarts = java.util.Arrays.copyOf(starts, count);
    }

    public static LineMap of(SourceId source, SourceRevision revision, String text) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(revision, "revision");
        Objects.requireNonNull(text, "text");
        return new LineMap(source, revision, text);
    }

    public SourceId source() { return source; }

    public SourceRevision revision() { return revision; }

    public int lineCount() { return lineStarts.length; }

    public SourcePosition positionAt(int offset) {
        if (offset < 0 || offset > text.length()) {
            throw new IllegalArgumentException("offset outside source: " + offset);
        }
        int idx = java.util.Arrays.binarySearch(lineStarts, offset);
        if (idx < 0) {
            idx = -idx - 2;
        }
        if (idx < 0) {
            idx = 0;
        }
        return new SourcePosition(idx, offset - lineStarts[idx]);
    }

    public int offsetAt(SourcePosition position) {
        Objects.requireNonNull(position, "position");
        // Negative lines cannot reach this point, because SourcePosition rejects them.
        if (position.line() >= lineStarts.length) {
            throw new IllegalArgumentException("line outside source: " + position.line());
        }
        int start = lineStarts[position.line()];
        int end = lineContentEnd(position.line());
        int offset = start + position.character();
        if (offset > end) {
            throw new IllegalArgumentException("character outside line content: " + position);
        }
        return offset;
    }

    public int lineStart(int line) {
        if (line < 0 || line >= lineStarts.length) {
            throw new IllegalArgumentException("line outside source: " + line);
        }
        return lineStarts[line];
    }

    /** Offset of line content end, before any line break. */
    public int lineContentEnd(int line) {
        if (line < 0 || line >= lineStarts.length) {
            throw new IllegalArgumentException("line outside source: " + line);
        }
        // The last line has no following start and ends at the text length. A break would have
        // started another line, so this end carries no break.
        int nextStart = line + 1 < lineStarts.length ? lineStarts[line + 1] : text.length();
        int end = nextStart;
        if (end > lineStarts[line] && end <= text.length()) {
            char last = text.charAt(end - 1);
            if (last == '\n') {
                end--;
                if (end > lineStarts[line] && text.charAt(end - 1) == '\r') {
                    end--;
                }
            } else if (last == '\r') {
                end--;
            }
        }
        return end;
    }

    public SourceRange lineRange(int line) {
        // The range is half-open and covers only the content, never the line break.
        return new SourceRange(source, revision, lineStart(line), lineContentEnd(line));
    }
}
