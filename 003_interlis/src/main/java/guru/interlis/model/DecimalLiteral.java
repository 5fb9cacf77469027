/*
 * Keeps a decimal literal's source text beside its exact BigDecimal value and the precision read
 * from that text, so diagnostics can echo the lexeme unchanged.
 */
package guru.interlis.model;

import java.math.BigDecimal;
import java.util.Objects;

/** Exact decimal literal used in diagnostics and model facts. */
public record DecimalLiteral(String lexeme, BigDecimal exactValue, DecimalPrecision precision) {

  public DecimalLiteral {
    Objects.requireNonNull(lexeme, "lexeme");
    Objects.requireNonNull(exactValue, "exactValue");
    Objects.requireNonNull(precision, "precision");
  }

  public static DecimalLiteral parse(String lexeme) {
    Objects.requireNonNull(lexeme, "lexeme");
    // A lexeme that BigDecimal cannot parse throws NumberFormatException here, before any
    // precision is derived.
    var value = new BigDecimal(lexeme);
    // The exponent marker, in either case, is the split point. For example, "1.250e-3" splits at
    // index 5, giving mantissa "1.250", three fractional digits (trailing zeros count) and
    // exponent -3.
    int e = Math.max(lexeme.indexOf('e'), lexeme.indexOf('E'));
    var mantissa = e < 0 ? lexeme : lexeme.substring(0, e);
    int dot = mantissa.indexOf('.');
    int fraction = dot < 0 ? 0 : mantissa.length() - dot - 1;
    int exponent = e < 0 ? 0 : Integer.parseInt(lexeme.substring(e + 1));
    return new DecimalLiteral(
        lexeme, value, new DecimalPrecision(fraction, exponent, PrecisionOrigin.LEXICAL));
  }

  @Override
  public String toString() {
    return lexeme;
  }
}
