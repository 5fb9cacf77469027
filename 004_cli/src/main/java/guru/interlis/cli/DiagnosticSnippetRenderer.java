/*
 * Renders the source lines around a diagnostic's primary range with a right-aligned line-number
 * gutter, plus a caret marker under the primary line. Each line is cut to the configured column
 * budget. The primary line is scrolled so the range start stays visible, and "..." marks cut text
 * on either side. window() walks one line by code point, expanding tabs, escaping lone surrogates
 * and recording where the marker falls. When column positions cannot be trusted, the caller prints
 * the UTF-16 offset instead of a caret.
 */
package guru.interlis.cli;

import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.diagnostics.DiagnosticMessageFormatter;
import guru.interlis.source.LineMap;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRange;
import guru.interlis.source.SourceText;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

final class DiagnosticSnippetRenderer {

    /**
     * markerStart is -1 when the range start was not shown; uncertain means displayed columns may
     * not match terminal columns.
     */
    private record Window(String text, int markerStart, int markerEnd, boolean uncertain) {
    }

    Optional<String> renderPrimary(
            final Diagnostic diagnostic,
            final Map<SourceId, SourceText> sources,
            final RenderOptions options,
            final AnsiStyler styler
    ) {
        Objects.requireNonNull(diagnostic);
        Objects.requireNonNull(sources);
        Objects.requireNonNull(options);
        Objects.requireNonNull(styler);
        if (diagnostic.primaryRange().isEmpty()) {
            return Optional.empty();
        }
        final var range = diagnostic.primaryRange().orElseThrow();
        final SourceText source = sources.get(range.source());
        // No snippet is produced unless the text matches the range's source and revision and the
        // range ends inside it.
        if (source == null || !source.id().equals(range.source()) || !source.revision().equals(range.revision())
                || range.endOffset() > source.length()) {
            return Optional.empty();
        }
        final LineMap map = source.lineMap();
        final int primary = map.positionAt(range.startOffset()).line();
        final int first = Math.max(0, primary - options.contextLinesBefore());
        final int last = Math.min(map.lineCount() - 1, primary + options.contextLinesAfter());
        final int digits = Integer.toString(last + 1).length();
        final var out = new StringBuilder();
        final AnsiStyler.Role role = AnsiStyler.Role.valueOf(diagnostic.severity().name());
        for (int line = first; line <= last; line++) {
            if (!out.isEmpty()) {
                out.append('\n');
            }
            final String number = " ".repeat(digits - Integer.toString(line + 1).length()) + (line + 1);
            final String gutter = "  " + number + " | ";
            // The budget is what remains after the gutter; with 80 columns and a gutter "  12 | "
            // it is 73.
            final int budget = options.maxVisibleColumns() - gutter.length();
            final int start = map.lineStart(line);
            final int end = map.lineContentEnd(line);
            // Only the primary line scrolls; context lines always start at their beginning.
            final int focus = line == primary ? Math.min(range.startOffset(), end) : start;
            // The window starts budget/12 UTF-16 units before the focus, e.g. 6 units for a budget
            // of 73, so the text just before the range stays visible.
            int window = Math.max(start, focus - (budget / 12));
            // Stepping back one unit avoids starting between a surrogate pair.
            if (window > start && window < end && Character.isLowSurrogate(source.text().charAt(window))
                    && Character.isHighSurrogate(source.text().charAt(window - 1))) {
                window--;
            }
            final var rendered = window(source.text(), start, end, window, budget, range);
            out.append("  ").append(styler.style(AnsiStyler.Role.CODE, number, options.ansiEnabled())).append(" | ")
                    .append(rendered.text());
            if (line == primary) {
                final String markerGutter = " ".repeat(digits + 3) + "| ";
                out.append('\n').append(markerGutter);
                // A caret is only drawn when the start column is known and certain; otherwise the
                // one-based offset from the line start is printed, cut to the budget.
                if (rendered.markerStart() < 0 || rendered.uncertain() || range.startOffset() > end) {
                    final String fallback = "[UTF-16 " + (range.startOffset() - start + 1) + "; marker omitted]";
                    out.append(fallback, 0, Math.min(fallback.length(), budget));
                } else {
                    // An empty range still gets a single caret.
                    final int length = Math.max(1, rendered.markerEnd() - rendered.markerStart());
                    out.append(" ".repeat(rendered.markerStart()))
                            .append(styler.style(role, "^" + "~".repeat(length - 1), options.ansiEnabled()));
                }
                // A range that ends after this line's content gets an extra note, since only the
                // first line is marked.
                if (range.endOffset() > end) {
                    final String continuation = "[span continues]";
                    out.append('\n').append(markerGutter).append(continuation, 0, Math.min(continuation.length(), budget));
                }
            }
        }
        return Optional.of(out.toString());
    }

    /**
     * Returns the visible text and the marker columns in display cells, counting from the start of
     * the rendered text.
     */
    private static Window window(
            final String text,
            final int lineStart,
            final int lineEnd,
            final int windowStart,
            final int budget,
            final SourceRange range
    ) {
        final var out = new StringBuilder(budget);
        boolean uncertain = false;
        int column = 0;
        int shown = 0;
        int markerStart = -1;
        int markerEnd = -1;
        if (windowStart > lineStart) {
            // The leading "..." takes three columns of the budget.
            out.append("...");
            shown = 3;
        }
        int offset = lineStart;
        while (offset < lineEnd) {
            final int cp = text.codePointAt(offset);
            final int count = Character.charCount(cp);
            final String raw = new String(Character.toChars(cp));
            final String safe = cp == '\t'
                    ? " ".repeat(4 - (column % 4))
                    : cp >= 0xd800 && cp <= 0xdfff
                    ? String.format(java.util.Locale.ROOT, "\\u%04x", cp)
                    : DiagnosticMessageFormatter.safeText(raw);
            // A code point above 126 left unchanged by safeText may be one or two terminal cells
            // wide, so it counts as 2 and any such character before the range end makes the marker
            // uncertain.
            final boolean ambiguous = cp > 126 && safe.equals(raw);
            final int width = ambiguous ? 2 : safe.length();
            if (offset >= windowStart) {
                // Three columns stay reserved for a trailing "...".
                if (shown + width > budget - 3) {
                    break;
                }
                if (offset == range.startOffset()) {
                    markerStart = shown;
                }
                if (offset < range.endOffset()) {
                    // The end keeps moving over every shown character before endOffset, so it ends
                    // right after the last covered character.
                    markerEnd = shown + width;
                }
                out.append(safe);
                shown += width;
            }
            if (offset < range.endOffset() || offset < range.startOffset()) {
                uncertain |= ambiguous;
            }
            // A range boundary in the middle of a surrogate pair cannot be placed on a column.
            if (range.startOffset() > offset && range.startOffset() < offset + count
                    || range.endOffset() > offset && range.endOffset() < offset + count) {
                uncertain = true;
            }
            column = (column + width) % 4;
            offset += count;
        }
        // Stopping early means the line was cut, so "..." marks the hidden rest.
        if (offset < lineEnd) {
            out.append("...");
        }
        // A range starting exactly at the line end puts the caret just past the last character.
        if (range.startOffset() == lineEnd && offset == lineEnd) {
            markerStart = shown;
            markerEnd = shown;
        }
        if (range.isEmpty() && markerStart >= 0) {
            markerEnd = markerStart;
        }
        // Keeps the marker length non-negative when the end was never reached.
        if (markerEnd < markerStart) {
            markerEnd = markerStart;
        }
        return new Window(out.toString(), markerStart, markerEnd, uncertain);
    }
}
