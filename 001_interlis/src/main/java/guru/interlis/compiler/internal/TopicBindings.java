/*
 * Handles topic-level rules: transitive DEPENDS ON edges, cycles among them, and whether
 * references and roles may reach objects in another topic. topicDependencies merges the
 * dependencies of a topic and its base chain. validateTopicDependencies follows them breadth-first
 * to find cycles. validateReferenceTargets walks every member container, also following structure
 * attributes into their structures. It resolves each role or reference root in the source topic's
 * context and passes it to validateReferenceScope. Association targets must also carry an OID.
 * Topic inheritance is read by walking baseTopic links, each walk bounded by a visited set or a
 * step guard.
 */
package guru.interlis.compiler.internal;

import guru.interlis.model.AssociationSymbol;
import guru.interlis.model.AttributeSymbol;
import guru.interlis.model.CollectionType;
import guru.interlis.model.Modifier;
import guru.interlis.model.ReferenceType;
import guru.interlis.model.RoleSymbol;
import guru.interlis.model.StructureValueType;
import guru.interlis.model.SymbolId;
import guru.interlis.model.TopicSymbol;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeId;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Owns topic dependency edges, reference scope, and reference target semantics.
 */
final class TopicBindings {
  private final SemanticGraphRead state;
  private final SemanticWork work;
  private final IndexedDeclarations index;
  private final SemanticDiagnostics diagnostics;
  /**
   * Inheritance and path bindings are Suppliers fetched with get() at each use rather than
   * resolved at construction.
   */
  private final Supplier<InheritanceBindings> inheritance;
  private final Supplier<ObjectPathBindings> paths;
  private final OidBindings oid;
  private final Function<TypeId, TypeDescriptor> effectiveDescriptor;

  TopicBindings(
      SemanticGraphRead state,
      SemanticWork work,
      IndexedDeclarations index,
      SemanticDiagnostics diagnostics,
      Supplier<InheritanceBindings> inheritance,
      Supplier<ObjectPathBindings> paths,
      OidBindings oid,
      Function<TypeId, TypeDescriptor> effectiveDescriptor) {
    this.state = state;
    this.work = work;
    this.index = index;
    this.diagnostics = diagnostics;
    this.inheritance = inheritance;
    this.paths = paths;
    this.oid = oid;
    this.effectiveDescriptor = effectiveDescriptor;
  }

  /**
   * Walks every id that inheritance reports as the base chain of topic, skipping non-topics. The
   * LinkedHashSet drops repeated dependencies while keeping first-seen order, and the result is an
   * unmodifiable list.
   */
  List<SymbolId> topicDependencies(SymbolId topic) {
    var result = new LinkedHashSet<SymbolId>();
    for (var id : inheritance.get().baseChain(topic)) {
      work.checkpoint();
      if (state.symbol(id) instanceof TopicSymbol owner) result.addAll(owner.dependencies());
    }
    return List.copyOf(result);
  }

  /**
   * Reports a topic when its transitive dependencies lead back to itself. With A depending on B
   * and B on A, both A and B report, each once.
   */
  void validateTopicDependencies() {
    for (var symbol : state.symbolsInBuildOrder()) {
      if (!(symbol instanceof TopicSymbol topic)) continue;
      work.checkpoint();
      Set<SymbolId> seen = new HashSet<>();
      var pending = new ArrayDeque<>(topicDependencies(topic.id()));
      while (!pending.isEmpty()) {
        work.checkpoint();
        var next = pending.removeFirst();
        if (next.equals(topic.id())) {
          diagnostics.emitRule(
              index.byId(topic.id()).orElseThrow(),
              "cyclic topic dependency",
              "TOPIC_DEPENDENCY_CYCLE");
          break;
        }
        // seen stops re-expansion, so a cycle that does not pass through the topic, such as B and
        // C depending on each other, still ends.
        if (seen.add(next)) pending.addAll(topicDependencies(next));
      }
    }
  }

  /**
   * Checks nothing unless both the source and the target's scope root are topics. A target in the
   * same topic or in a base of the source passes; otherwise missing EXTERNAL and missing DEPENDS
   * ON are reported independently, so both can fire.
   */
  private void validateReferenceScope(
      DeclInfo site, SymbolId sourceTopic, SymbolId target, boolean external, String externalRule) {
    var targetTopic = paths.get().scopeRoot(target);
    if (!(state.symbol(sourceTopic) instanceof TopicSymbol)
        || !(state.symbol(targetTopic) instanceof TopicSymbol)) return;
    if (!isTopicSubtype(sourceTopic, targetTopic)) {
      if (!external)
        diagnostics.emitRule(site, "cross-topic reference requires EXTERNAL", externalRule);
      if (!topicDependencies(sourceTopic).contains(targetTopic))
        diagnostics.emitRule(
            site, "reference target topic requires DEPENDS ON", "REFERENCE_DEPENDS_ON");
    }
  }

