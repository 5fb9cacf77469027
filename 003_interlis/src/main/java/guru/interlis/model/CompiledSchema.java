/*
 * Read-only view of a compiled schema: its snapshot, fingerprint, semantic graph and query access,
 * models, language versions, source revisions and provenance.
 */
package guru.interlis.model;

import guru.interlis.model.query.SemanticQueries;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface CompiledSchema {
  SnapshotId snapshotId(); SchemaFingerprint fingerprint(); SemanticGraph semanticGraph();
  SemanticQueries queries(); List<SymbolRef> rootModels(); List<SymbolRef> models();
  Set<LanguageVersion> languageVersions(); Map<SourceId,SourceRevision> sourceRevisions(); SchemaProvenance provenance();
}
