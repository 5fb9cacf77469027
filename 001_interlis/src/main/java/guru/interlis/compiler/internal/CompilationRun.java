/*
 * Runs one compilation from start to finish. It checks the source set, then parses each source or
 * reuses an earlier parse. It indexes declarations and models, selects the root models and binds
 * imports into a closure. It builds the semantic graph and finally packages diagnostics, coverage,
 * fingerprints and provenance into an AnalysisSnapshot. Each stage runs inside a lifecycle phase
 * that records FAILED by default, SUCCEEDED when the stage completes, or CANCELLED when a
 * cancellation or budget exception passes through. One collector gathers diagnostics from every
 * stage. The syntax map is filled by parseSources and read by every later step, so parsing must
 * come before indexing.
 */
package guru.interlis.compiler.internal;

import guru.interlis.compiler.AnalysisProvenance;
import guru.interlis.compiler.AnalysisReuse;
import guru.interlis.compiler.AnalysisSnapshot;
import guru.interlis.compiler.CompilationFingerprint;
import guru.interlis.compiler.CompilationRequest;
import guru.interlis.compiler.CompilerServices;
import guru.interlis.compiler.SourceSet;
import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.diagnostics.DiagnosticCatalog;
import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.diagnostics.Phase;
import guru.interlis.execution.CancellationReason;
import guru.interlis.execution.CancellationToken;
import guru.interlis.execution.OperationCancelledException;
import guru.interlis.execution.PhaseStatus;
import guru.interlis.execution.RunEvent;
import guru.interlis.execution.RunLifecycle;
import guru.interlis.model.AnalysisCoverage;
import guru.interlis.model.SnapshotId;
import guru.interlis.source.ContentFingerprint;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;
import guru.interlis.source.SourceText;
import guru.interlis.syntax.ParseMode;
import guru.interlis.syntax.ParseOptions;
import guru.interlis.syntax.SyntaxNode;
import guru.interlis.syntax.SyntaxServices;
import guru.interlis.syntax.SyntaxSnapshot;
import guru.interlis.syntax.UnsupportedDeclarationSyntax;
import guru.interlis.syntax.UnsupportedExpressionSyntax;
import guru.interlis.syntax.UnsupportedTypeSyntax;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

final class CompilationRun {
  private final CompilationRequest request;
  private final AnalysisReuse reuse;
  private final CompilerServices services;
  private final CancellationToken token;
  private final DiagnosticCollector collector;
  /**
   * Entries are added in sorted source-id order by parseSources, which fixes the order of the
   * lists later passed to the declaration indexer and ModelIndex.
   */
  private final Map<SourceId, SyntaxSnapshot> syntax = new LinkedHashMap<>();

  CompilationRun(
      CompilationRequest request,
      AnalysisReuse reuse,
      CompilerServices services,
      CancellationToken token) {
    this.request = Objects.requireNonNull(request, "request");
    this.reuse = Objects.requireNonNull(reuse, "reuse");
    this.services = Objects.requireNonNull(services, "services");
    this.token = Objects.requireNonNull(token, "token");
    // The collector starts from the initial catalog and is given the request's maxDiagnostics
    // budget as its limit.
    this.collector =
        new DiagnosticCollector(
            DiagnosticCatalog.initial(), request.options().budget().maxDiagnostics());
  }