  /**
   * Each chain includes its start and is cut after 32 steps, so a cyclic baseTopic chain still
   * ends. With C extending B extending A and D extending A, A is on both chains and the result is
   * true.
   */
  boolean shareBaseTopic(SymbolId first, SymbolId second) {
    Set<SymbolId> firstBases = new LinkedHashSet<>();
    var current = first;
    for (int guard = 0;
        current != null && guard++ < 32;
        current =
            state.symbol(current) instanceof TopicSymbol topic
                ? topic.baseTopic().orElse(null)
                : null) {
      work.checkpoint();
      firstBases.add(current);
    }
    current = second;
    for (int guard = 0;
        current != null && guard++ < 32;
        current =
            state.symbol(current) instanceof TopicSymbol topic
                ? topic.baseTopic().orElse(null)
                : null) {
      work.checkpoint();
      if (firstBases.contains(current)) return true;
    }
    return false;
  }

  /**
   * Reflexive: a topic is its own subtype. The visited set stops cycles, and reaching a non-topic
   * gives false.
   */
  boolean isTopicSubtype(SymbolId candidate, SymbolId base) {
    var current = candidate;
    Set<SymbolId> visited = new LinkedHashSet<>();
    while (current != null && visited.add(current)) {
      work.checkpoint();
      if (current.equals(base)) return true;
      var symbol = state.symbol(current);
      if (!(symbol instanceof TopicSymbol topic)) return false;
      current = topic.baseTopic().orElse(null);
    }
    return false;
  }

  void validateReferenceTargets() {
    for (var entry : state.effectiveMembersInBuildOrder()) {
      work.checkpoint();
      var sourceOwner = entry.getKey();
      // Effective-member owners without an indexed declaration are climbed outward until one has a
      // declaration, which then serves as the report site; owners with none at all are skipped.
      while (sourceOwner != null && index.byId(sourceOwner).isEmpty()) {
        work.checkpoint();
        sourceOwner = state.symbol(sourceOwner).owner().orElse(null);
      }
      if (sourceOwner == null) continue;
      var owner = index.byId(sourceOwner).orElseThrow();
      var topic = paths.get().scopeRoot(owner.id());
      Set<SymbolId> seen = new HashSet<>();
      var pending = new ArrayDeque<SymbolId>();
      // Containers are visited breadth-first, starting with the owner and then adding the
      // structures named by its structure attributes, so references inside those structures are
      // checked in the owner's topic.
      pending.add(entry.getKey());
      while (!pending.isEmpty()) {
        work.checkpoint();
        var container = pending.removeFirst();
        if (!seen.add(container)) continue;
        for (var member : state.effectiveMembers(container)) {
          work.checkpoint();
          var declaration = state.symbol(member.declaredSymbol());
          List<SymbolId> roots = List.of();
          boolean external = false;
          if (declaration instanceof RoleSymbol role) {
            roots = role.targetRoots();
            external = role.external();
          } else if (declaration instanceof AttributeSymbol attribute) {
            var type = effectiveDescriptor.apply(attribute.declaredType());
            // Nested collections are unwrapped completely, down to the innermost element type.
            while (type instanceof CollectionType collection) {
              work.checkpoint();
              type = effectiveDescriptor.apply(collection.elementType());
            }
            if (type instanceof StructureValueType structure) pending.addAll(structure.targetRoots());
            if (type instanceof ReferenceType reference) {
              roots = reference.targetRoots();
              external = reference.external();
            }
          }
          // A member declared directly on the indexed owner is reported at its own declaration
          // when indexed; inherited or structure members are reported at the owner.
          var site =
              declaration != null && declaration.header().owner().filter(owner.id()::equals).isPresent()
                  ? index.byId(declaration.id()).orElse(owner)
                  : owner;
          for (var root : roots) {
            work.checkpoint();
            // Roots are resolved in the source topic's context; targets that are unresolved or
            // have no indexed declaration are skipped.
            var target = state.symbol(paths.get().contextualObject(root, topic));
            if (target == null || index.byId(target.id()).isEmpty()) continue;
            validateReferenceScope(
                site,
                topic,
                target.id(),
                external,
                declaration instanceof RoleSymbol ? "ROLE_EXTERNAL" : "REFERENCE_EXTERNAL");
            if (target instanceof AssociationSymbol) {
              // Without OID rules on the association's header, any declaration in its base chain
              // marked OID counts; with rules, at least one non-basket rule must have a nonzero
              // oidState.
              boolean identified =
                  target.header().oidRules().isEmpty()
                      ? inheritance.get()
                          .baseChain(target.id())
                          .stream()
                          .map(index::byId)
                          .flatMap(Optional::stream)
                          .anyMatch(d -> d.modifiers().contains(Modifier.OID))
                      : target.header().oidRules().stream()
                          .anyMatch(r -> !r.basket() && oid.oidState(r) != 0);
              if (!identified)
                diagnostics.emitRule(
                    site,
                    "association target " + target.name().value() + " requires its own OID",
                    "REFERENCE_ASSOCIATION_OID");
            }
          }
        }
      }
    }
  }
}
