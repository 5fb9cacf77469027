/*
 * Immutable result of one analysis: the semantic graph, per-source revisions and syntax trees, the
 * complete diagnostics and the subset reported for the request, plus coverage, fingerprint and
 * provenance. The constructor refuses a graph from another snapshot, builds one query view over
 * the graph, and copies every collection so nothing can change after construction.
 */
package guru.interlis.compiler;

import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.model.AnalysisCoverage;
import guru.interlis.model.SemanticGraph;
import guru.interlis.model.SnapshotId;
import guru.interlis.model.query.DefaultSemanticQueries;
import guru.interlis.model.query.SemanticQueries;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;
import guru.interlis.syntax.SyntaxSnapshot;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class AnalysisSnapshot {
  private final SnapshotId snapshotId;
  private final SemanticGraph semanticGraph;
  private final SemanticQueries queries;
  private final Map<SourceId, SourceRevision> sourceRevisions;
  private final Map<SourceId, SyntaxSnapshot> syntaxSnapshots;
  private final List<Diagnostic> diagnostics;
  /**
   * These must appear in diagnostics in the same relative order, which the constructor enforces.
   */
  private final List<Diagnostic> requestDiagnostics;
  private final AnalysisCoverage coverage;
  private final CompilationFingerprint fingerprint;
  private final AnalysisProvenance provenance;

  public AnalysisSnapshot(
      final SnapshotId snapshotId,
      final SemanticGraph semanticGraph,
      final Map<SourceId, SourceRevision> sourceRevisions,
      final Map<SourceId, SyntaxSnapshot> syntaxSnapshots,
      final List<Diagnostic> diagnostics,
      final List<Diagnostic> requestDiagnostics,
      final AnalysisCoverage coverage,
      final CompilationFingerprint fingerprint,
      final AnalysisProvenance provenance
  ) {
    this.snapshotId = Objects.requireNonNull(snapshotId, "snapshotId");
    this.semanticGraph = Objects.requireNonNull(semanticGraph, "semanticGraph");
    // A graph built for another snapshot would leave the queries and snapshotId disagreeing, so it
    // is refused.
    if (!snapshotId.equals(semanticGraph.snapshotId())) {
      throw new IllegalArgumentException("graph snapshot does not match analysis snapshot");
    }
    // Built once here, so queries() always returns this same instance.
    this.queries = new DefaultSemanticQueries(semanticGraph);
    this.sourceRevisions = Map.copyOf(Objects.requireNonNull(sourceRevisions, "sourceRevisions"));
    this.syntaxSnapshots = Map.copyOf(Objects.requireNonNull(syntaxSnapshots, "syntaxSnapshots"));
    this.diagnostics = List.copyOf(Objects.requireNonNull(diagnostics, "diagnostics"));
    this.requestDiagnostics = List.copyOf(Objects.requireNonNull(requestDiagnostics, "requestDiagnostics"));
    // Single forward scan where next only grows, so each request diagnostic must match after the
    // previous match. Example: complete [A, B, C] accepts [A, C] but rejects [C, A], because after
    // C matches at index 2 the search for A runs off the end.
    int next = 0;
    for (final Diagnostic diagnostic : this.requestDiagnostics) {
      while (next < this.diagnostics.size() && !this.diagnostics.get(next).equals(diagnostic)) {
        next++;
      }
      if (next == this.diagnostics.size()) {
        throw new IllegalArgumentException("request diagnostics must be an ordered subset of complete diagnostics");
      }
      // Stepping past the match means a diagnostic repeated in the request needs its own later
      // copy in the complete list.
      next++;
    }
    this.coverage = Objects.requireNonNull(coverage, "coverage");
    this.fingerprint = Objects.requireNonNull(fingerprint, "fingerprint");
    this.provenance = Objects.requireNonNull(provenance, "provenance");
  }

  public SnapshotId snapshotId() {
    return snapshotId;
  }

  public SemanticGraph semanticGraph() {
    return semanticGraph;
  }

  public SemanticQueries queries() {
    return queries;
  }

  public Map<SourceId, SourceRevision> sourceRevisions() {
    return sourceRevisions;
  }

  public Map<SourceId, SyntaxSnapshot> syntaxSnapshots() {
    return syntaxSnapshots;
  }

  /**
   * Returns empty when no syntax snapshot is stored for the source, while a null source throws.
   */
  public Optional<SyntaxSnapshot> syntaxSnapshot(final SourceId source) {
    return Optional.ofNullable(syntaxSnapshots.get(Objects.requireNonNull(source, "source")));
  }

  public List<Diagnostic> diagnostics() {
    return diagnostics;
  }

  public List<Diagnostic> requestDiagnostics() {
    return requestDiagnostics;
  }

  public AnalysisCoverage coverage() {
    return coverage;
  }

  public CompilationFingerprint fingerprint() {
    return fingerprint;
  }

  public AnalysisProvenance provenance() {
    return provenance;
  }
}
