/*
 * Decides whether a finished compilation run may yield a compiled schema. evaluate gathers
 * rejection reasons from root selection, the import closure, request diagnostics, coverage
 * entries, the no-roots case, optional strict syntax checks and a final completeness check. If any
 * reason is found, it returns a denial carrying a summary. Otherwise it builds the schema from the
 * semantic graph cut down to the selected models, together with a schema fingerprint and
 * provenance. Reasons live in an insertion-ordered set, so duplicates collapse and the order
 * follows the checks.
 */
package guru.interlis.compiler.internal;

import guru.interlis.compiler.AnalysisSnapshot;
import guru.interlis.compiler.CompilationRequest;
import guru.interlis.compiler.ModelSelector;
import guru.interlis.compiler.RejectionReason;
import guru.interlis.compiler.RejectionSummary;
import guru.interlis.compiler.WarningPolicy;
import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.diagnostics.Severity;
import guru.interlis.model.AnalysisCoverage;
import guru.interlis.model.ClosureSelection;
import guru.interlis.model.CompiledSchema;
import guru.interlis.model.CoverageStatus;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.SchemaFingerprint;
import guru.interlis.model.SchemaProvenance;
import guru.interlis.model.SemanticGraph;
import guru.interlis.model.SymbolRef;
import guru.interlis.source.ContentFingerprint;
import guru.interlis.source.SourceId;
import guru.interlis.syntax.DetectionState;
import guru.interlis.syntax.SyntaxSnapshot;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

final class CompilationGate {

