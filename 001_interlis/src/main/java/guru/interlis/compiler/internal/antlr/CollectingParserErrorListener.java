/*
 * Turns ANTLR parser syntax errors into error diagnostics in the parsing phase. When the offending
 * token is EOF it emits ILI-SYN-0003 ("missing") with only the expected tokens. Otherwise it emits
 * ILI-SYN-0002 ("unexpected") with the actual token text and the expected tokens. The location
 * comes from the token through AntlrOffsetMap.tokenRange, which gives a zero-width range at the
 * end for EOF. Without a token, a zero-width point at the reported line and column is used.
 */
package guru.interlis.compiler.internal.antlr;

import guru.interlis.compiler.internal.DiagnosticCollector;
import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticCode;
import guru.interlis.diagnostics.DiagnosticDraft;
import guru.interlis.diagnostics.Phase;
import guru.interlis.diagnostics.Severity;
import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.misc.IntervalSet;

public final class CollectingParserErrorListener extends BaseErrorListener {

    private final AntlrOffsetMap offsets;
    private final DiagnosticCollector collector;

    public CollectingParserErrorListener(
            final AntlrOffsetMap offsets,
            final DiagnosticCollector collector) {
        this.offsets = Objects.requireNonNull(offsets, "offsets");
        this.collector = Objects.requireNonNull(collector, "collector");
    }

    @Override
    public void syntaxError(
            final Recognizer<?, ?> recognizer,
            final Object offendingSymbol,
            final int line,
            final int charPositionInLine,
            final String msg,
            final RecognitionException e) {
        final Token token = offendingSymbol instanceof final Token t ? t : null;
        // Both ends use the same offset, so a non-token error is a zero-width point and never a
        // span.
        final SourceRange range = token == null
                ? offsets.source().range(
                        Math.min(offsets.source().length(), offsets.offsetAtLineColumn(line, charPositionInLine)),
                        Math.min(offsets.source().length(), offsets.offsetAtLineColumn(line, charPositionInLine)))
                : offsets.tokenRange(token);
        // Only a real EOF token selects the "missing" diagnostic; a null token counts as
        // unexpected.
        final var eof = token != null && token.getType() == Token.EOF;
        final var code = new DiagnosticCode(eof ? "ILI-SYN-0003" : "ILI-SYN-0002");
        final var draft = DiagnosticDraft.of(code, Severity.ERROR, Phase.PARSING,
                eof ? "diagnostic.syntax.missing" : "diagnostic.syntax.unexpected")
                .at(range);
        if (eof) {
            draft.argument(new DiagnosticArgument.IdentifierListArgument(
                    "expected", expectedTokens(recognizer, e)));
        } else {
            draft.argument(new DiagnosticArgument.TokenArgument(
                    "actual", token == null ? "<unknown>" : safeTokenText(token)));
            draft.argument(new DiagnosticArgument.IdentifierListArgument(
                    "expected", expectedTokens(recognizer, e)));
        }
        collector.emit(draft);
    }

    /**
     * Long token text is cut to 80 characters (77 plus "..."), so a 100-character token shows its
     * first 77 characters and "...".
     */
    private static String safeTokenText(final Token token) {
        final var text = token.getText();
        if (text == null) {
            return "<eof>";
        }
        return text.length() > 80 ? text.substring(0, 77) + "..." : text;
    }

    /**
     * With no exception, or an empty expected set, this returns the single entry "<unknown>".
     * Token types become vocabulary display names and are sorted alphabetically, so the list order
     * does not follow token type numbers.
     */
    private static List<String> expectedTokens(
            final Recognizer<?, ?> recognizer,
            final RecognitionException e) {
        final var expected = e != null ? e.getExpectedTokens() : IntervalSet.EMPTY_SET;
        if (expected == null || expected.isNil()) {
            return List.of("<unknown>");
        }
        return expected.toList().stream()
                .map(recognizer.getVocabulary()::getDisplayName)
                .sorted()
                .collect(Collectors.toList());
    }
}
