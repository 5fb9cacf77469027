/*
 * Holds the optional MODEL header options. Each is an Optional whose presence means the option was
 * given, and text options keep their value together with the origin that supplied it.
 */
package guru.interlis.model;

import java.util.Objects;
import java.util.Optional;

/** MODEL header options. */
public record ModelOptions(Optional<ModelOptions.TextValue> language, Optional<Origin> noIncrementalTransfer, Optional<ModelOptions.TextValue> characterSet, Optional<ModelOptions.TextValue> xmlNamespace) {
    public ModelOptions {
        language = Objects.requireNonNull(language, "language");
        noIncrementalTransfer = Objects.requireNonNull(noIncrementalTransfer, "noIncrementalTransfer");
        characterSet = Objects.requireNonNull(characterSet, "characterSet");
        xmlNamespace = Objects.requireNonNull(xmlNamespace, "xmlNamespace");
    }
    /**
     * Returns options with nothing set. These allow incremental transfer and use the default
     * character repertoire.
     */
    public static ModelOptions defaults() { return new ModelOptions(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty()); }
    /**
     * Only the presence of an origin matters here: any recorded origin disallows incremental
     * transfer.
     */
    public boolean incrementalTransferAllowed() { return noIncrementalTransfer.isEmpty(); }
    /**
     * Returns true exactly when no character set option was given.
     */
    public boolean usesDefaultCharacterRepertoire() { return characterSet.isEmpty(); }
    public record TextValue(String value, Origin origin) { public TextValue { Objects.requireNonNull(value, "value"); Objects.requireNonNull(origin, "origin"); } }
}
