/*
 * Computes lowercase hex SHA-256 digests of UTF-8 strings, together with fixed identifiers for the
 * compiler, grammar and semantic profile.
 */
package guru.interlis.compiler.internal;

import guru.interlis.source.ContentFingerprint;
import guru.interlis.source.Hex;
import guru.interlis.source.Sha256;

import java.nio.charset.StandardCharsets;

public final class Fingerprints {
  public static final String COMPILER_VERSION = "interlis-java/0.2.0-SNAPSHOT";
  public static final String GRAMMAR_VERSION = "geostandards-ch/interlis-antlr4@f8f97238c2540a49915f8bb97ee99bbf434b74da+antlr-4.13.2+sections-v1+expressions-v1";
  public static final String SEMANTIC_PROFILE = "interlis-2.3-2.4/v1";

  private Fingerprints() {}

  public static String sha256(String value) {
    return Hex.encode(Sha256.digest(value.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Joins the inputs with "|" after a "syntax" tag and the grammar identifier, so a change in any
   * input or in the grammar identifier changes the digest.
   */
  public static String syntax(String sourceFingerprint, String mode, String language, String budget) {
    return sha256("syntax|" + sourceFingerprint + "|" + GRAMMAR_VERSION + "|" + mode + "|" + language + "|" + budget);
  }

  public static ContentFingerprint content(String value) {
    return ContentFingerprint.sha256(sha256(value));
  }
}
