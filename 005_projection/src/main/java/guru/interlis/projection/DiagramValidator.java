/*
 * Walks a diagram document in a fixed order and collects invariant violations as messages instead
 * of stopping at the first one. Containers are indexed first, so the parent-chain walk and the
 * node container checks can see all of them. Nodes then record their member ids, and edge
 * endpoints are checked against those ids. One id set is shared by containers, nodes,
 * compartments, members and edges. Symbols, anchors and notice ranges are checked against the
 * document's snapshot and source revisions.
 */
package guru.interlis.projection;

import guru.interlis.model.SymbolRef;
import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Independent invariant checker for diagram documents. */
public final class DiagramValidator {

  /** Returns every fatal invariant violation found in the document graph. */
  public List<String> validate(DiagramDocument document) {
    Objects.requireNonNull(document, "document");
    List<String> errors = new ArrayList<>();
    Set<String> ids = new HashSet<>();
    Map<String, DiagramContainer> containers = new HashMap<>();
    // Maps each element an edge may attach to onto the member ids it exposes. Containers get an
    // empty set, so an edge may end on a container but never on a member of one.
    Map<String, Set<String>> endpointMembers = new HashMap<>();
    for (SymbolRef ref : document.selection()) checkSymbol(document, ref, "selection", errors);
    for (DiagramContainer container : document.containers()) {
      addId(ids, container.id(), errors);
      containers.put(container.id(), container);
      endpointMembers.put(container.id(), Set.of());
      container.symbol().ifPresent(symbol -> checkSymbol(document, symbol, container.id(), errors));
      checkAnchor(document, container.anchor(), container.id(), errors);
    }
    // Follows each container's parent chain upward. Revisiting an id means a cycle: with A→B→A,
    // the walk from A reports "container cycle A". A parent id that is not a known container is
    // reported as "missing parent" with that id.
    for (DiagramContainer container : document.containers()) {
      Set<String> path = new HashSet<>();
      Optional<String> current = Optional.of(container.id());
      while (current.isPresent()) {
        String id = current.orElseThrow();
        if (!path.add(id)) {
          errors.add("container cycle " + id);
          break;
        }
        DiagramContainer parent = containers.get(id);
        if (parent == null) {
          errors.add("missing parent " + id);
          break;
        }
        current = parent.parentId();
      }
    }
    for (DiagramNode node : document.nodes()) {
      addId(ids, node.id(), errors);
      if (!containers.containsKey(node.containerId())) {
        errors.add("missing container " + node.containerId());
      }
      node.symbol().ifPresent(symbol -> checkSymbol(document, symbol, node.id(), errors));
      checkAnchor(document, node.anchor(), node.id(), errors);
      Set<String> members = new HashSet<>();
      for (DiagramCompartment compartment : node.compartments()) {
        addId(ids, compartment.id(), errors);
        for (DiagramMember member : compartment.members()) {
          addId(ids, member.id(), errors);
          members.add(member.id());
          checkAnchor(document, member.anchor(), member.id(), errors);
        }
      }
      // A node is registered even when its container is missing, so edges to it are still checked
      // against its members.
      endpointMembers.put(node.id(), members);
    }
    for (DiagramEdge edge : document.edges()) {
      addId(ids, edge.id(), errors);
      // Both ends are checked the same way; an end without a member id only needs its element to
      // exist.
      for (DiagramEndpoint end : List.of(edge.source(), edge.target())) {
        Set<String> members = endpointMembers.get(end.elementId());
        if (members == null) errors.add("missing endpoint " + end.elementId());
        else if (end.memberId().isPresent() && !members.contains(end.memberId().orElseThrow())) {
          errors.add("missing endpoint member " + end.memberId().orElseThrow());
        }
      }
      edge.origin().ifPresent(symbol -> checkSymbol(document, symbol, edge.id(), errors));
      checkAnchor(document, edge.anchor(), edge.id(), errors);
    }
    for (ProjectionNotice notice : document.notices()) {
      notice.symbol().ifPresent(symbol -> checkSymbol(document, symbol, "notice", errors));
      notice.range().ifPresent(range -> checkRange(document, range, "notice", errors));
    }
    // Errors are returned in discovery order as an unmodifiable list; an empty list means no
    // violation was found.
    return List.copyOf(errors);
  }

  private static void addId(Set<String> ids, String id, List<String> errors) {
    // Blank and repeated ids share one message; the first occurrence of an id is accepted and each
    // later one is reported.
    if (id.isBlank() || !ids.add(id)) errors.add("duplicate or blank id " + id);
  }

  private static void checkSymbol(
      DiagramDocument document, SymbolRef ref, String id, List<String> errors) {
    // Only the snapshot part of the reference is compared; the symbol itself is not looked up.
    if (!ref.snapshot().equals(document.snapshotId()))
      errors.add("symbol snapshot mismatch " + id);
  }

  private static void checkAnchor(
      DiagramDocument document,
      Optional<SourceAnchor> anchor,
      String id,
      List<String> errors) {
    anchor.ifPresent(
        value -> {
          if (!value.snapshotId().equals(document.snapshotId()))
            errors.add("anchor snapshot mismatch " + id);
          checkRange(document, value.nameRange(), id, errors);
          value
              .declarationRange()
              .ifPresent(range -> checkRange(document, range, id, errors));
        });
  }

  private static void checkRange(
      DiagramDocument document, SourceRange range, String id, List<String> errors) {
    // A range passes only when the document maps its source to exactly this revision; a source
    // absent from the map yields null, which never matches.
    if (!range.revision().equals(document.sourceRevisions().get(range.source())))
      errors.add("anchor source revision mismatch " + id);
  }
}
