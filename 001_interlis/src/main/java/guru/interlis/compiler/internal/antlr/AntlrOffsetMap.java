/*
 * Converts ANTLR positions, given as code-point indices or as line and column, into UTF-16 offsets
 * in the original SourceText. The constructor scans the lexer input once. For every code-point
 * boundary it records the original offset that originalOffset gives, and it records the code-point
 * index at which each line starts. The one-argument constructor uses the source text itself with
 * an identity mapping. The lexer and parser error listeners share one instance and call range,
 * tokenRange, eofRange and offsetAtLineColumn on it.
 */
package guru.interlis.compiler.internal.antlr;

import guru.interlis.source.SourceRange;
import guru.interlis.source.SourceText;

import java.util.Objects;
import java.util.function.IntUnaryOperator;

import org.antlr.v4.runtime.Token;

public final class AntlrOffsetMap {

    private final SourceText source;
    private final int[] codePointToUtf16;
    private final int[] lineStarts;

    public AntlrOffsetMap(final SourceText source) {
        this(source, source.text(), IntUnaryOperator.identity());
    }

    /**
     * originalOffset maps a UTF-16 position in input to an offset in source. It is checked at
     * every boundary, the end included: results must never decrease and must stay within
     * 0..source.length(), or construction throws.
     */
    public AntlrOffsetMap(final SourceText source, final String input, final IntUnaryOperator originalOffset) {
        this.source = Objects.requireNonNull(source, "source");
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(originalOffset, "originalOffset");

        // Starts at one because n newlines split the input into n + 1 lines, so "a\nb" gives 2
        // lines.
        var lines = 1;
        for (var index = 0; index < input.length(); index++) {
            if (input.charAt(index) == '\n') {
                lines++;
            }
        }
        lineStarts = new int[lines];
        // The extra slot holds the end boundary. For "a😀" (3 UTF-16 chars, 2 code points) the
        // array is [f(0), f(1), f(3)].
        codePointToUtf16 = new int[input.codePointCount(0, input.length()) + 1];
        {
            var position = 0;
            var codePointIndex = 0;
            var currentLine = 0;
            var previous = -1;
            while (true) {
                final var mapped = originalOffset.applyAsInt(position);
                if (mapped < previous || mapped < 0 || mapped > source.length()) {
                    throw new IllegalArgumentException("invalid original offset mapping");
                }
                codePointToUtf16[codePointIndex] = mapped;
                previous = mapped;
                // The break comes after the store so that the last slot maps input.length().
                if (position == input.length()) {
                    break;
                }
                final var codePoint = input.codePointAt(position);
                position += Character.charCount(codePoint);
                codePointIndex++;
                if (codePoint == '\n') {
                    // A line starts at the code point after its newline; lineStarts[0] stays 0.
                    lineStarts[++currentLine] = codePointIndex;
                }
            }
        }
    }

    public SourceText source() {
        return source;
    }

    public int codePointCount() {
        return codePointToUtf16.length - 1;
    }

    /**
     * Valid boundaries run from 0 to codePointCount() inclusive.
     */
    public int utf16Offset(final int codePointBoundary) {
        if (codePointBoundary < 0 || codePointBoundary >= codePointToUtf16.length) {
            throw new IllegalArgumentException("code-point boundary outside input: " + codePointBoundary);
        }
        return codePointToUtf16[codePointBoundary];
    }

    public SourceRange tokenRange(final Token token) {
        Objects.requireNonNull(token, "token");
        if (token.getType() == Token.EOF || token.getStartIndex() < 0 || token.getStopIndex() < token.getStartIndex()) {
            return eofRange();
        }
        return range(token.getStartIndex(), token.getStopIndex());
    }

    /**
     * The stop index is inclusive, so one past it is the exclusive end; utf16Offset throws if that
     * lies beyond the input.
     */
    public SourceRange range(final int startCodePointInclusive, final int stopCodePointInclusive) {
        return source.range(
                utf16Offset(startCodePointInclusive),
                utf16Offset(stopCodePointInclusive + 1));
    }

    public SourceRange eofRange() {
        final var end = codePointToUtf16[codePointToUtf16.length - 1];
        return source.range(end, end);
    }

    public int offsetAtLineColumn(final int line, final int column) {
        if (line < 1 || column < 0) {
            return codePointToUtf16[0];
        }
        final var index = Math.min(line - 1, lineStarts.length - 1);
        final var start = lineStarts[index];
        final var end = index + 1 < lineStarts.length ? lineStarts[index + 1] - 1 : codePointCount();
        return utf16Offset(start + Math.min(column, end - start));
    }
}
