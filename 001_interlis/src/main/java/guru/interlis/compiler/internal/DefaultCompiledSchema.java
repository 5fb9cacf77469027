/*
 * An immutable compiled schema built around a semantic graph. It stores a fingerprint, the root
 * models, all models and provenance. It reads the snapshot id, language versions and source
 * revisions from the graph once, at construction. A single query object is created over the same
 * graph and handed to every caller.
 */
package guru.interlis.compiler.internal;

import guru.interlis.model.CompiledSchema;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.SchemaFingerprint;
import guru.interlis.model.SchemaProvenance;
import guru.interlis.model.SemanticGraph;
import guru.interlis.model.SnapshotId;
import guru.interlis.model.SymbolRef;
import guru.interlis.model.query.DefaultSemanticQueries;
import guru.interlis.model.query.SemanticQueries;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class DefaultCompiledSchema implements CompiledSchema {
  private final SnapshotId snapshotId;
  private final SchemaFingerprint fingerprint;
  private final SemanticGraph graph;
  private final SemanticQueries queries;
  private final List<SymbolRef> rootModels;
  private final List<SymbolRef> models;
  private final Set<LanguageVersion> languageVersions;
  private final Map<SourceId, SourceRevision> sourceRevisions;
  private final SchemaProvenance provenance;

  DefaultCompiledSchema(
      SemanticGraph graph,
      SchemaFingerprint fingerprint,
      List<SymbolRef> rootModels,
      List<SymbolRef> models,
      SchemaProvenance provenance) {
    this.graph = Objects.requireNonNull(graph, "graph");
    // This runs after the null check on graph, so it cannot fail with a bare NullPointerException.
    this.snapshotId = graph.snapshotId();
    this.fingerprint = Objects.requireNonNull(fingerprint, "fingerprint");
    // The query object is built once here and shared; it is not recreated on each call.
    this.queries = new DefaultSemanticQueries(graph);
    // Both model lists are copied into immutable lists, which also rejects null elements.
    this.rootModels = List.copyOf(Objects.requireNonNull(rootModels, "rootModels"));
    this.models = List.copyOf(Objects.requireNonNull(models, "models"));
    // Language versions and source revisions are stored exactly as the graph returns them, with no
    // copy made here.
    this.languageVersions = graph.languageVersions();
    this.sourceRevisions = graph.sourceRevisions();
    this.provenance = Objects.requireNonNull(provenance, "provenance");
  }

  @Override
  public SnapshotId snapshotId() {
    return snapshotId;
  }

  public SchemaFingerprint fingerprint() {
    return fingerprint;
  }

  public SemanticGraph semanticGraph() {
    return graph;
  }

  public SemanticQueries queries() {
    return queries;
  }

  public List<SymbolRef> rootModels() {
    return rootModels;
  }

  public List<SymbolRef> models() {
    return models;
  }

  public Set<LanguageVersion> languageVersions() {
    return languageVersions;
  }

  public Map<SourceId, SourceRevision> sourceRevisions() {
    return sourceRevisions;
  }

  public SchemaProvenance provenance() {
    return provenance;
  }
}
