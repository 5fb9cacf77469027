/*
 * Maps each selector to model declarations from the index, emitting an error diagnostic and a
 * rejection reason for each selector that cannot be satisfied. Source selectors take every model
 * declared in the source; name selectors filter by optional version and source hint and must match
 * exactly one model. Failing selectors add no roots, but processing continues, so one request can
 * collect several errors. The diagnostic ids and reasons are returned with the roots for
 * request-scoped reporting.
 */
package guru.interlis.compiler.internal;

import guru.interlis.compiler.ModelSelector;
import guru.interlis.compiler.RejectionReason;
import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticCode;
import guru.interlis.diagnostics.DiagnosticDraft;
import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.diagnostics.Phase;
import guru.interlis.diagnostics.Severity;
import guru.interlis.source.SourceId;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Resolves model selectors into model roots. */
final class RootSelector {
    RootSelection select(
            List<ModelSelector> selectors,
            ModelIndex index,
            DiagnosticCollector collector) {
        List<ModelDecl> roots = new ArrayList<>();
        List<DiagnosticId> diagnostics = new ArrayList<>();
        Set<RejectionReason> reasons = new LinkedHashSet<>();
        for (ModelSelector selector : selectors) {
            switch (selector) {
            case ModelSelector.BySource bySource -> {
                List<ModelDecl> candidates = index.bySource(bySource.source());
                // A source the index knows but that declares no models adds nothing and raises no
                // error; only an unknown source counts as missing input.
                if (candidates.isEmpty() && !index.hasSource(bySource.source())) {
                    DiagnosticId id = collector.emit(DiagnosticDraft
                            .of(new DiagnosticCode("ILI-RES-0001"), Severity.ERROR,
                                    Phase.SOURCE_RESOLUTION, "diagnostic.resolution.missing")
                            .argument(new DiagnosticArgument.IdentifierArgument(
                                    "model", bySource.source().value())));
                    diagnostics.add(id);
                    reasons.add(RejectionReason.MISSING_INPUT);
                } else {
                    roots.addAll(candidates);
                }
            }
            case ModelSelector.ByName byName -> {
                // An absent version or hint means no filtering, so a name declared in two sources
                // without a hint matches both and is reported as ambiguous.
                List<ModelDecl> candidates = index.byName(byName.modelName()).stream()
                        .filter(m -> byName.modelVersion().isEmpty()
                                || byName.modelVersion().get().equals(m.version()))
                        .filter(m -> byName.sourceHint().isEmpty()
                                || byName.sourceHint().get().equals(m.sourceId()))
                        .toList();
                if (candidates.isEmpty()) {
                    DiagnosticId id = collector.emit(DiagnosticDraft
                            .of(new DiagnosticCode("ILI-RES-0001"), Severity.ERROR,
                                    Phase.SOURCE_RESOLUTION, "diagnostic.resolution.missing")
                            .argument(new DiagnosticArgument.IdentifierArgument("model", byName.modelName())));
                    diagnostics.add(id);
                    reasons.add(RejectionReason.MISSING_INPUT);
                } else if (candidates.size() > 1) {
                    DiagnosticId id = collector.emit(DiagnosticDraft
                            .of(new DiagnosticCode("ILI-RES-0002"), Severity.ERROR,
                                    Phase.SOURCE_RESOLUTION, "diagnostic.resolution.ambiguous")
                            .argument(new DiagnosticArgument.IdentifierArgument("model", byName.modelName()))
                            .argument(new DiagnosticArgument.IdentifierListArgument("candidates",
                                    candidates.stream().map(ModelDecl::sourceId).map(SourceId::value).toList())));
                    diagnostics.add(id);
                    reasons.add(RejectionReason.AMBIGUOUS_INPUT);
                } else {
                    roots.add(candidates.getFirst());
                }
            }
            }
        }
        // Removes duplicates keeping first occurrence, e.g. a model selected both by source and by
        // name appears once.
        LinkedHashSet<ModelDecl> unique = new LinkedHashSet<>(roots);
        return new RootSelection(List.copyOf(unique), diagnostics, reasons);
    }
}