  RunOutput execute(ParseMode mode, RunLifecycle lifecycle) {
    SourceSet sourceSet = request.sources();
    // The ids of imported resolution diagnostics are kept so the coverage computed at the end can
    // tell them apart.
    Set<DiagnosticId> resolutionDiagnostics = verifySourceSet(sourceSet, lifecycle);
    parseSources(sourceSet, mode, lifecycle);
    token.throwIfCancellationRequested();
    IndexedDeclarations declarations =
        new DeclarationIndexer().index(syntax.values().stream().toList(), reuse);
    OverlayBindings overlays =
        new OverlayBindings(
            declarations,
            request.options().overlays(),
            sourceSet.translations(),
            collector,
            token,
            request.options().budget());
    ModelIndex modelIndex = new ModelIndex(syntax.values().stream().toList());
    RunLifecycle.PhaseHandle indexPhase =
        lifecycle.beginPhase(
            Phase.DECLARATION_INDEXING, new RunEvent.PhaseMetadata(modelIndex.all().size()));
    // The status starts as FAILED, so any exception other than cancellation or budget overrun
    // still closes the phase with a failure status in the finally block.
    PhaseStatus indexStatus = PhaseStatus.FAILED;
    RootSelection roots;
    Closure closure;
    try {
      token.throwIfCancellationRequested();
      RootSelector rootSelector = new RootSelector();
      roots = rootSelector.select(request.roots(), modelIndex, collector);
      ImportBinder importBinder = new ImportBinder();
      closure = importBinder.bind(roots.roots(), modelIndex, sourceSet, collector, overlays);
      // With no roots selected, whatever the binder produced is replaced by an empty closure that
      // keeps only its diagnostics and reasons, so the graph builder binds nothing.
      if (roots.roots().isEmpty()) {
        closure =
            new Closure(
                List.of(),
                List.of(),
                Set.of(),
                List.of(),
                closure.diagnostics(),
                new LinkedHashSet<>(closure.reasons()));
      }
      indexStatus = PhaseStatus.SUCCEEDED;
    } catch (OperationCancelledException | AnalysisBudgetExceededException cancelled) {
      indexStatus = PhaseStatus.CANCELLED;
      throw cancelled;
    } finally {
      indexPhase.finish(indexStatus);
    }
    CompilationFingerprinter fingerprinter = new CompilationFingerprinter();
    CompilationFingerprint fingerprint = fingerprinter.fingerprint(request, reuse);
    // The id is "snap-" plus a SHA-256 over the compilation fingerprint, a fixed schema tag, the
    // parse mode and the previous snapshot id (or "none"). The same inputs parsed in a different
    // mode, or built on a different predecessor, therefore get a distinct id.
    SnapshotId snapshotId =
        new SnapshotId(
            "snap-"
                + Fingerprints.sha256(
                    fingerprint.value()
                        + "|snapshot-v2|"
                        + mode
                        + "|"
                        + reuse.previousAnalysis().map(a -> a.snapshotId().value()).orElse("none")));
    token.throwIfCancellationRequested();
    // Unsupported features reported by the parser that have no matching unsupported syntax node.
    Map<SourceId, Set<String>> syntaxUnsupported = new LinkedHashMap<>();
    syntax.forEach(
        (id, snapshot) -> {
          // Every feature the parser reported starts out as a candidate. Each one found on an
          // unsupported declaration, type or expression node is removed, so only the unmatched
          // features remain.
          LinkedHashSet<String> unmatched =
              new LinkedHashSet<>(snapshot.coverage().unsupportedFeatures());
          ArrayDeque<SyntaxNode> nodes = new ArrayDeque<>();
          nodes.add(snapshot.root());
          while (!nodes.isEmpty()) {
            // Cancellation is checked for every node so that very large trees can be stopped
            // partway through the walk.
            token.throwIfCancellationRequested();
            SyntaxNode node = nodes.removeFirst();
            switch (node) {
              case UnsupportedDeclarationSyntax unsupported ->
                  unmatched.remove(unsupported.featureId());
              case UnsupportedTypeSyntax unsupported ->
                  unmatched.remove(unsupported.featureId());
              case UnsupportedExpressionSyntax unsupported ->
                  unmatched.remove(unsupported.featureId());
              default -> {}
            }
            // Children are appended at the tail while nodes are taken from the head, so the tree
            // is visited breadth-first.
            nodes.addAll(node.children());
          }
          // Every parsed source gets an entry, even when its set of unmatched features is empty.
          syntaxUnsupported.put(id, unmatched);
        });
    GraphBuilder builder =
        new GraphBuilder(
            declarations,
            sourceSet,
            closure,
            collector,
            snapshotId,
            syntaxUnsupported,
            token,
            request.options().budget(),
            overlays);
    RunLifecycle.PhaseHandle bindingPhase =
        lifecycle.beginPhase(
            Phase.BINDING, new RunEvent.PhaseMetadata(declarations.all().size()));
    // This uses the same FAILED, SUCCEEDED or CANCELLED status pattern as the indexing phase.
    PhaseStatus bindingStatus = PhaseStatus.FAILED;
    GraphBuilder.GraphResult graphResult;
    try {
      token.throwIfCancellationRequested();
      graphResult = builder.build();
      bindingStatus = PhaseStatus.SUCCEEDED;
    } catch (OperationCancelledException | AnalysisBudgetExceededException cancelled) {
      bindingStatus = PhaseStatus.CANCELLED;
      throw cancelled;
    } finally {
      bindingPhase.finish(bindingStatus);
    }
    token.throwIfCancellationRequested();
    // The collector is frozen only after binding, so the frozen list includes diagnostics from
    // source resolution, parsing, indexing and graph building.
    List<Diagnostic> diagnostics = collector.freeze();
    // The syntax-relevant sources are computed once and used both to select the request
    // diagnostics and to build coverage.
    Set<SourceId> syntaxSources =
        RequestDiagnosticSelector.syntaxSources(closure, request, token);
    List<Diagnostic> requestDiagnostics =
        RequestDiagnosticSelector.select(diagnostics, closure, roots, syntaxSources, token);
    AnalysisCoverage coverage =
        AnalysisCoverageBuilder.build(
            closure,
            syntaxSources,
            syntax,
            requestDiagnostics,
            resolutionDiagnostics,
            graphResult,
            token);
    // Fixed identifiers for the compiler build, the grammar and the language profile are combined
    // with the source-set fingerprint, the options fingerprint and each source's content
    // fingerprint.
    AnalysisProvenance provenance =
        new AnalysisProvenance(
            Fingerprints.COMPILER_VERSION,
            Fingerprints.GRAMMAR_VERSION,
            Fingerprints.SEMANTIC_PROFILE,
            sourceSet.fingerprint().value(),
            request.options().fingerprint(),
            sourceFingerprints(sourceSet));
    AnalysisSnapshot analysis =
        new AnalysisSnapshot(
            snapshotId,
            graphResult.graph(),
            revisions(sourceSet),
            syntax,
            diagnostics,
            requestDiagnostics,
            coverage,
            fingerprint,
            provenance);
    // The closure, root selection and graph result are returned next to the snapshot so that
    // callers can use them directly.
    return new RunOutput(analysis, closure, roots, graphResult);
  }

