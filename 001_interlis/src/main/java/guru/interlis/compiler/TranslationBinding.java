/*
 * Pairs a translated model's location with the location of the model it declares as its original.
 * The constructor only rejects nulls, so other consistency checks are left to the code that uses
 * it.
 */
package guru.interlis.compiler;

import java.util.Objects;

/**
 * Declared translation-of correspondence between a translated model and
 * the model it claims to be the translation of: {@code translated TRANSLATION
 * OF original}.
 *
 * @param translated declaring (translation-release) model
 * @param original   declared original model
 */
public record TranslationBinding(ModelLocation translated, ModelLocation original) {

    /** Validates resolved translation facts. */
    public TranslationBinding {
        Objects.requireNonNull(translated, "translated");
        Objects.requireNonNull(original, "original");
    }
}
