package guru.interlis.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SourceTextTest {
    private static SourceText text(long revision, String content) {
        return new SourceText(new SourceId("m.ili"), new SourceRevision(revision), content);
    }

    @Test
    void fingerprintIsSha256OfUtf16BigEndianText() {
        // SHA-256 of the UTF-16BE bytes 00 61 ("a"), no byte-order mark.
        assertEquals("SHA-256/UTF-16BE",
                text(0, "a").contentFingerprint().algorithm());
        assertEquals("022a6979e6dab7aa5ae4c3e5e45f7e977112a7e63593820dbec1ec738a24f93c",
                text(0, "a").contentFingerprint().value());
        assertEquals(text(0, "MODEL A").contentFingerprint(), text(7, "MODEL A").contentFingerprint());
        assertNotEquals(text(0, "MODEL A").contentFingerprint(), text(0, "MODEL B").contentFingerprint());
    }

    @Test
    void lineMapCountsEveryLineBreakKindOnce() {
        LineMap map = text(0, "a\r\nbc\rd\n").lineMap();
        assertEquals(4, map.lineCount());
        assertEquals(new SourcePosition(1, 1), map.positionAt(4));
        assertEquals(6, map.offsetAt(new SourcePosition(2, 0)));
        assertEquals(1, map.lineContentEnd(0));
        assertThrows(IllegalArgumentException.class, () -> map.offsetAt(new SourcePosition(0, 2)));
    }

    @Test
    void sliceRefusesRangesOfAnotherRevision() {
        SourceText first = text(1, "MODEL A");
        assertEquals("A", first.slice(first.range(6, 7)));
        assertThrows(IllegalArgumentException.class, () -> first.slice(text(2, "MODEL A").range(6, 7)));
        assertThrows(IllegalArgumentException.class, () -> first.range(0, 8));
    }
}