    /**
     * strictSyntax switches on the per-source parse checks and the allowed-language check; every
     * other check always runs.
     */
    GateResult evaluate(RunOutput output, CompilationRequest request, boolean strictSyntax) {
        AnalysisSnapshot analysis = output.analysis();
        Closure closure = output.closure();
        RootSelection roots = output.roots();
        // Starting from the root and closure reasons, the LinkedHashSet keeps first-seen order and
        // ignores repeats.
        Set<RejectionReason> reasons = new LinkedHashSet<>(roots.reasons());
        reasons.addAll(closure.reasons());
        List<Diagnostic> relevant = analysis.requestDiagnostics();
        for (Diagnostic diagnostic : relevant) {
            // Warnings count only under REJECT_WARNINGS. Any number of them adds that single
            // reason.
            if (diagnostic.severity() == Severity.WARNING
                    && request.options().warningPolicy() == WarningPolicy.REJECT_WARNINGS) {
                reasons.add(RejectionReason.WARNINGS_REJECTED);
            }
            if (diagnostic.severity() != Severity.ERROR) {
                continue;
            }
            // Error codes map to specific reasons. Any code not listed falls to SOURCE_ERRORS, so
            // a new error code is treated as a source error until it is added here.
            switch (diagnostic.code().value()) {
                case "ILI-RES-0001", "ILI-RES-0005" -> reasons.add(RejectionReason.MISSING_INPUT);
                case "ILI-RES-0002", "ILI-RES-0006" -> reasons.add(RejectionReason.AMBIGUOUS_INPUT);
                case "ILI-RES-0003" -> reasons.add(RejectionReason.ENVIRONMENT_FAILURE);
                case "ILI-RES-0004", "ILI-RES-0007" -> reasons.add(RejectionReason.MISSING_INPUT);
                case "ILI-IMPL-0001" -> reasons.add(RejectionReason.INCOMPLETE_SUPPORT);
                default -> reasons.add(RejectionReason.SOURCE_ERRORS);
            }
        }

        Set<String> unsupported = new LinkedHashSet<>();
        for (AnalysisCoverage.CoverageEntry entry : analysis.coverage().entries()) {
            // An entry tied to a source outside the closure is skipped. An entry with no source is
            // always considered.
            if (entry.source().filter(closure.sources()::contains).isEmpty() && entry.source().isPresent()) {
                continue;
            }
            if (entry.status() == CoverageStatus.NOT_IMPLEMENTED) {
                // The feature id is recorded only when present, but the reason is added
                // regardless.
                entry.featureId().ifPresent(unsupported::add);
                reasons.add(RejectionReason.INCOMPLETE_SUPPORT);
            } else if (entry.status() == CoverageStatus.BLOCKED_BY_ERROR) {
                reasons.add(RejectionReason.SOURCE_ERRORS);
            } else if (entry.status() == CoverageStatus.BUDGET_EXCEEDED
                    || entry.status() == CoverageStatus.CANCELLED) {
                reasons.add(RejectionReason.INCOMPLETE_SUPPORT);
            }
        }
        if (!unsupported.isEmpty()) {
            reasons.add(RejectionReason.INCOMPLETE_SUPPORT);
        }
        // True only when there are no roots, at least one syntax snapshot exists, and every
        // snapshot has no models. Each snapshot's trimmed text must also be just a header such as
        // "INTERLIS 2.3;" or "INTERLIS 2.4", where the semicolon is optional.
        boolean onlyEmptyDocuments = roots.roots().isEmpty()
                && !analysis.syntaxSnapshots().isEmpty()
                && analysis.syntaxSnapshots().values().stream().allMatch(syntax ->
                syntax.root().models().isEmpty()
                        && syntax.source().text().trim().matches("INTERLIS\\s+2\\.[34]\\s*;?"));
        // Missing roots are rejected unless the inputs are header-only documents. In that case,
        // with no other reason, the run is accepted with an empty closure.
        if (roots.roots().isEmpty() && !onlyEmptyDocuments) {
            reasons.add(RejectionReason.MISSING_INPUT);
        }
        // Every closure source must have a snapshot that parsed completely, consumed all input and
        // had its language detected. The language check then scans the whole semantic graph, not
        // only the closure.
        if (strictSyntax && !closure.sources().isEmpty()) {
            for (SourceId source : closure.sources()) {
                Optional<SyntaxSnapshot> snapshot = analysis.syntaxSnapshot(source);
                if (snapshot.isEmpty() || !snapshot.get().coverage().parseComplete()
                        || !snapshot.get().consumedEntireInput()
                        || snapshot.get().language().state() != DetectionState.DETECTED) {
                    reasons.add(RejectionReason.SOURCE_ERRORS);
                }
            }
            for (LanguageVersion language : analysis.semanticGraph().languageVersions()) {
                if (!request.options().allowedLanguages().contains(language)) {
                    reasons.add(RejectionReason.SOURCE_ERRORS);
                }
            }
        }
        // Completeness over the six phases is checked only when nothing else has already rejected
        // the run and the closure is non-empty.
        if (reasons.isEmpty() && !closure.sources().isEmpty()) {
            AnalysisCoverage coverage = analysis.coverage();
            ClosureSelection selection = new ClosureSelection(closure.sources(), Set.of(
                    guru.interlis.diagnostics.Phase.LEXING,
                    guru.interlis.diagnostics.Phase.PARSING,
                    guru.interlis.diagnostics.Phase.DECLARATION_INDEXING,
                    guru.interlis.diagnostics.Phase.BINDING,
                    guru.interlis.diagnostics.Phase.TYPE_CHECKING,
                    guru.interlis.diagnostics.Phase.SEMANTIC_CHECKING));
            if (!coverage.isCompleteFor(selection)) {
                reasons.add(RejectionReason.SOURCE_ERRORS);
            }
        }
        if (!reasons.isEmpty()) {
            // The summary lists the ids of all request diagnostics, including non-errors, sorted
            // by value. Features are sorted too, so the summary is order-stable.
            List<DiagnosticId> ids = relevant.stream().map(Diagnostic::id)
                    .sorted(Comparator.comparing(DiagnosticId::value)).toList();
            List<String> features = unsupported.stream().sorted().toList();
            RejectionSummary summary = new RejectionSummary(reasons, ids, request.roots(), features);
            return GateResult.denied(summary);
        }

        // The graph is narrowed to the models and roots that the run selected, so unrelated models
        // from the analysis are left out of the schema.
        SemanticGraph subset = analysis.semanticGraph().subsetForModels(
                new LinkedHashSet<>(output.graphResult().models()), output.graphResult().roots());
        // The schema fingerprint depends only on the analysis fingerprint. Two requests selecting
        // different models from the same analysis therefore get the same value.
        SchemaFingerprint fingerprint = new SchemaFingerprint("SHA-256/schema-v2",
                Fingerprints.sha256("schema-v2|" + analysis.fingerprint().value()));
        List<SymbolRef> rootRefs = output.graphResult().roots().stream()
                .map(id -> new SymbolRef(analysis.snapshotId(), id)).toList();
        List<SymbolRef> modelRefs = output.graphResult().models().stream()
                .map(id -> new SymbolRef(analysis.snapshotId(), id)).toList();
        // Closure sources without a recorded fingerprint are left out without error, and the
        // insertion order follows the closure.
        Map<SourceId, ContentFingerprint> sourceFingerprints = new LinkedHashMap<>();
        for (SourceId source : closure.sources()) {
            ContentFingerprint content = analysis.provenance().sourceFingerprints().get(source);
            if (content != null) {
                sourceFingerprints.put(source, content);
            }
        }
        List<SchemaProvenance.ModelSelectorView> rootViews = request.roots().stream()
                .map(CompilationGate::view).toList();
        SchemaProvenance provenance = new SchemaProvenance(
                Fingerprints.COMPILER_VERSION,
                Fingerprints.GRAMMAR_VERSION,
                Fingerprints.SEMANTIC_PROFILE,
                rootViews,
                sourceFingerprints,
                request.sources().fingerprint().value(),
                request.options().fingerprint());
        CompiledSchema schema = new DefaultCompiledSchema(subset, fingerprint,
                rootRefs, modelRefs, provenance);
        return GateResult.accepted(schema);
    }

    /**
     * A by-source selector has no model name, so the source id fills both the name and the hint,
     * and its version is always empty.
     */
    private static SchemaProvenance.ModelSelectorView view(ModelSelector selector) {
        return switch (selector) {
            case ModelSelector.ByName byName -> new SchemaProvenance.ModelSelectorView(
                    "byName", byName.modelName(), byName.modelVersion(),
                    byName.sourceHint().map(guru.interlis.source.SourceId::value));
            case ModelSelector.BySource bySource -> new SchemaProvenance.ModelSelectorView(
                    "bySource", bySource.source().value(), Optional.empty(),
                    Optional.of(bySource.source().value()));
        };
    }
}