  /**
   * Sums the lengths of all source texts with addExact, so an overflow throws ArithmeticException,
   * which is not treated as a cancellation and leaves the phase FAILED. For example, lengths 600
   * and 500 against a limit of 1000 give 1100, which is over the limit, so the budget exception is
   * thrown before the verifier runs. Returns the ids of the imported resolution diagnostics.
   */
  private Set<DiagnosticId> verifySourceSet(SourceSet sourceSet, RunLifecycle lifecycle) {
    RunLifecycle.PhaseHandle phase =
        lifecycle.beginPhase(
            Phase.SOURCE_RESOLUTION,
            new RunEvent.PhaseMetadata(sourceSet.sources().size()));
    PhaseStatus status = PhaseStatus.FAILED;
    try {
      token.throwIfCancellationRequested();
      long total = 0;
      for (SourceText text : sourceSet.sources().values()) {
        total = Math.addExact(total, text.length());
      }
      if (total > request.options().budget().maxTotalSourceUtf16Length()) {
        throw new AnalysisBudgetExceededException(
            "maxTotalSourceUtf16Length", request.options().budget().maxTotalSourceUtf16Length());
      }
      new SourceSetVerifier().verify(sourceSet, collector);
      Set<DiagnosticId> importedDiagnostics =
          Set.copyOf(collector.importAll(sourceSet.resolutionDiagnostics()).values());
      status = PhaseStatus.SUCCEEDED;
      return importedDiagnostics;
    } catch (OperationCancelledException | AnalysisBudgetExceededException cancelled) {
      status = PhaseStatus.CANCELLED;
      throw cancelled;
    } finally {
      phase.finish(status);
    }
  }

