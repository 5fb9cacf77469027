/*
 * Maps each supported language generation to its version text and back.
 */
package guru.interlis.model;

import java.util.Optional;

/** Supported ILI language generation. */
public enum LanguageVersion {
    ILI23("2.3"), ILI24("2.4");

    private final String literal;

    LanguageVersion(String literal) {
        this.literal = literal;
    }

    /** Returns the textual version marker. */
    public String literal() {
        return literal;
    }

    /** Parses a supported language generation literal. */
    public static Optional<LanguageVersion> fromLiteral(String value) {
        // Scans the constants in declaration order and needs an exact string match. So "2.3" gives
        // ILI23, while "2.30" or null gives empty.
        for (LanguageVersion version : values()) {
            if (version.literal.equals(value)) {
                return Optional.of(version);
            }
        }
        return Optional.empty();
    }
}
