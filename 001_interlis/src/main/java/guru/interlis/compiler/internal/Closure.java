/*
 * Immutable facts about one compilation's import closure: the roots, the models, the sources, the
 * import edges, the diagnostic ids and the rejection reasons. The closure counts as complete when
 * no rejection reason was recorded. contains decides whether a source range belongs to analysed
 * code, and the coverage builder uses it to drop diagnostics from outside the closure.
 */
package guru.interlis.compiler.internal;

import guru.interlis.compiler.RejectionReason;
import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRange;
import guru.interlis.syntax.ImportSyntax;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Import closure facts for one compilation.
 *
 * @param roots selected roots
 * @param models closure models
 * @param sources closure sources
 * @param importEdges closure dependency edges (importer site to target)
 * @param diagnostics reachable diagnostics
 * @param reasons reachable rejection reasons
 */
record Closure(
        List<ModelDecl> roots,
        List<ModelDecl> models,
        Set<SourceId> sources,
        List<ImportEdge> importEdges,
        List<DiagnosticId> diagnostics,
        Set<RejectionReason> reasons) {

    /**
     * Creates import closure facts.
     *
     * @param roots selected roots
     * @param models selected models
     * @param sources selected closure sources
     * @param importEdges closure dependency edges (importer site to target)
     * @param diagnostics closure diagnostic identities
     * @param reasons closure-level rejection reasons
     */
    Closure {
        // Lists are copied with List.copyOf, which rejects null elements and keeps their order.
        roots = List.copyOf(Objects.requireNonNull(roots, "roots"));
        models = List.copyOf(Objects.requireNonNull(models, "models"));
        // Sets go through a LinkedHashSet, which drops duplicates and keeps the first insertion
        // order before being wrapped read-only.
        sources = Collections.unmodifiableSet(new LinkedHashSet<>(Objects.requireNonNull(sources, "sources")));
        importEdges = List.copyOf(Objects.requireNonNull(importEdges, "importEdges"));
        diagnostics = List.copyOf(Objects.requireNonNull(diagnostics, "diagnostics"));
        reasons = Collections.unmodifiableSet(new LinkedHashSet<>(Objects.requireNonNull(reasons, "reasons")));
    }

    /**
     * Returns true when the selected closure is complete.
     *
     * @return true when closure is complete
     */
    boolean complete() {
        return reasons.isEmpty();
    }

    /**
     * True when the range is an empty range at the start of a closure source, or lies within a
     * modeled declaration of the same source revision.
     */
    boolean contains(SourceRange range) {
        // A range from a source outside the closure is rejected before any model is checked.
        if (!sources.contains(range.source())) return false;
        // An empty range at offset 0 counts as inside even when no model covers it, so
        // source-level errors still count.
        if (range.isEmpty() && range.startOffset() == 0) return true;
        // Otherwise a model in the same source must have the same revision and enclose the range,
        // bounds inclusive. Example: a model spanning 10..50 contains 10..50 and 20..30 but not
        // 5..12, and a range from an older revision fails even if its offsets fit.
        return models.stream().anyMatch(model -> model.sourceId().equals(range.source())
                && model.syntax().range().revision().equals(range.revision())
                && model.syntax().range().startOffset() <= range.startOffset()
                && model.syntax().range().endOffset() >= range.endOffset());
    }

    /**
     * One dependency edge with its originating import declaration.
     *
     * @param importer importing model
     * @param site import declaration in the importer's source
     * @param target imported model
     */
    record ImportEdge(ModelDecl importer, ImportSyntax site, ModelDecl target) {
        /**
         * All three parts are required; an edge always names its importer, import site and target.
         */
        ImportEdge {
            Objects.requireNonNull(importer, "importer");
            Objects.requireNonNull(site, "site");
            Objects.requireNonNull(target, "target");
        }
    }
}
