package guru.interlis.compiler.internal.antlr;

import guru.interlis.compiler.internal.DiagnosticCollector;
import guru.interlis.compiler.internal.InterlisStrings;
import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticCode;
import guru.interlis.diagnostics.DiagnosticDraft;
import guru.interlis.diagnostics.Phase;
import guru.interlis.diagnostics.Severity;
import guru.interlis.execution.CancellationToken;
import guru.interlis.source.SourceRange;
import guru.interlis.source.SourceText;
import guru.interlis.syntax.SourceMetadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;

final class SourceAnnotations {

    /**
     * Makes a single pass over all tokens, both channels, while pending attributes and
     * documentation accumulate across tokens. A batch still pending when the stream ends is never
     * added to the result.
     */
    static Map<SourceRange, SourceMetadata> read(SourceText source, CommonTokenStream tokens, AntlrOffsetMap offsets, DiagnosticCollector diagnostics, CancellationToken cancellation) {
        var result = new LinkedHashMap<SourceRange, SourceMetadata>();
        var attributes = new ArrayList<SourceMetadata.Attribute>();
        var documentation = new ArrayList<SourceMetadata.Text>();
        var all = tokens.getTokens();
        for (var index = 0; index < all.size(); index++) {
            var token = all.get(index);
            cancellation.throwIfCancellationRequested();
            var text = token.getText();
            if (token.getType() == 191 && text.startsWith("!!@")) {
                var annotation = new Annotation(cancellation);
                var range = offsets.tokenRange(token);
                // The full text, including the `!!@` prefix, is buffered, which is why `Values`
                // starts its cursor at index 3.
                annotation.append(text, range.startOffset());
                // Tracks the source end of the last consumed line, so the gap up to the next line
                // can be cut from the raw source text.
                var end = range.endOffset();
                var lookahead = index;
                // An open quoted value continues into the following adjacent annotation line.
                while (annotation.quoted) {
                    var next = lookahead + 1;
                    // Skips tokens made only of whitespace, such as line breaks, between two
                    // annotation lines.
                    while (next < all.size() && all.get(next).getText().chars().allMatch(Character::isWhitespace)) {
                        next++;
                    }
                    if (next >= all.size())
                        break;
                    var continuation = all.get(next);
                    var content = continuation.getText();
                    if (continuation.getType() != 191 || !content.startsWith("!!@"))
                        break;
                    var following = offsets.tokenRange(continuation);
                    var gap = source.text().substring(end, following.startOffset());
                    // Anything other than whitespace between the lines ends the join, leaving the
                    // quote open so `Values` reports it as unclosed.
                    if (!gap.chars().allMatch(Character::isWhitespace))
                        break;
                    // The gap is kept inside the open quoted value, so `!!@a="x` followed by
                    // `!!@y"` buffers `!!@a="x`, the line break, then `y"`; only the second `!!@`
                    // prefix is dropped.
                    annotation.append(gap, end);
                    annotation.append(content.substring(3), following.startOffset() + 3);
                    end = following.endOffset();
                    lookahead = next;
                    // Moves the outer loop past the joined lines so they are not read again as new
                    // annotations.
                    index = next;
                }
                attributes.addAll(new Values(source, annotation, diagnostics, cancellation).read());
            } else if (token.getType() == 192 && text.startsWith("/**")) {
                var content = (text.length() < 5 ? "" : text.substring(3, text.length() - 2)).replaceAll("(?m)^\\s*\\* ?", "").strip();
                documentation.add(new SourceMetadata.Text(content, offsets.tokenRange(token)));
            } else if (token.getChannel() == Token.DEFAULT_CHANNEL && (!attributes.isEmpty() || !documentation.isEmpty()) && token.getType() != 55 && token.getType() != 150 && token.getType() != 37 && token.getType() != 19 && token.getType() != 117) {
                // Pending metadata attaches to the next default-channel token outside the excluded types.
                result.put(offsets.tokenRange(token), new SourceMetadata(attributes, documentation));
                attributes.clear();
                documentation.clear();
            }
        }
        // The returned map is unmodifiable, and `Map.copyOf` does not keep the insertion order of
        // the `LinkedHashMap`.
        return Map.copyOf(result);
    }

    /**
     * Holds the joined annotation text. `positions[i]` is the source offset of character `i`, and
     * `quoted` and `escaped` carry the string state across `append` calls.
     */
    private static final class Annotation {
        final StringBuilder text = new StringBuilder();
        final List<Integer> positions = new ArrayList<>();
        final CancellationToken cancellation;
        boolean quoted;
        boolean escaped;
        int end;

        Annotation(CancellationToken cancellation) {
            this.cancellation = cancellation;
        }

        void append(String content, int start) {
            for (var i = 0; i < content.length(); i++) {
                // Checks for cancellation once every 256 characters.
                if ((i & 255) == 0)
                    cancellation.throwIfCancellationRequested();
                var ch = content.charAt(i);
                text.append(ch);
                positions.add(start + i);
                // A backslash escapes only inside quotes, and the character after it never toggles
                // `quoted`.
                if (escaped)
                    escaped = false;
                else if (quoted && ch == '\\')
                    escaped = true;
                else if (ch == '"')
                    quoted = !quoted;
            }
            end = start + content.length();
        }

