/*
 * Builds the import closure of the selected roots. Models are visited breadth-first, roots first
 * and then imports in declaration order; each visited model adds itself and its source. An import
 * site is bound through the source set's import binding for its range: a resolved location must
 * hold a model of the imported name (and version, when given), while a missing, ambiguous or
 * blocked resolution is linked to the failure the resolver already reported. A site without any
 * binding is resolved by model name. The built-in INTERLIS import needs no model. The original of
 * a translated model joins the closure too, without an import edge. Every failure adds a
 * diagnostic id and a rejection reason.
 */
package guru.interlis.compiler.internal;

import guru.interlis.compiler.ImportBinding;
import guru.interlis.compiler.ImportResolution;
import guru.interlis.compiler.ModelLocation;
import guru.interlis.compiler.RejectionReason;
import guru.interlis.compiler.SourceSet;
import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticCode;
import guru.interlis.diagnostics.DiagnosticDraft;
import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.diagnostics.Phase;
import guru.interlis.diagnostics.Severity;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceText;
import guru.interlis.syntax.ImportSyntax;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/** Binds import sites into the closure of the selected roots. */
final class ImportBinder {
    Closure bind(
            List<ModelDecl> roots,
            ModelIndex modelIndex,
            SourceSet sourceSet,
            DiagnosticCollector collector,
            OverlayBindings overlays) {
        LinkedHashSet<ModelDecl> models = new LinkedHashSet<>();
        Set<SourceId> sources = new LinkedHashSet<>();
        List<Closure.ImportEdge> edges = new ArrayList<>();
        List<DiagnosticId> diagnostics = new ArrayList<>();
        Set<RejectionReason> reasons = new LinkedHashSet<>();
        ArrayDeque<ModelDecl> queue = new ArrayDeque<>(roots);
        while (!queue.isEmpty()) {
            ModelDecl model = queue.removeFirst();
            // The visited set ends import cycles and repeated imports.
            if (!models.add(model)) continue;
            sources.add(model.sourceId());
            for (ImportSyntax site : model.syntax().imports()) {
                if (site.modelName().equals("INTERLIS")) continue;
                Optional<ImportResolution> resolution = sourceSet.imports().stream()
                        .filter(binding -> binding.site().nameRange().equals(site.range()))
                        .map(ImportBinding::resolution).findFirst();
                Optional<ModelDecl> target = Optional.empty();
                switch (resolution.orElse(null)) {
                case ImportResolution.Resolved resolved -> {
                    ModelLocation location = resolved.target();
                    target = modelIndex.atLocation(location.source(), location.revision().value(),
                                    location.declarationOffset())
                            .filter(candidate -> candidate.name().equals(site.modelName())
                                    && location.modelVersion().filter(v -> !v.equals(candidate.version())).isEmpty());
                    if (target.isEmpty()) {
                        // A missing source or revision gives the same draft the source set
                        // verifier emitted, so the collector returns that diagnostic's id.
                        SourceText text = sourceSet.sources().get(location.source());
                        List<String> actual = text == null || !text.revision().equals(location.revision())
                                ? List.of("binding points to a missing revision")
                                : modelIndex.bySource(location.source()).stream().map(ModelDecl::name).toList();
                        diagnostics.add(collector.emit(DiagnosticDraft
                                .of(new DiagnosticCode("ILI-RES-0004"), Severity.ERROR,
                                        Phase.SOURCE_RESOLUTION, "diagnostic.resolution.identity")
                                .at(site.range())
                                .argument(new DiagnosticArgument.IdentifierArgument("expected", site.modelName()))
                                .argument(new DiagnosticArgument.IdentifierListArgument("actual", actual))));
                        reasons.add(RejectionReason.MISSING_INPUT);
                    }
                }
                case ImportResolution.Missing ignored -> failed(site, collector, diagnostics, reasons,
                        RejectionReason.MISSING_INPUT);
                case ImportResolution.Ambiguous ignored -> failed(site, collector, diagnostics, reasons,
                        RejectionReason.AMBIGUOUS_INPUT);
                case ImportResolution.Blocked ignored -> failed(site, collector, diagnostics, reasons,
                        RejectionReason.ENVIRONMENT_FAILURE);
                case null -> target = byName(site, modelIndex, collector, diagnostics, reasons);
                }
                target.ifPresent(found -> {
                    edges.add(new Closure.ImportEdge(model, site, found));
                    queue.addLast(found);
                });
            }
            // The original of a translation comes from an overlay or selection, or else from a
            // unique model with the name of the TRANSLATION OF clause.
            overlays.original(model)
                    .or(() -> model.syntax().translationSource()
                            .map(name -> modelIndex.byName(name.text()))
                            .filter(candidates -> candidates.size() == 1)
                            .map(List::getFirst))
                    .ifPresent(queue::addLast);
        }
        return new Closure(roots, List.copyOf(models), sources, edges, diagnostics, reasons);
    }

    /**
     * The resolver has already reported the failure at the site; it is linked when the collector
     * holds it.
     */
    private static void failed(ImportSyntax site, DiagnosticCollector collector,
            List<DiagnosticId> diagnostics, Set<RejectionReason> reasons, RejectionReason reason) {
        collector.importFailure(site.range()).ifPresent(diagnostics::add);
        reasons.add(reason);
    }

    /**
     * Without a binding the import must name exactly one indexed model; none or several are
     * reported at the site like unsatisfied root selectors.
     */
    private static Optional<ModelDecl> byName(ImportSyntax site, ModelIndex modelIndex,
            DiagnosticCollector collector, List<DiagnosticId> diagnostics, Set<RejectionReason> reasons) {
        List<ModelDecl> candidates = modelIndex.byName(site.modelName());
        if (candidates.size() == 1) return Optional.of(candidates.getFirst());
        DiagnosticDraft draft = candidates.isEmpty()
                ? DiagnosticDraft.of(new DiagnosticCode("ILI-RES-0001"), Severity.ERROR,
                        Phase.SOURCE_RESOLUTION, "diagnostic.resolution.missing")
                : DiagnosticDraft.of(new DiagnosticCode("ILI-RES-0002"), Severity.ERROR,
                        Phase.SOURCE_RESOLUTION, "diagnostic.resolution.ambiguous");
        draft.at(site.range()).argument(new DiagnosticArgument.IdentifierArgument("model", site.modelName()));
        if (!candidates.isEmpty()) {
            draft.argument(new DiagnosticArgument.IdentifierListArgument("candidates",
                    candidates.stream().map(ModelDecl::sourceId).map(SourceId::value).toList()));
        }
        diagnostics.add(collector.emit(draft));
        reasons.add(candidates.isEmpty() ? RejectionReason.MISSING_INPUT : RejectionReason.AMBIGUOUS_INPUT);
        return Optional.empty();
    }
}
