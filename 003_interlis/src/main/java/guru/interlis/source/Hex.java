/*
 * Lowercase hexadecimal encoding of byte arrays.
 */
package guru.interlis.source;

import java.util.HexFormat;

public final class Hex {
    private Hex() {
    }

    public static String encode(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /** Encodes the first {@code length} bytes. */
    public static String encode(byte[] bytes, int length) {
        return HexFormat.of().formatHex(bytes, 0, length);
    }
}
