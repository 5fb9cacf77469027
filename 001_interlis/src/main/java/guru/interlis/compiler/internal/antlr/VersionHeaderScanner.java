/*
 * Detects the language header at the start of a source. It skips leading whitespace and comments,
 * requires the standalone word `INTERLIS`, and reads a literal of digits and dots ending in `;`. A
 * source without that keyword yields an absent detection. A missing literal, a missing semicolon,
 * or a literal that `LanguageVersion` rejects yields an unsupported state with a source range.
 */
package guru.interlis.compiler.internal.antlr;

import guru.interlis.model.LanguageVersion;
import guru.interlis.source.SourceRange;
import guru.interlis.source.SourceText;
import guru.interlis.syntax.DetectionState;
import guru.interlis.syntax.LanguageDetection;

import java.util.Objects;
import java.util.Optional;

/** Minimal detector for the {@code INTERLIS 1;} or {@code INTERLIS 2.4;} header. */
public final class VersionHeaderScanner {
    private final SourceText source;

    public VersionHeaderScanner(SourceText source) {
        this.source = Objects.requireNonNull(source, "source");
    }

    public LanguageDetection detect() {
        var text = source.text();
        int index = 0;
        index = skipTrivia(text, index);
        if (index >= text.length())
            return LanguageDetection.absent();
        // The boundary check rejects words that only begin with `INTERLIS`, such as `INTERLISX`.
        if (!text.startsWith("INTERLIS", index) || !boundary(text, index + 8))
            return LanguageDetection.absent();
        int start = index;
        index = skipWhitespace(text, index + 8);
        int versionStart = index;
        while (index < text.length()) {
            char c = text.charAt(index);
            if (!Character.isDigit(c) && c != '.') break;
            index++;
        }
        if (versionStart == index) {
            // Without a version literal, the range covers just the keyword.
            return new LanguageDetection(Optional.empty(), Optional.of(source.range(start, Math.min(source.length(), start + 8))),
                DetectionState.UNSUPPORTED, Optional.empty());
        }
        var raw = text.substring(versionStart, index);
        index = skipWhitespace(text, index);
        // Only a terminating semicolon can produce a detected version, and the range then includes
        // that semicolon.
        if (index < text.length() && text.charAt(index) == ';') {
            var range = source.range(start, index + 1);
            var version = LanguageVersion.fromLiteral(raw);
            return new LanguageDetection(version, Optional.of(range), version.isPresent() ? DetectionState.DETECTED : DetectionState.UNSUPPORTED, Optional.of(raw));
        }
        // Without a semicolon, the range spans from the keyword up to the first unmatched
        // character, or to the end of the text.
        var range = source.range(start, Math.min(source.length(), index));
        return new LanguageDetection(Optional.empty(), Optional.of(range), DetectionState.UNSUPPORTED, Optional.of(raw));
    }

    private static boolean boundary(String text, int index) {
        return index >= text.length() || !Character.isLetterOrDigit(text.charAt(index));
    }

    private static int skipTrivia(String text, int start) {
        int index = start;
        boolean progress = true;
        while (progress) {
            progress = false;
            while (index < text.length() && Character.isWhitespace(text.charAt(index))) { index++; progress = true; }
            if (text.startsWith("!!", index)) {
                int end = index + 2;
                while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r') end++;
                index = end;
                progress = true;
            } else if (text.startsWith("/*", index)) {
                int end = text.indexOf("*/", index + 2);
                index = end < 0 ? text.length() : end + 2;
                progress = true;
            }
        }
        return index;
    }

    private static int skipWhitespace(String text, int start) {
        int index = start;
        while (index < text.length() && Character.isWhitespace(text.charAt(index))) index++;
        return index;
    }
}
