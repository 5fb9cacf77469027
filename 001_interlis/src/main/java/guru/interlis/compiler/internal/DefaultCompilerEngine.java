/*
 * Runs compilation requests through a CompilationOrchestrator and reports each run to a
 * RunLifecycle. It has two modes: analyze parses in EDITOR mode and returns the analysis snapshot,
 * while compile parses in STRICT mode and returns either a schema or a rejection. Every public
 * overload funnels into the four-argument form. That form starts the lifecycle with request
 * metadata, runs the orchestrator and finishes the lifecycle in every branch. Analyze passes
 * cancellation and failure back to the caller as exceptions, while compile turns them into
 * CompilationOutcome values. Unexpected runtime errors are wrapped into a
 * CompilerInternalException that carries a numbered failure id.
 */
package guru.interlis.compiler.internal;

import guru.interlis.compiler.AnalysisReuse;
import guru.interlis.compiler.AnalysisSnapshot;
import guru.interlis.compiler.CompilationOutcome;
import guru.interlis.compiler.CompilationRequest;
import guru.interlis.compiler.CompilerEngine;
import guru.interlis.compiler.CompilerInternalException;
import guru.interlis.compiler.CompilerServices;
import guru.interlis.compiler.RejectionSummary;
import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticCode;
import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.diagnostics.DiagnosticIds;
import guru.interlis.diagnostics.Phase;
import guru.interlis.diagnostics.Severity;
import guru.interlis.execution.CancellationReason;
import guru.interlis.execution.CancellationToken;
import guru.interlis.execution.FailureId;
import guru.interlis.execution.OperationCancelledException;
import guru.interlis.execution.RunCompletion;
import guru.interlis.execution.RunContext;
import guru.interlis.execution.RunEvent;
import guru.interlis.execution.RunLifecycle;
import guru.interlis.model.CompiledSchema;
import guru.interlis.model.LanguageVersion;
import guru.interlis.syntax.ParseMode;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public final class DefaultCompilerEngine implements CompilerEngine {
    private final CompilerServices services;
    private final CompilationOrchestrator orchestrator;

    /**
     * Counter behind the failure ids; being static, numbering runs across all engine instances in
     * the process, and it is only changed through nextFailure.
     */
    private static long failures;

    /**
     * One orchestrator is created per engine and reused for every run; services must not be null.
     */
    public DefaultCompilerEngine(CompilerServices services) {
        this.orchestrator = new CompilationOrchestrator();
        this.services = Objects.requireNonNull(services, "services"); }

    /**
     * Shorthand that analyzes with no reuse of earlier analysis.
     */
    @Override public AnalysisSnapshot analyze(CompilationRequest request, CancellationToken cancellation) {
        return analyze(request, AnalysisReuse.none(), cancellation); }

    @Override public AnalysisSnapshot analyze(CompilationRequest request, AnalysisReuse reuse, CancellationToken cancellation) {
        Objects.requireNonNull(request, "request"); Objects.requireNonNull(reuse, "reuse"); Objects.requireNonNull(cancellation, "cancellation");
        // Without an explicit context, each call gets a fresh root run context from the services.
        return analyze(request, reuse, services.runContexts().createRoot(), cancellation); }

    @Override public AnalysisSnapshot analyze(CompilationRequest request, AnalysisReuse reuse, RunContext context, CancellationToken cancellation) {
        Objects.requireNonNull(request, "request"); Objects.requireNonNull(reuse, "reuse"); Objects.requireNonNull(context, "context"); Objects.requireNonNull(cancellation, "cancellation");
        // The lifecycle ties this run's start and finish events to the given context, observer and
        // clock, and is started before the orchestrator runs.
        RunLifecycle lifecycle = RunLifecycle.create(context, services.observer(), services.clock());
        lifecycle.start(metadata(request, "analyze"));
        try {
            // EDITOR parse mode; only the analysis is returned, but completion still records
            // whether the gate produced a schema.
            CompilationOrchestrator.Result result = orchestrator.run(request, reuse, ParseMode.EDITOR, services, cancellation, lifecycle);
            AnalysisSnapshot snapshot = result.output().analysis();
            lifecycle.finish(completion(result)); return snapshot;
        } catch (OperationCancelledException e) {
            // Cancellation is reported with no partial result and a zero count, then rethrown
            // unchanged.
            lifecycle.finish(new RunCompletion.Cancelled(e.reason(), Optional.empty(), 0)); throw e;
        } catch (AnalysisBudgetExceededException e) {
            // Budget overruns surface to analyze callers as a cancellation with RESOURCE_LIMIT, so
            // both kinds of stopping arrive as one exception type.
            OperationCancelledException cancelled = new OperationCancelledException(CancellationReason.RESOURCE_LIMIT);
            lifecycle.finish(new RunCompletion.Cancelled(cancelled.reason(), Optional.empty(), 0)); throw cancelled; }
        catch (CompilerInternalException e) { lifecycle.finish(new RunCompletion.Failed(e.failureId(), 1)); throw e; }
        catch (RuntimeException e) { CompilerInternalException ce = internal(e); lifecycle.finish(new RunCompletion.Failed(ce.failureId(), 1)); throw ce; } }

    /**
     * Shorthand that compiles with no reuse of earlier analysis.
     */
    @Override public CompilationOutcome compile(CompilationRequest request, CancellationToken cancellation) {
        return compile(request, AnalysisReuse.none(), cancellation); }

    @Override public CompilationOutcome compile(CompilationRequest request, AnalysisReuse reuse, CancellationToken cancellation) {
        Objects.requireNonNull(request, "request"); Objects.requireNonNull(reuse, "reuse"); Objects.requireNonNull(cancellation, "cancellation");
        return compile(request, reuse, services.runContexts().createRoot(), cancellation); }

    @Override public CompilationOutcome compile(CompilationRequest request, AnalysisReuse reuse, RunContext context, CancellationToken cancellation) {
        Objects.requireNonNull(request, "request"); Objects.requireNonNull(reuse, "reuse"); Objects.requireNonNull(context, "context"); Objects.requireNonNull(cancellation, "cancellation");
        RunLifecycle lifecycle = RunLifecycle.create(context, services.observer(), services.clock());
        lifecycle.start(metadata(request, "compile"));
        try {
            // STRICT parse mode; the gate then decides between a schema and a rejection summary.
            CompilationOrchestrator.Result result = orchestrator.run(request, reuse, ParseMode.STRICT, services, cancellation, lifecycle);
            AnalysisSnapshot analysis = result.output().analysis();
            // A present schema wins: the first figure is the number of ERROR-severity diagnostics
            // and the second the number of graph roots, so 0 errors and 3 roots give Succeeded(0,
            // 3, true).
            if (result.gate().schema().isPresent()) {
                CompiledSchema schema = result.gate().schema().get();
                lifecycle.finish(new RunCompletion.Succeeded((int) analysis.diagnostics().stream().filter(d -> d.severity() == Severity.ERROR).count(), result.output().graphResult().roots().size(), true));
                return new CompilationOutcome.Succeeded(schema, analysis); }
            // Without a schema the gate must carry a rejection; otherwise orElseThrow throws
            // NoSuchElementException, which the RuntimeException branch turns into an internal
            // failure.
            RejectionSummary summary = result.gate().rejection().orElseThrow();
            // Rejection reasons become enum names in a LinkedHashSet, which keeps the gate's order
            // and drops duplicates; diagnostic ids are reduced to their string values.
            lifecycle.finish(new RunCompletion.Rejected(summary.reasons().stream().map(Enum::name).collect(Collectors.toCollection(LinkedHashSet::new)), summary.diagnosticIds().stream().map(DiagnosticId::value).toList(), summary.unsupportedFeatureIds(), (int) analysis.diagnostics().stream().filter(d -> d.severity() == Severity.ERROR).count(), false));
            return new CompilationOutcome.Rejected(analysis, summary); }
        catch (OperationCancelledException e) { lifecycle.finish(new RunCompletion.Cancelled(e.reason(), Optional.empty(), 0)); return new CompilationOutcome.Cancelled(Optional.empty(), e.reason()); }
        catch (AnalysisBudgetExceededException e) { lifecycle.finish(new RunCompletion.Cancelled(CancellationReason.RESOURCE_LIMIT, Optional.empty(), 0)); return new CompilationOutcome.Cancelled(Optional.empty(), CancellationReason.RESOURCE_LIMIT); }
        catch (CompilerInternalException e) { lifecycle.finish(new RunCompletion.Failed(e.failureId(), 1)); return new CompilationOutcome.Failed(e.failureId(), e.safeDiagnostic()); }
        catch (RuntimeException e) { CompilerInternalException ce = internal(e); lifecycle.finish(new RunCompletion.Failed(ce.failureId(), 1)); return new CompilationOutcome.Failed(ce.failureId(), ce.safeDiagnostic()); } }

    /**
     * Builds the completion record for analyze runs, following the same schema-or-rejection split
     * as compile but with the four-argument Succeeded form.
     */
    private RunCompletion completion(CompilationOrchestrator.Result result) {
        AnalysisSnapshot analysis = result.output().analysis();
        int errors = (int) analysis.diagnostics().stream().filter(d -> d.severity() == Severity.ERROR).count();
        if (result.gate().schema().isPresent()) return new RunCompletion.Succeeded(errors, result.output().graphResult().roots().size(), true, false);
        RejectionSummary summary = result.gate().rejection().orElseThrow();
        return new RunCompletion.Rejected(summary.reasons().stream().map(Enum::name).collect(Collectors.toCollection(LinkedHashSet::new)), summary.diagnosticIds().stream().map(DiagnosticId::value).toList(), summary.unsupportedFeatureIds(), errors, false);
    }

    /**
     * Allowed language literals are sorted, so the metadata does not depend on the option set's
     * iteration order; root count and options fingerprint are added alongside.
     */
    private static RunEvent.RunMetadata metadata(CompilationRequest request, String operation) {
        return new RunEvent.RunMetadata(operation, request.options().allowedLanguages().stream().map(LanguageVersion::literal).sorted().toList(), request.roots().size(), request.options().fingerprint());
    }

    /**
     * Synchronized so concurrent failures on different threads get distinct, increasing numbers
     * starting at 1.
     */
    private static synchronized long nextFailure() { return ++failures; }

    /**
     * The seventh wrapped failure gets the id failure-7, which is stored both as a text argument
     * and in the diagnostic's failure id field; the original exception is kept as the cause.
     */
    private static CompilerInternalException internal(RuntimeException e) {
        // The id is derived from the same code, phase, empty range, key and arguments that the
        // diagnostic below carries, so the two agree.
        FailureId failureId = new FailureId("failure-" + nextFailure()); DiagnosticId diagnosticId = DiagnosticIds.create(new DiagnosticCode("ILI-INF-0001"), Phase.INFRASTRUCTURE, Optional.empty(), "diagnostic.internal", List.of(new DiagnosticArgument.TextArgument("failureId", failureId.value())));
        Diagnostic diagnostic = new Diagnostic(diagnosticId, new DiagnosticCode("ILI-INF-0001"), Severity.ERROR, Phase.INFRASTRUCTURE, "diagnostic.internal", List.of(new DiagnosticArgument.TextArgument("failureId", failureId.value())), Optional.empty(), List.of(), Optional.empty(), List.of(), Optional.empty(), Optional.of(failureId), List.of());
        return new CompilerInternalException(failureId, diagnostic, e); }
}
