/*
 * Holds one projected diagram: the schema version of the document format, the snapshot and source
 * revisions it was drawn from, the input kind, how complete it is, the selection and options key
 * that produced it, and its containers, nodes, edges and notices in projection order. Every
 * collection is copied, so the document cannot change after it is built.
 */
package guru.interlis.projection;

import guru.interlis.model.SnapshotId;
import guru.interlis.model.SymbolRef;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Neutral, renderer-independent diagram of one snapshot. */
public record DiagramDocument(
    String schemaVersion,
    SnapshotId snapshotId,
    Map<SourceId, SourceRevision> sourceRevisions,
    InputKind inputKind,
    ProjectionCompleteness completeness,
    List<SymbolRef> selection,
    String optionsFingerprint,
    List<DiagramContainer> containers,
    List<DiagramNode> nodes,
    List<DiagramEdge> edges,
    List<ProjectionNotice> notices) {

  public DiagramDocument {
    Objects.requireNonNull(schemaVersion, "schemaVersion");
    Objects.requireNonNull(snapshotId, "snapshotId");
    sourceRevisions = Map.copyOf(Objects.requireNonNull(sourceRevisions, "sourceRevisions"));
    Objects.requireNonNull(inputKind, "inputKind");
    Objects.requireNonNull(completeness, "completeness");
    selection = List.copyOf(Objects.requireNonNull(selection, "selection"));
    Objects.requireNonNull(optionsFingerprint, "optionsFingerprint");
    containers = List.copyOf(Objects.requireNonNull(containers, "containers"));
    nodes = List.copyOf(Objects.requireNonNull(nodes, "nodes"));
    edges = List.copyOf(Objects.requireNonNull(edges, "edges"));
    notices = List.copyOf(Objects.requireNonNull(notices, "notices"));
  }
}
