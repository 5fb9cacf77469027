/*
 * Describes a MODEL: its header, kind, version and issuer texts, imports, member symbol ids,
 * optional translation clause, options and transfer namespace. The lists are copied to
 * unmodifiable lists, and all references must be non-null.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** MODEL symbol header. */
public record ModelSymbol(SymbolHeader header, ModelKind modelKind, boolean contracted,
        String modelVersion, String issuer, List<ModelImport> imports, List<SymbolId> members,
        Optional<ModelTranslation> translation, ModelOptions options, String transferNamespace) implements Symbol {
    public ModelSymbol {
        Objects.requireNonNull(header, "header");
        Objects.requireNonNull(modelKind, "modelKind");
        Objects.requireNonNull(modelVersion, "modelVersion");
        Objects.requireNonNull(issuer, "issuer");
        imports = List.copyOf(Objects.requireNonNull(imports, "imports"));
        members = List.copyOf(Objects.requireNonNull(members, "members"));
        translation = Objects.requireNonNull(translation, "translation");
        Objects.requireNonNull(options, "options"); Objects.requireNonNull(transferNamespace, "transferNamespace");
        // Rejects a header of any other kind, so code holding a ModelSymbol can rely on
        // header().kind() being MODEL.
        if (header.kind() != SymbolKind.MODEL) throw new IllegalArgumentException("ModelSymbol needs MODEL header");
    }
}
