/*
 * Formats one diagnostic as console text: a severity prefix, an optional location, the formatted
 * message and the code in brackets, e.g. "ERROR <a.ili>:3:5: text [CODE]". The shorter overloads
 * fall through to the RenderOptions version with English and no ANSI styling by default. In
 * verbose mode it also adds a source snippet from DiagnosticSnippetRenderer, the related locations
 * and a hint, each on its own line. Labels are German for DE and English for every other language.
 */
package guru.interlis.cli;

import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.diagnostics.DiagnosticLanguage;
import guru.interlis.diagnostics.DiagnosticMessage;
import guru.interlis.diagnostics.DiagnosticMessageFormatter;
import guru.interlis.diagnostics.RelatedLocation;
import guru.interlis.diagnostics.Severity;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourcePosition;
import guru.interlis.source.SourceRange;
import guru.interlis.source.SourceText;

import java.util.Map;
import java.util.Objects;

public final class ConsoleDiagnosticRenderer {

    public String render(final Diagnostic diagnostic, final Map<SourceId, SourceText> sources) {
        return render(diagnostic, sources, DiagnosticLanguage.EN);
    }

    public String render(final Diagnostic diagnostic, final Map<SourceId, SourceText> sources, final DiagnosticLanguage language) {
        return render(diagnostic, sources, language, false);
    }

    public String render(
            final Diagnostic diagnostic,
            final Map<SourceId, SourceText> sources,
            final DiagnosticLanguage language,
            final boolean ansiEnabled
    ) {
        // RenderOptions.defaults decides whether the verbose parts appear at all.
        return render(diagnostic, sources, language, RenderOptions.defaults(ansiEnabled));
    }

    public String render(
            final Diagnostic diagnostic,
            final Map<SourceId, SourceText> sources,
            final DiagnosticLanguage language,
            final RenderOptions options
    ) {
        Objects.requireNonNull(options, "options");
        final var ansiEnabled = options.ansiEnabled();
        final AnsiStyler styler = new AnsiStyler();
        Objects.requireNonNull(diagnostic, "diagnostic");
        Objects.requireNonNull(sources, "sources");
        Objects.requireNonNull(language, "language");
        final var formatter = new DiagnosticMessageFormatter();
        final var message = formatter.format(diagnostic, language);
        final var out = new StringBuilder();
        out.append(severityPrefix(diagnostic.severity(), ansiEnabled));
        diagnostic.primaryRange().ifPresent(range ->
                out.append(styler.style(AnsiStyler.Role.LOCATION, location(range, sources), ansiEnabled)).append(": "));
        out.append(message.text())
                .append(" [").append(styler.style(AnsiStyler.Role.CODE, diagnostic.code().value(), ansiEnabled)).append(']');

        // In non-verbose mode output is always a single line.
        if (!options.verbose()) {
            return out.toString();
        }

        final var snippet = new DiagnosticSnippetRenderer().renderPrimary(diagnostic, sources, options, styler);
        snippet.ifPresent(frame -> out.append('\n').append(frame));
        for (final RelatedLocation related : diagnostic.relatedLocations()) {
            out.append('\n').append("  ")
                .append(language == DiagnosticLanguage.DE ? "Verwandte Stelle: " : "Related location: ")
                .append(styler.style(AnsiStyler.Role.LOCATION, location(related.range(), sources), ansiEnabled))
                .append(": ")
                .append(formatter.formatRelated(related, language));
        }
        message.hint().ifPresent(hint ->
                out.append('\n').append("  ")
                        .append(styler.style(AnsiStyler.Role.HINT, language == DiagnosticLanguage.DE ? "Hinweis: " : "Hint: ", ansiEnabled))
                        .append(hint)
        );
        return out.toString();
    }

    /**
     * Log lines share the severity prefix, and the message goes through the same safeText filter
     * as diagnostic text.
     */
    static String renderLog(final Severity severity, final String message, final boolean ansiEnabled) {
        return severityPrefix(severity, ansiEnabled) + DiagnosticMessageFormatter.safeText(message);
    }

    private static String severityPrefix(final Severity severity, final boolean ansiEnabled) {
        // AnsiStyler.Role.valueOf needs a role named exactly like each Severity constant;
        // otherwise it throws IllegalArgumentException.
        return new AnsiStyler().style(AnsiStyler.Role.valueOf(severity.name()), severity.name(), ansiEnabled) + " ";
    }

    static String delimitedLocation(final String value) {
        return "<" + DiagnosticMessageFormatter.safeText(value).replace("<", "\\u003c").replace(">", "\\u003e") + ">";
    }

    private static String location(final SourceRange range, final Map<SourceId, SourceText> sources) {
        final var id = delimitedLocation(range.source().value());
        final SourceText source = sources.get(range.source());
        // Line and column are only computed when the supplied text is the same source and revision
        // the range refers to, and both offsets fall inside it.
        if (source == null || !source.id().equals(range.source()) || !source.revision().equals(range.revision())
                || range.startOffset() > source.length() || range.endOffset() > source.length()) {
            // Fallback form, e.g. "<a.ili>@r2 (UTF-16 10..14)", which reports raw offsets instead
            // of positions that could be wrong.
            return id + "@" + range.revision().value()
                    + " (UTF-16 " + range.startOffset() + ".." + range.endOffset() + ")";
        }
        final var position = source.lineMap().positionAt(range.startOffset());
        // LineMap positions are zero-based, so both numbers are shifted to one-based.
        return id + ":"
                + (position.line() + 1) + ":"
                + (position.character() + 1);
    }
}
