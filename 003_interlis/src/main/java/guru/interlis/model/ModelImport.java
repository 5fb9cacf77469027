/*
 * Records one imported model: its name, whether it is unqualified, where it appears in source, and
 * the model symbol it resolved to. targetModel is empty when no target is known.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.Objects;
import java.util.Optional;

/** IMPORTS entry with an optional resolved target model. */
public record ModelImport(String importedModel, boolean unqualified, SourceRange range, Optional<SymbolId> targetModel) {
    public ModelImport {
        Objects.requireNonNull(importedModel, "importedModel"); Objects.requireNonNull(range, "range");
        targetModel = Objects.requireNonNull(targetModel, "targetModel");
    }
}
