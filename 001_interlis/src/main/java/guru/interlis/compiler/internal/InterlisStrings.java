package guru.interlis.compiler.internal;

import java.util.Arrays;
import java.util.Objects;

/** Decodes string lexemes and keeps the raw offset of every decoded character boundary. */
public final class InterlisStrings {
    private InterlisStrings() {
    }

    public static Decoded decode(String lexeme) {
        Objects.requireNonNull(lexeme, "lexeme");
        var quoted = lexeme.length() >= 2
                && lexeme.charAt(0) == '"'
                && lexeme.charAt(lexeme.length() - 1) == '"';
        var start = quoted ? 1 : 0;
        var end = quoted ? lexeme.length() - 1 : lexeme.length();
        var text = new StringBuilder(end - start);
        var offsets = new int[(end - start) + 1];
        var count = 0;
        offsets[0] = start;
        for (var i = start; i < end;) {
            var value = lexeme.charAt(i++);
            // A backslash as the last character before the closing quote is kept as a literal
            // backslash.
            if (quoted && value == '\\' && i < end) {
                value = lexeme.charAt(i++);
                // With fewer than four characters left, the `u` itself is appended; non-hex digits
                // make `parseInt` throw `NumberFormatException`.
                if (value == 'u' && i + 4 <= end) {
                    value = (char) Integer.parseInt(lexeme.substring(i, i + 4), 16);
                    i += 4;
                }
            }
            text.append(value);
            offsets[++count] = i;
        }
        return new Decoded(text.toString(), Arrays.copyOf(offsets, count + 1));
    }

    public static final class Decoded {
        private final String text;
        private final int[] offsets;

        private Decoded(String text, int[] offsets) {
            this.text = text;
            this.offsets = offsets;
        }

        public String text() {
            return text;
        }

        /**
         * The boundary must lie in 0..text length, otherwise array indexing throws.
         */
        public int rawOffset(int boundary) {
            return offsets[boundary];
        }
    }
}
