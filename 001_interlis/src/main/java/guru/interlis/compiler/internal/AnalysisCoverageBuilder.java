/*
 * Turns syntax snapshots, diagnostics and graph results into a list of coverage entries.
 * Diagnostics are first reduced to blockers keyed by phase and optional source. Every syntax
 * source then gets a lexing and a parsing entry, and sources holding a closure model also get one
 * entry per semantic phase. After those come global blocked entries for errors without a source,
 * then not-implemented entries for unsupported features. The token is polled in every loop, so
 * cancellation aborts through its exception.
 */
package guru.interlis.compiler.internal;

import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.diagnostics.Phase;
import guru.interlis.diagnostics.Severity;
import guru.interlis.execution.CancellationToken;
import guru.interlis.model.AnalysisCoverage;
import guru.interlis.model.CoverageStatus;
import guru.interlis.model.ErrorType;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRange;
import guru.interlis.syntax.SyntaxCoverage;
import guru.interlis.syntax.SyntaxSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Builds per-source and global analysis coverage from syntax coverage, diagnostics, and
 * type-failure blockers.
 */
final class AnalysisCoverageBuilder {

    /**
     * Phases rated for modeled sources, in the order their entries are emitted.
     */
    private static final List<Phase> SEMANTIC_PHASES = List.of(
            Phase.DECLARATION_INDEXING, Phase.BINDING, Phase.TYPE_CHECKING, Phase.SEMANTIC_CHECKING);

    /**
     * An empty source marks a diagnostic that has no primary range; such blockers become global
     * entries.
     */
    private record Location(Phase phase, Optional<SourceId> source) {}

    private AnalysisCoverageBuilder() {}

