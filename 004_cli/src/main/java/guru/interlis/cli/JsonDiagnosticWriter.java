/*
 * Writes diagnostics as a JSON array for --json runs: per diagnostic its id, code, severity,
 * phase, message key, the localized message and hint, the typed arguments, the primary range and
 * related locations as UTF-16 offsets, and the links to other diagnostics. escape gives the
 * content of a JSON string; callers add the quotes.
 */
package guru.interlis.cli;

import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.diagnostics.DiagnosticLanguage;
import guru.interlis.diagnostics.DiagnosticMessageFormatter;
import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

final class JsonDiagnosticWriter {

    /**
     * Escapes quote, backslash and every control character, plus the line and paragraph
     * separators, the bidirectional controls and lone surrogates, as \\uXXXX or the short forms.
     */
    static String escape(String value) {
        Objects.requireNonNull(value, "value");
        final var out = new StringBuilder(value.length() + 8);
        for (int index = 0; index < value.length(); index++) {
            final char c = value.charAt(index);
            // A surrogate counts as paired when it is a high surrogate followed by a low one, or a
            // low surrogate preceded by a high one (&& binds tighter than ||); for example both
            // halves of an emoji are kept as they are, while a high surrogate at the very end of
            // the string has no partner and is escaped.
            final boolean paired = Character.isHighSurrogate(c) && index + 1 < value.length()
                    && Character.isLowSurrogate(value.charAt(index + 1))
                    || Character.isLowSurrogate(c) && index > 0 && Character.isHighSurrogate(value.charAt(index - 1));
            // Only these five characters get short forms; every other character goes to the
            // default branch.
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    // DEL (0x7f) and the listed separators and bidirectional controls are escaped
                    // too, although JSON would accept them raw, so the output shows them visibly.
                    if (c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029' || c == '\u200e' || c == '\u200f'
                            || c == '\u061c' || c >= '\u202a' && c <= '\u202e' || c >= '\u2066' && c <= '\u2069'
                            || Character.isSurrogate(c) && !paired) {
                        out.append("\\u%04x".formatted((int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        return out.toString();
    }

    /**
     * Builds one JSON object per diagnostic and joins them into an array, so an empty list gives
     * "[]"; one formatter renders both the main messages and the related-location messages in the
     * requested language.
     */
    String write(List<Diagnostic> diagnostics, DiagnosticLanguage language) {
        Objects.requireNonNull(diagnostics, "diagnostics");
        Objects.requireNonNull(language, "language");
        final var formatter = new DiagnosticMessageFormatter();
        return diagnostics.stream().map(diagnostic -> {
            final var message = formatter.format(diagnostic, language);
            // Every key is written for every diagnostic, in a fixed order: an absent optional
            // becomes the literal null, an absent primary range becomes null, and an empty list
            // becomes [].
            return "{\"id\":" + string(diagnostic.id().value())
                    + ",\"code\":" + string(diagnostic.code().value())
                    + ",\"severity\":" + string(diagnostic.severity().name())
                    + ",\"phase\":" + string(diagnostic.phase().name())
                    + ",\"messageKey\":" + string(diagnostic.messageKey())
                    + ",\"message\":" + string(message.text())
                    + ",\"hint\":" + optional(message.hint())
                    + ",\"arguments\":" + array(diagnostic.arguments(), JsonDiagnosticWriter::argument)
                    + ",\"range\":" + diagnostic.primaryRange().map(JsonDiagnosticWriter::range).orElse("null")
                    + ",\"related\":" + array(diagnostic.relatedLocations(), related -> "{\"range\":"
                            + range(related.range()) + ",\"messageKey\":" + string(related.messageKey())
                            + ",\"message\":" + string(formatter.formatRelated(related, language)) + "}")
                    + ",\"causeId\":" + optional(diagnostic.causeId().map(DiagnosticId::value))
                    + ",\"dependsOn\":" + array(diagnostic.dependsOn(), id -> string(id.value()))
                    + ",\"symbolId\":" + optional(diagnostic.symbolId().map(id -> id.value()))
                    + ",\"failureId\":" + optional(diagnostic.failureId().map(id -> id.value()))
                    + ",\"tags\":" + array(diagnostic.tags(), tag -> string(tag.name())) + "}";
        }).collect(Collectors.joining(",", "[", "]"));
    }

    private static String argument(DiagnosticArgument argument) {
        // Every value is written as a JSON string, including integers and decimals; a decimal
        // keeps its raw spelling when present, otherwise its plain form, so a value of 1E+3
        // without raw text is written as "1000".
        final var value = switch (argument) {
            case DiagnosticArgument.TextArgument a -> string(a.value());
            case DiagnosticArgument.IdentifierArgument a -> string(a.value());
            case DiagnosticArgument.TokenArgument a -> string(a.value());
            case DiagnosticArgument.IntegerArgument a -> string(a.value().toString());
            case DiagnosticArgument.DecimalArgument a -> string(a.raw().orElse(a.value().toPlainString()));
            case DiagnosticArgument.TypeNameArgument a -> string(a.value());
            case DiagnosticArgument.IdentifierListArgument a -> array(a.values(), JsonDiagnosticWriter::string);
        };
        // The kind is the argument record's name without the "Argument" suffix, e.g. "Text".
        final var kind = argument.getClass().getSimpleName().replaceFirst("Argument$", "");
        // An identifier list is written as an array under "values"; every other kind is written as
        // a single string under "value".
        return "{\"name\":" + string(argument.name()) + ",\"kind\":" + string(kind)
                + (argument instanceof DiagnosticArgument.IdentifierListArgument ? ",\"values\":" : ",\"value\":")
                + value + "}";
    }

    private static String range(SourceRange range) {
        // The revision and both offsets are written as bare JSON numbers, not strings; only the
        // source id is quoted.
        return "{\"source\":" + string(range.source().value()) + ",\"revision\":" + range.revision().value()
                + ",\"startOffset\":" + range.startOffset() + ",\"endOffset\":" + range.endOffset() + "}";
    }

    /**
     * Keeps the list's order and renders each element with the given function; an empty list gives
     * "[]".
     */
    private static <T> String array(List<T> values, Function<T, String> element) {
        return values.stream().map(element).collect(Collectors.joining(",", "[", "]"));
    }

    private static String optional(Optional<String> value) {
        // An empty Optional gives the unquoted literal null rather than an empty string.
        return value.map(JsonDiagnosticWriter::string).orElse("null");
    }

    private static String string(String value) {
        // Adds the surrounding quotes that escape leaves to its callers.
        return "\"" + escape(value) + "\"";
    }
}
