/*
 * The frozen result of DeclarationIndexer: every declaration by id in creation order, the direct
 * children of each owner, the declarations under each qualified name, the model of each
 * declaration and one entry per model declaration. Lookups of unknown keys return empty results.
 */
package guru.interlis.compiler.internal;

import guru.interlis.model.SymbolId;
import guru.interlis.source.SourceId;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

final class IndexedDeclarations {
    private final List<ModelEntry> models;
    private final Map<SymbolId, DeclInfo> byId;
    private final Map<SymbolId, List<DeclInfo>> children;
    private final Map<String, List<DeclInfo>> byQualifiedName;
    private final Map<SymbolId, SymbolId> modelOf;

    IndexedDeclarations(
            List<ModelEntry> models,
            Map<SymbolId, DeclInfo> byId,
            Map<SymbolId, List<DeclInfo>> children,
            Map<String, List<DeclInfo>> byQualifiedName,
            Map<SymbolId, SymbolId> modelOf) {
        this.models = List.copyOf(Objects.requireNonNull(models, "models"));
        // byId keeps its insertion (creation) order, so all() iterates in that order.
        this.byId = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(byId, "byId")));
        this.children = freeze(Objects.requireNonNull(children, "children"));
        this.byQualifiedName = freeze(Objects.requireNonNull(byQualifiedName, "byQualifiedName"));
        this.modelOf = Map.copyOf(Objects.requireNonNull(modelOf, "modelOf"));
    }

    private static <K> Map<K, List<DeclInfo>> freeze(Map<K, List<DeclInfo>> lists) {
        var frozen = new LinkedHashMap<K, List<DeclInfo>>();
        lists.forEach((key, values) -> frozen.put(key, List.copyOf(values)));
        return Collections.unmodifiableMap(frozen);
    }

    /** Model entries in source-id order, then declaration order. */
    List<ModelEntry> models() {
        return models;
    }

    /** Every declaration, models included, in creation order. */
    Collection<DeclInfo> all() {
        return byId.values();
    }

    Optional<DeclInfo> byId(SymbolId id) {
        return Optional.ofNullable(byId.get(id));
    }

    List<DeclInfo> children(SymbolId owner) {
        return children.getOrDefault(owner, List.of());
    }

    List<DeclInfo> byQualifiedName(String qualifiedName) {
        return byQualifiedName.getOrDefault(qualifiedName, List.of());
    }

    /** Empty for ids that are not indexed, such as predefined or synthetic symbols. */
    Optional<SymbolId> modelOfSymbol(SymbolId id) {
        return Optional.ofNullable(modelOf.get(id));
    }

    /**
     * Source, name and offset together pick one model, because the same model name can be declared
     * in several sources. The first entry matching all three is used.
     */
    Optional<SymbolId> findModelId(String name, int offset, SourceId source) {
        return models.stream()
                .filter(entry -> entry.model().sourceId().equals(source))
                .filter(entry -> entry.model().name().equals(name))
                .filter(entry -> entry.model().declarationOffset() == offset)
                .map(ModelEntry::id)
                .findFirst();
    }

    /** One model declaration with its parsed model. */
    record ModelEntry(ModelDecl model, DeclInfo declaration) {
        ModelEntry {
            Objects.requireNonNull(model, "model");
            Objects.requireNonNull(declaration, "declaration");
        }

        SymbolId id() {
            return declaration.id();
        }
    }
}
