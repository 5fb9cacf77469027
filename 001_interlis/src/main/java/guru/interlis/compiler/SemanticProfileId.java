/*
 * Wraps a semantic profile identifier and accepts only strings in a fixed known set, which
 * currently holds just the value exposed as ILI_23_24_V1.
 */
package guru.interlis.compiler;

import java.util.Objects;
import java.util.Set;

/**
 * Identity of the complete semantic interpretation pipeline.
 *
 * @param value stable profile identifier
 */
public record SemanticProfileId(String value) {

    /** Known supported profiles. */
    private static final Set<String> KNOWN = Set.of("interlis-2.3-2.4/v1");

    /** Current profile for ILI 2.3 and ILI 2.4 models. */
    public static final SemanticProfileId ILI_23_24_V1 = new SemanticProfileId("interlis-2.3-2.4/v1");

    /**
     * Creates a profile identifier.
     *
     * @param value profile identifier
     */
    public SemanticProfileId {
        Objects.requireNonNull(value, "value");
        // KNOWN is declared before ILI_23_24_V1 and statics initialize in textual order; swapping
        // them would make this check read null while the class loads.
        if (!KNOWN.contains(value)) {
            throw new IllegalArgumentException("unknown semantic profile: " + value);
        }
    }
}