  private void parseSources(SourceSet sourceSet, ParseMode mode, RunLifecycle lifecycle) {
    RunLifecycle.PhaseHandle phase =
        lifecycle.beginPhase(
            Phase.LEXING, new RunEvent.PhaseMetadata(sourceSet.sources().size()));
    PhaseStatus status = PhaseStatus.FAILED;
    try {
      token.throwIfCancellationRequested();
      // Sorting by id value makes the parse order, and with it the order of the syntax map,
      // independent of how the source map iterates.
      List<SourceId> ids = new ArrayList<>(sourceSet.sources().keySet());
      ids.sort(Comparator.comparing(SourceId::value));
      for (SourceId id : ids) {
        token.throwIfCancellationRequested();
        SourceText source = sourceSet.sources().get(id);
        SyntaxSnapshot reused = reuse.previousSyntax().get(id);
        SyntaxSnapshot snapshot;
        // A previous snapshot is reused only if its revision, content fingerprint and parse
        // options all match. The options are built exactly as for a fresh parse, so a change of
        // mode or budget forces a reparse.
        if (reused != null
            && reused.source().revision().equals(source.revision())
            && reused.source().contentFingerprint().equals(source.contentFingerprint())
            && reused
                .options()
                .equals(
                    new ParseOptions(
                        mode, Optional.empty(), request.options().budget()))) {
          snapshot = reused;
        } else {
          snapshot =
              SyntaxServices.create()
                  .parse(
                      source,
                      new ParseOptions(mode, Optional.empty(), request.options().budget()),
                      token);
        }
        // This check also applies to reused snapshots, and it turns an exhausted parse budget into
        // a cancellation with the RESOURCE_LIMIT reason.
        if (snapshot.coverage().budgetExceeded()) {
          throw new OperationCancelledException(CancellationReason.RESOURCE_LIMIT);
        }
        syntax.put(id, snapshot);
        collector.importAll(snapshot.diagnostics());
      }
      // Tokens are summed over all sources after the loop, so the maxTokens limit applies to the
      // whole set rather than to each source.
      long tokenCount = syntax.values().stream().mapToLong(s -> s.tokens().size()).sum();
      if (tokenCount > request.options().budget().maxTokens()) {
        throw new AnalysisBudgetExceededException("maxTokens", request.options().budget().maxTokens());
      }
      status = PhaseStatus.SUCCEEDED;
    } catch (OperationCancelledException | AnalysisBudgetExceededException cancelled) {
      status = PhaseStatus.CANCELLED;
      throw cancelled;
    } finally {
      phase.finish(status);
    }
  }

  /**
   * Entries follow the iteration order of the source set's map.
   */
  private Map<SourceId, ContentFingerprint> sourceFingerprints(
      SourceSet sourceSet) {
    Map<SourceId, ContentFingerprint> result = new LinkedHashMap<>();
    sourceSet.sources().forEach((id, text) -> result.put(id, text.contentFingerprint()));
    return result;
  }

  private Map<SourceId, SourceRevision> revisions(SourceSet sourceSet) {
    Map<SourceId, SourceRevision> result = new LinkedHashMap<>();
    sourceSet.sources().forEach((id, text) -> result.put(id, text.revision()));
    return result;
  }

  /**
   * Returns the same collector that execute fills.
   */
  DiagnosticCollector collector() {
    return collector;
  }
}
