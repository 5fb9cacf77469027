/*
 * SHA-256 digests of bytes and of text in its UTF-16BE form (no byte-order mark).
 */
package guru.interlis.source;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Sha256 {
    private Sha256() {
    }

    public static byte[] digest(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    public static byte[] digestUtf16(String text) {
        return digest(text.getBytes(StandardCharsets.UTF_16BE));
    }
}