        /**
         * Maps a text index to its source offset, with the one-past-end index mapped to the end of
         * the last appended chunk.
         */
        int start(int at) {
            return at == positions.size() ? end : positions.get(at);
        }

        /**
         * Gives the exclusive source end of the character just before `at`. For example, with
         * positions 10, 11, 12, `end(2)` is 12, and `end(0)` falls back to `start(0)`.
         */
        int end(int at) {
            return at == 0 ? start(0) : positions.get(at - 1) + 1;
        }
    }

    /**
     * Cursor parser over the buffered text, in which `at` only moves forward through `advance`.
     */
    private static final class Values {
        private final SourceText source;
        private final Annotation annotation;
        private final String text;
        private final DiagnosticCollector diagnostics;
        private final CancellationToken cancellation;
        private int at = 3;

        Values(SourceText source, Annotation annotation, DiagnosticCollector diagnostics, CancellationToken cancellation) {
            this.source = source;
            this.annotation = annotation;
            text = annotation.text.toString();
            this.diagnostics = diagnostics;
            this.cancellation = cancellation;
        }

        /**
         * Characters allowed in an unquoted key or value.
         */
        private boolean bare(char ch) {
            return !Character.isWhitespace(ch) && ch != '=' && ch != ';' && ch != ',' && ch != '"';
        }

        private void whitespace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at)))
                advance();
        }

        private void advance() {
            if ((++at & 255) == 0)
                cancellation.throwIfCancellationRequested();
        }

        List<SourceMetadata.Attribute> read() {
            var result = new ArrayList<SourceMetadata.Attribute>();
            while (at < text.length()) {
                whitespace();
                if (at == text.length())
                    break;
                if (text.charAt(at) == ';') {
                    advance();
                    continue;
                }
                var start = at;
                while (at < text.length() && bare(text.charAt(at)))
                    advance();
                if (start == at) {
                    error();
                    break;
                }
                var key = text.substring(start, at);
                whitespace();
                if (at == text.length() || text.charAt(at) != '=') {
                    error();
                    break;
                }
                advance();
                whitespace();
                var valueStart = at;
                String value;
                if (at < text.length() && text.charAt(at) == '"') {
                    advance();
                    var closed = false;
                    var valid = true;
                    while (at < text.length()) {
                        var ch = text.charAt(at);
                        advance();
                        if (ch == '"') {
                            closed = true;
                            break;
                        }
                        if (ch == '\\') {
                            if (at == text.length()) {
                                valid = false;
                                break;
                            }
                            var escape = text.charAt(at);
                            advance();
                            if (escape == 'u') {
                                for (var i = 0; i < 4; i++) {
                                    if (at == text.length() || "0123456789abcdefABCDEF".indexOf(text.charAt(at)) < 0) {
                                        valid = false;
                                        break;
                                    }
                                    advance();
                                }
                            } else if (escape != '"' && escape != '\\')
                                valid = false;
                            if (!valid)
                                break;
                        }
                    }
                    if (!closed || !valid) {
                        error();
                        break;
                    }
                    // The substring runs from the opening quote through the closing quote, and
                    // `InterlisStrings` does the decoding.
                    value = InterlisStrings.decode(text.substring(valueStart, at)).text();
                } else {
                    while (at < text.length() && bare(text.charAt(at)))
                        advance();
                    if (valueStart == at) {
                        error();
                        break;
                    }
                    value = text.substring(valueStart, at);
                }
                // Records the value end before trailing whitespace, so the attribute range stops
                // at the last value character.
                var end = at;
                whitespace();
                // Only `;` or the end of the text may follow a value, so `a=1 b=2` fails at `b`.
                if (at < text.length() && text.charAt(at) != ';') {
                    error();
                    break;
                }
                // The range is rebuilt from source positions, so an attribute that spans joined
                // lines covers the real source span.
                result.add(new SourceMetadata.Attribute(key, value, source.range(annotation.start(start), annotation.end(end))));
                if (at < text.length())
                    advance();
            }
            return List.copyOf(result);
        }

        /**
         * Points at the single character under the cursor, or at an empty range when the text is
         * exhausted, which is reported as `<end-of-annotation>`.
         */
        private void error() {
            diagnostics.emit(DiagnosticDraft.of(new DiagnosticCode("ILI-SYN-0002"), Severity.ERROR, Phase.PARSING, "diagnostic.syntax.unexpected")
                    .at(source.range(annotation.start(at), at == text.length() ? annotation.start(at) : annotation.start(at) + 1))
                    .argument(new DiagnosticArgument.TokenArgument("actual", at == text.length() ? "<end-of-annotation>" : String.valueOf(text.charAt(at))))
                    .argument(new DiagnosticArgument.IdentifierListArgument("expected", List.of("metadata key=value"))));
        }
    }
}
