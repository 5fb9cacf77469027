/*
 * Turns ANTLR lexer syntax errors into ILI-SYN-0001 error diagnostics in the lexing phase, placed
 * with the shared AntlrOffsetMap and emitted to the collector. It prefers the start index carried
 * by a LexerNoViableAltException and otherwise falls back to the reported line and column. The
 * offending token's text becomes the token argument.
 */
package guru.interlis.compiler.internal.antlr;

import guru.interlis.compiler.internal.DiagnosticCollector;
import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticCode;
import guru.interlis.diagnostics.DiagnosticDraft;
import guru.interlis.diagnostics.Phase;
import guru.interlis.diagnostics.Severity;
import guru.interlis.source.SourceRange;
import guru.interlis.source.SourceText;

import java.util.Objects;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.LexerNoViableAltException;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;

public final class CollectingLexerErrorListener extends BaseErrorListener {

    private final SourceText source;
    private final AntlrOffsetMap offsets;
    private final DiagnosticCollector collector;

    public CollectingLexerErrorListener(
            final SourceText source,
            final AntlrOffsetMap offsets,
            final DiagnosticCollector collector) {
        this.source = Objects.requireNonNull(source, "source");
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
        final SourceRange range;
        // The start must be below codePointCount() so that start + 1 is still a valid boundary for
        // range.
        if (e instanceof final LexerNoViableAltException lexical
                && lexical.getStartIndex() >= 0
                && lexical.getStartIndex() < offsets.codePointCount()) {
            // A range whose start equals its stop covers exactly one code point, which is two
            // UTF-16 units for a surrogate pair.
            range = offsets.range(lexical.getStartIndex(), lexical.getStartIndex());
        } else {
            final var start = offsets.offsetAtLineColumn(line, charPositionInLine);
            // One UTF-16 unit wide, clamped to the source length so that an error at the very end
            // gives an empty range.
            range = source.range(start, Math.min(source.length(), start + 1));
        }
        // "<lexer>" is used when the symbol is not a Token, and a Token with null text is reported
        // as "<eof>".
        final var tokenText = offendingSymbol instanceof final Token token ? token.getText() : "<lexer>";
        collector.emit(DiagnosticDraft.of(new DiagnosticCode("ILI-SYN-0001"), Severity.ERROR,
                        Phase.LEXING, "diagnostic.syntax.lexical")
                .at(range)
                .argument(new DiagnosticArgument.TokenArgument("token", tokenText == null ? "<eof>" : tokenText)));
    }
}