    static AnalysisCoverage build(
            Closure closure,
            Set<SourceId> syntaxSources,
            Map<SourceId, SyntaxSnapshot> syntax,
            List<Diagnostic> diagnostics,
            Set<DiagnosticId> resolutionDiagnostics,
            GraphBuilder.GraphResult graph,
            CancellationToken token) {
        // Only sources holding at least one closure model receive semantic-phase entries.
        var modeledSources = new HashSet<SourceId>();
        closure.models().forEach(model -> modeledSources.add(model.sourceId()));
        // Copied into a mutable set so the ids carried by ErrorType descriptors can be added.
        var typeFailures = new HashSet<>(graph.fragmentTypeFailures());
        for (TypeDescriptor type : graph.graph().types()) {
            token.throwIfCancellationRequested();
            if (type instanceof ErrorType error) {
                typeFailures.addAll(error.diagnosticIds());
            }
        }
        var blockers = new HashMap<Location, DiagnosticId>();
        var unsupportedSources = new HashSet<SourceId>();
        var unsupportedEntries = new ArrayList<AnalysisCoverage.CoverageEntry>();
        for (Diagnostic diagnostic : diagnostics) {
            token.throwIfCancellationRequested();
            // Since && binds tighter than ||, the last test reads "has a range that lies outside
            // the closure". Non-errors and resolution diagnostics are dropped, while errors with
            // no range are kept.
            if (diagnostic.severity() != Severity.ERROR || resolutionDiagnostics.contains(diagnostic.id())
                    || diagnostic.primaryRange().isPresent()
                    && !closure.contains(diagnostic.primaryRange().orElseThrow())) continue;
            var feature = graph.unsupportedFeatures().get(diagnostic.id());
            // An unsupported-feature error produces a NOT_IMPLEMENTED entry and skips blocker
            // recording, so it never blocks a phase.
            if (feature != null) {
                unsupportedSources.add(feature.source());
                unsupportedEntries.add(new AnalysisCoverage.CoverageEntry(
                        Phase.SEMANTIC_CHECKING,
                        Optional.of(feature.source()),
                        CoverageStatus.NOT_IMPLEMENTED,
                        Optional.of(feature.feature()),
                        Optional.of(diagnostic.id())));
                continue;
            }
            var source = diagnostic.primaryRange().map(SourceRange::source);
            if (SEMANTIC_PHASES.contains(diagnostic.phase())) {
                // putIfAbsent keeps the first diagnostic per location, following the order of the
                // diagnostics list.
                blockers.putIfAbsent(new Location(diagnostic.phase(), source), diagnostic.id());
            }
            // An error linked to a type failure blocks TYPE_CHECKING for its source even when it
            // was reported in another phase.
            if (typeFailures.contains(diagnostic.id())) {
                blockers.putIfAbsent(new Location(Phase.TYPE_CHECKING, source), diagnostic.id());
            }
        }

        var entries = new ArrayList<AnalysisCoverage.CoverageEntry>();
        for (SourceId source : syntaxSources) {
            token.throwIfCancellationRequested();
            var snapshot = syntax.get(source);
            // A source without a snapshot gets no entries at all.
            if (snapshot == null) continue;
            var coverage = snapshot.coverage();
            var location = Optional.of(source);
            entries.add(entry(
                    Phase.LEXING, location, syntaxStatus(snapshot, Phase.LEXING, coverage.lexicallyComplete())));
            // Parsing counts as finished only if the parser completed and consumed all input.
            boolean parsed = coverage.parseComplete() && coverage.consumedEntireInput();
            entries.add(entry(Phase.PARSING, location, syntaxStatus(snapshot, Phase.PARSING, parsed)));
            if (!modeledSources.contains(source)) continue;
            for (Phase phase : SEMANTIC_PHASES) {
                // A cancelled or over-budget status is kept as is; only COMPLETE is refined.
                // Example: a parsed source with a blocker at (BINDING, source) gives COMPLETE,
                // BLOCKED_BY_ERROR, COMPLETE, COMPLETE, since a blocker does not spread to later
                // phases.
                var status = incompleteStatus(coverage);
                if (status == CoverageStatus.COMPLETE) {
                    if (!parsed || !coverage.lexicallyComplete() || blockers.containsKey(new Location(phase, location))) {
                        status = CoverageStatus.BLOCKED_BY_ERROR;
                    } else if (phase == Phase.SEMANTIC_CHECKING && unsupportedSources.contains(source)) {
                        status = CoverageStatus.NOT_IMPLEMENTED;
                    }
                }
                entries.add(entry(phase, location, status));
            }
        }
        // Emits at most one entry per phase for errors that carry no primary range.
        for (Phase phase : SEMANTIC_PHASES) {
            var diagnostic = blockers.get(new Location(phase, Optional.empty()));
            if (diagnostic != null) {
                entries.add(new AnalysisCoverage.CoverageEntry(
                        phase,
                        Optional.empty(),
                        CoverageStatus.BLOCKED_BY_ERROR,
                        Optional.empty(),
                        Optional.of(diagnostic)));
            }
        }
        entries.addAll(unsupportedEntries);
        return new AnalysisCoverage(entries);
    }

    private static CoverageStatus syntaxStatus(SyntaxSnapshot snapshot, Phase phase, boolean structurallyComplete) {
        var status = incompleteStatus(snapshot.coverage());
        if (status != CoverageStatus.COMPLETE) return status;
        // Only errors reported in the same phase count; a PARSING error does not block the LEXING
        // entry.
        boolean error = snapshot.diagnostics().stream()
                .anyMatch(diagnostic -> diagnostic.severity() == Severity.ERROR && diagnostic.phase() == phase);
        // Example: lexicallyComplete is true but a LEXING error exists, so the result is
        // BLOCKED_BY_ERROR.
        return structurallyComplete && !error ? CoverageStatus.COMPLETE : CoverageStatus.BLOCKED_BY_ERROR;
    }

    private static CoverageStatus incompleteStatus(SyntaxCoverage coverage) {
        // Cancellation is checked first, so a run that was both cancelled and over budget reports
        // CANCELLED.
        if (coverage.cancelled()) return CoverageStatus.CANCELLED;
        if (coverage.budgetExceeded()) return CoverageStatus.BUDGET_EXCEEDED;
        return CoverageStatus.COMPLETE;
    }

    private static AnalysisCoverage.CoverageEntry entry(
            Phase phase, Optional<SourceId> source, CoverageStatus status) {
        return new AnalysisCoverage.CoverageEntry(phase, source, status, Optional.empty(), Optional.empty());
    }
}
