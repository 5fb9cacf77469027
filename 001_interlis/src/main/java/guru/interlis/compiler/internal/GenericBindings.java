/*
 * Builds CONTEXT symbols from their declarations and checks the whole generic-domain system, then
 * gives each topic the generic bindings it ends up with. buildContext runs once per context
 * declaration and only resolves names. validateGenericSystem runs once all symbols exist, in three
 * passes. First it checks every generic domain and context mapping in build order. Then
 * modelContexts merges context mappings across model imports, caching each model's result. Last,
 * it walks each topic's viewables to find the generic domains they use and swaps in a rebuilt
 * topic through replaceContextTopic, the only write this class makes to the graph.
 */
package guru.interlis.compiler.internal;

import guru.interlis.model.AttributeSymbol;
import guru.interlis.model.CollectionType;
import guru.interlis.model.ContextSymbol;
import guru.interlis.model.CoordinateType;
import guru.interlis.model.DomainReferenceType;
import guru.interlis.model.DomainSymbol;
import guru.interlis.model.GeometryType;
import guru.interlis.model.ModelSymbol;
import guru.interlis.model.Modifier;
import guru.interlis.model.NumericRange;
import guru.interlis.model.NumericType;
import guru.interlis.model.Origin;
import guru.interlis.model.ReferenceUsage;
import guru.interlis.model.StructureSymbol;
import guru.interlis.model.StructureValueType;
import guru.interlis.model.SymbolHeader;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.TopicSymbol;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeId;
import guru.interlis.model.internal.TypeCompatibility;
import guru.interlis.syntax.ContextDeclarationSyntax;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

final class GenericBindings {
  private final SemanticGraphRead state;
  private final SemanticWork work;
  private final IndexedDeclarations index;
  private final SemanticDiagnostics diagnostics;
  private final NameBindings names;
  private final InheritanceBindings inheritance;
  /**
   * Fetched with get() at each range check rather than held as an instance, so the metadata
   * bindings are only obtained when a generic reference-system range is actually validated.
   */
  private final Supplier<MetadataBindings> metadata;
  private final Consumer<TopicSymbol> replaceContextTopic;
  private final Function<DeclInfo, SymbolHeader> symbolHeader;
  private final Function<TypeId, TypeDescriptor> effectiveDescriptor;
  /**
   * Maps a symbol to its enclosing scope root; collectGenericUses uses it to tell whether a
   * structure belongs to a topic.
   */
  private final Function<SymbolId, SymbolId> scopeRoot;

  GenericBindings(
      SemanticGraphRead state,
      SemanticWork work,
      IndexedDeclarations index,
      SemanticDiagnostics diagnostics,
      NameBindings names,
      InheritanceBindings inheritance,
      Supplier<MetadataBindings> metadata,
      Consumer<TopicSymbol> replaceContextTopic,
      Function<DeclInfo, SymbolHeader> symbolHeader,
      Function<TypeId, TypeDescriptor> effectiveDescriptor,
      Function<SymbolId, SymbolId> scopeRoot) {
    this.state = state;
    this.work = work;
    this.index = index;
    this.diagnostics = diagnostics;
    this.names = names;
    this.inheritance = inheritance;
    this.metadata = metadata;
    this.replaceContextTopic = replaceContextTopic;
    this.symbolHeader = symbolHeader;
    this.effectiveDescriptor = effectiveDescriptor;
    this.scopeRoot = scopeRoot;
  }

  /**
   * Uniqueness is checked against siblings under the same owner, excluding this declaration by id,
   * so the owner must be present or orElseThrow fails. Every generic and alternative name is bound
   * as a DOMAIN type use, and alternatives that fail to bind are left out of the mapping list.
   */
  ContextSymbol buildContext(DeclInfo decl) {
    var syntax = (ContextDeclarationSyntax) decl.syntax();
    if (index
        .children(decl.owner().orElseThrow())
        .stream()
        .anyMatch(d -> !d.id().equals(decl.id()) && d.name().equals(decl.name()))) {
      diagnostics.emitRule(decl, "context name must be unique", "CONTEXT_NAME_UNIQUE");
    }

    var mappings = new ArrayList<ContextSymbol.Mapping>();
    var own = new HashSet<SymbolId>();
    for (var mapping : syntax.mappings()) {
      work.checkpoint();
      var generic =
          names.bindTarget(
              decl,
              mapping.genericDomain(),
              Set.of(SymbolKind.DOMAIN),
              ReferenceUsage.TYPE_USE,
              new ArrayList<>());
      var alternatives = new ArrayList<SymbolId>();
      for (var name : mapping.alternatives()) {
        names
            .bindTarget(
                decl, name, Set.of(SymbolKind.DOMAIN), ReferenceUsage.TYPE_USE, new ArrayList<>())
            .ifPresent(alternatives::add);
      }
      // The alternatives are bound before this check, so every alternative name is still attempted
      // even when the generic name does not resolve.
      if (generic.isEmpty()) {
        continue;
      }
      // own tracks the generics already mapped in this context. A repeated generic is reported but
      // still added, so mappings can hold the same generic twice.
      if (!own.add(generic.get())) {
        diagnostics.emitRule(decl, "duplicate generic mapping in context", "CONTEXT_DUPLICATE");
      }
      // Comparing set size with list size finds repeats: alternatives [A, B, A] give 2 against 3
      // and are reported, but the list is kept as is.
      if (new HashSet<>(alternatives).size() != alternatives.size()) {
        diagnostics.emitRule(decl, "duplicate concrete alternative", "CONTEXT_DUPLICATE");
      }
      mappings.add(
          new ContextSymbol.Mapping(
              generic.get(), alternatives, mapping.genericDomain().range()));
    }
    return new ContextSymbol(symbolHeader.apply(decl), mappings);
  }

  /**
   * Every finding is emitted through diagnostics. Nothing is thrown, except where an index lookup
   * with orElseThrow finds no declaration.
   */
  void validateGenericSystem() {
    for (var symbol : state.symbolsInBuildOrder()) {
      work.checkpoint();
      if (symbol instanceof DomainSymbol d
          && d.generic()
          && !(effectiveDescriptor.apply(d.typeId()) instanceof CoordinateType)) {
        diagnostics.emitRule(
            index.byId(d.id()).orElseThrow(),
            "GENERIC requires a coordinate domain",
            "GENERIC_TYPE");
      }
      if (symbol instanceof ContextSymbol context) {
        var decl = index.byId(context.id()).orElseThrow();
        for (var mapping : context.mappings()) {
          // The cast relies on buildContext having bound the generic with SymbolKind.DOMAIN only.
          var generic = (DomainSymbol) state.symbol(mapping.genericDomain());
          // base is the generic's effective coordinate descriptor. The dimension and refinement
          // checks below compare each alternative against it.
          if (!generic.generic()
              || !(effectiveDescriptor.apply(generic.typeId()) instanceof CoordinateType base)) {
            diagnostics.emitRule(
                decl, "CONTEXT domain must be GENERIC coordinates", "CONTEXT_GENERIC");
            continue;
          }
          for (var id : mapping.alternatives()) {
            work.checkpoint();
            var concrete = (DomainSymbol) state.symbol(id);
            // Alternatives must be non-generic, non-abstract coordinates with bounded axes.
            if (concrete.generic()
                || concrete.header().modifiers().contains(Modifier.ABSTRACT)
                || !(effectiveDescriptor.apply(concrete.typeId())
                    instanceof CoordinateType target)
                || target.axes().stream()
                    .anyMatch(a -> a.minimum().isEmpty() || a.maximum().isEmpty())) {
              diagnostics.emitRule(
                  decl, "CONTEXT alternative must be concrete coordinates", "CONTEXT_CONCRETE");
              continue;
            }
            // skip(1) drops the concrete domain itself from its base chain, so only ancestors are
            // compared. Each ancestor whose coordinates the target does not refine produces its
            // own diagnostic, and checking continues.
            for (var parent : inheritance.baseChain(concrete.id()).stream().skip(1).toList()) {
              if (state.symbol(parent)
                      instanceof
                      DomainSymbol
                      ancestor
                  && effectiveDescriptor.apply(ancestor.typeId())
                      instanceof
                      CoordinateType
                      inherited
                  && !TypeCompatibility.coordinateRefines(target, inherited)) {
                diagnostics.emitRule(
                    decl,
                    "CONTEXT alternative widens its declared coordinate base",
                    "CONTEXT_ALTERNATIVE_EXTENSION");
              }
            }
            // Differing dimensions or multi-coordinate flags skip the refinement check, because
            // ranges cannot be compared axis by axis.
            if (base.dimensions() != target.dimensions()
                || base.multiCoordinate() != target.multiCoordinate()) {
              diagnostics.emitRule(
                  decl, "CONTEXT target dimensions differ", "GENERIC_DIMENSIONS");
              continue;
            }
            if (!TypeCompatibility.coordinateRefines(target, base)) {
              diagnostics.emitRule(
                  decl, "CONTEXT target must refine the generic coordinates", "GENERIC_RANGE");
            }
          }
        }
      }
    }

    // Keyed by model id, this map doubles as the memo in modelContexts. Each model's effective
    // mappings are computed once even when many models import it.
    var contexts = new LinkedHashMap<SymbolId, Map<SymbolId, TopicSymbol.GenericBinding>>();
    for (var model : index.models()) {
      // active is new for every root model, while completed is shared, so cycle detection is per
      // walk but results are reused.
      modelContexts(model.id(), contexts, new HashSet<>());
    }

    // Iterates a snapshot, so topics replaced inside the loop do not change the sequence being
    // walked.
    for (var symbol : List.copyOf(state.symbolsInBuildOrder())) {
      work.checkpoint();
      if (!(symbol instanceof TopicSymbol topic) || index.byId(topic.id()).isEmpty()) {
        continue;
      }
      var decl = index.byId(topic.id()).orElseThrow();
      var model = index.modelOfSymbol(topic.id()).orElseThrow();
      var visible = importedModels(model);
      var used = new LinkedHashSet<SymbolId>();
      var viewables = new LinkedHashSet<SymbolId>();
      // The base chain starts with the topic itself, so classes, associations and views from the
      // topic and every base topic are collected.
      for (var id : inheritance.baseChain(topic.id())) {
        for (var child : index.children(id)) {
          if (Set.of(SymbolKind.CLASS, SymbolKind.ASSOCIATION, SymbolKind.VIEW)
              .contains(child.kind())) {
            viewables.add(child.id());
          }
        }
      }
      // Viewables replaced by an EXTENDED declaration are only checked through the extension.
      var overridden = new HashSet<SymbolId>();
      // Example: if B is EXTENDED from A, B's chain is [B, A] and A is removed. Only B is scanned,
      // and B's effective members cover what it inherits.
      for (var id : viewables) {
        if (state.symbol(id).header().modifiers().contains(Modifier.EXTENDED)) {
          overridden.addAll(
              inheritance.baseChain(id).stream().filter(base -> !base.equals(id)).toList());
        }
      }
      viewables.removeAll(overridden);
      // seen is shared by all viewables of one topic, so each TypeId is walked once per topic and
      // recursive type graphs end.
      var seen = new HashSet<TypeId>();
      var referenceUses = new LinkedHashMap<SymbolId, Set<NumericRange>>();
      for (var id : viewables) {
        collectViewableGenerics(id, visible, topic.id(), used, referenceUses, seen);
      }
      // An empty map means no context is in effect for this model, so every used generic falls
      // into the missing-context branch below.
      var available = contexts.getOrDefault(model, Map.of());
      var declaredDeferred = new LinkedHashSet<SymbolId>();
      // Deferred generics declared on base topics count too, so an inherited DEFERRED GENERICS
      // satisfies the multiple-alternative check. The three checks that follow apply only to this
      // topic's own list.
      for (var id : inheritance.baseChain(topic.id())) {
        if (state.symbol(id)
            instanceof
            TopicSymbol
            t) {
          declaredDeferred.addAll(t.deferredGenerics());
        }
      }
      for (var id : topic.deferredGenerics()) {
        if (!(state.symbol(id) instanceof DomainSymbol domain) || !domain.generic()) {
          diagnostics.emitRule(
              decl,
              "DEFERRED GENERICS references a non-generic domain",
              "GENERIC_DEFERRED_UNKNOWN");
        }
        if (!used.contains(id)) {
          diagnostics.emitRule(
              decl, "DEFERRED GENERICS domain is unused", "GENERIC_DEFERRED_UNUSED");
        }
        if (!available.containsKey(id)) {
          diagnostics.emitRule(
              decl, "DEFERRED GENERICS domain has no CONTEXT", "GENERIC_CONTEXT_MISSING");
        }
      }
      var bindings = new ArrayList<TopicSymbol.GenericBinding>();
      for (var generic : used) {
        var binding = available.get(generic);
        if (binding != null) {
          // Validate each generic reference-system use against every concrete alternative.
          for (var range : referenceUses.getOrDefault(generic, Set.of())) {
            for (var alternative : binding.alternatives()) {
              work.checkpoint();
              // This cannot be empty: collectRangeGenerics only records ranges that have a domain
              // reference system.
              var reference = range.referenceSystem().orElseThrow();
              var concrete =
                  new NumericRange(
                      range.minimum(),
                      range.maximum(),
                      range.circular(),
                      range.direction(),
                      range.unit(),
                      Optional.of(
                          new NumericRange.ReferenceSystem(
                              alternative, true, reference.axis())));
              metadata.get().validateRange(decl, concrete);
            }
          }
        }
        // An abstract topic without a context records an ABSTRACT binding with no alternatives. A
        // non-abstract one gets a diagnostic and no binding.
        if (binding == null) {
          if (topic.header().modifiers().contains(Modifier.ABSTRACT)) {
            bindings.add(
                new TopicSymbol.GenericBinding(
                    generic, List.of(), List.of(), TopicSymbol.BindingState.ABSTRACT));
          } else {
            diagnostics.emitRule(
                decl, "generic domain is used without an effective CONTEXT", "GENERIC_CONTEXT_MISSING");
          }
          continue;
        }
        // More than one alternative needs DEFERRED GENERICS on this topic or a base. Otherwise the
        // binding is reported and left out.
        if (binding.alternatives().size() > 1 && !declaredDeferred.contains(generic)) {
          diagnostics.emitRule(
              decl, "multiple CONTEXT alternatives require DEFERRED GENERICS",
              "GENERIC_DEFERRED_REQUIRED");
          continue;
        }
        // A binding left with no alternatives, for example after conflicting imports emptied it,
        // is not attached to the topic.
        if (!binding.alternatives().isEmpty()) {
          bindings.add(binding);
        }
      }
      // Every field of the topic is carried over except the bindings, which are replaced by the
      // list built above.
      replaceContextTopic.accept(
          new TopicSymbol(
              topic.header(), topic.baseTopic(), topic.members(), topic.dependencies(),
              topic.deferredGenerics(), bindings));
    }
  }

  /**
   * Predefined models contribute nothing. Cached results are returned directly, and a model
   * already on the active path returns an empty map, so a cycle sees no mappings from the model
   * that closes it. Imported mappings are merged first, then the model's own contexts override
   * them.
   */
  private Map<SymbolId, TopicSymbol.GenericBinding> modelContexts(
      SymbolId model,
      Map<SymbolId, Map<SymbolId, TopicSymbol.GenericBinding>> completed,
      Set<SymbolId> active) {
    if (state.symbol(model)
            instanceof
            ModelSymbol
            predefined
        && predefined.origin()
            instanceof
            Origin.PredefinedOrigin) {
      return Map.of();
    }
    if (completed.containsKey(model)) {
      return completed.get(model);
    }
    // Guards against import cycles.
    if (!active.add(model)) {
      return Map.of();
    }

    var result = new LinkedHashMap<SymbolId, TopicSymbol.GenericBinding>();
    var owner = (ModelSymbol) state.symbol(model);
    var decl = index.byId(model).orElseThrow();
    for (var imported : owner.imports()) {
      if (imported.targetModel().isPresent()) {
        work.checkpoint();
        for (var entry :
            modelContexts(imported.targetModel().get(), completed, active).entrySet()) {
          var previous = result.get(entry.getKey());
          var incoming = entry.getValue();
          if (previous == null) {
            result.put(entry.getKey(), incoming);
            continue;
          }
          // Keep only alternatives that extend an alternative of both imported contexts.
          var candidates = new LinkedHashSet<>(previous.alternatives());
          candidates.addAll(incoming.alternatives());
          candidates.removeIf(
              alternative ->
                  previous.alternatives().stream()
                          .noneMatch(base -> inheritance.domainExtends(alternative, base))
                      || incoming.alternatives().stream()
                          .noneMatch(base -> inheritance.domainExtends(alternative, base)));
          var origins = new LinkedHashSet<>(previous.contexts());
          origins.addAll(incoming.contexts());
          if (candidates.isEmpty()) {
            diagnostics.emitRule(
                decl, "imported contexts have incompatible alternatives", "CONTEXT_CONFLICT");
          }
          result.put(
              entry.getKey(), genericBinding(entry.getKey(), List.copyOf(candidates), List.copyOf(origins)));
        }
      }
    }
    // Local contexts come after imports, so their mappings replace imported ones. A later local
    // mapping for the same generic also overwrites an earlier one.
    for (var member : owner.members()) {
      if (!(state.symbol(member)
          instanceof
          ContextSymbol context)) {
        continue;
      }
      for (var mapping : context.mappings()) {
        work.checkpoint();
        var previous = result.get(mapping.genericDomain());
        // Each local alternative must extend one of the imported alternatives. A violation is
        // reported, but the local mapping still replaces the imported binding.
        if (previous != null
            && mapping.alternatives().stream()
                .anyMatch(
                    alternative ->
                        previous.alternatives().stream()
                            .noneMatch(base -> inheritance.domainExtends(alternative, base)))) {
          diagnostics.emitRule(
              index.byId(context.id()).orElseThrow(),
              "CONTEXT target must extend an existing alternative",
              "GENERIC_CONTEXT_EXTENDS");
        }
        result.put(
            mapping.genericDomain(),
            genericBinding(mapping.genericDomain(), mapping.alternatives(), List.of(context.id())));
      }
    }
    // The model leaves the active path only after its result is complete, and is then cached for
    // later imports.
    active.remove(model);
    completed.put(model, result);
    return result;
  }

  /**
   * The state follows from the alternative count: 0 gives ABSTRACT, 1 gives CONCRETE, and 2 or
   * more give DEFERRED.
   */
  private TopicSymbol.GenericBinding genericBinding(
      SymbolId generic, List<SymbolId> alternatives, List<SymbolId> contexts) {
    return new TopicSymbol.GenericBinding(
        generic,
        alternatives,
        contexts,
        alternatives.isEmpty()
            ? TopicSymbol.BindingState.ABSTRACT
            : alternatives.size() == 1
                ? TopicSymbol.BindingState.CONCRETE
                : TopicSymbol.BindingState.DEFERRED);
  }

  /**
   * Breadth-first walk over transitive imports, with the starting model first. result.add stops
   * revisits, so import cycles end. Ids that are not models are kept but not expanded.
   */
  Set<SymbolId> importedModels(SymbolId model) {
    var result = new LinkedHashSet<SymbolId>();
    var pending = new ArrayDeque<SymbolId>();
    pending.add(model);
    while (!pending.isEmpty()) {
      work.checkpoint();
      var next = pending.removeFirst();
      if (result.add(next)
          && state.symbol(next)
              instanceof
              ModelSymbol
              m) {
        m.imports().forEach(i -> i.targetModel().ifPresent(pending::add));
      }
    }
    return result;
  }

  /**
   * Only attribute members are examined. Other members of the viewable contribute no generic uses.
   */
  private void collectViewableGenerics(
      SymbolId viewable,
      Set<SymbolId> visible,
      SymbolId topic,
      Set<SymbolId> used,
      Map<SymbolId, Set<NumericRange>> referenceUses,
      Set<TypeId> seen) {
    for (var member : state.effectiveMembers(viewable)) {
      work.checkpoint();
      if (!(state.symbol(member.declaredSymbol())
          instanceof
          AttributeSymbol
          attr)) {
        continue;
      }
      collectGenericUses(attr.declaredType(), visible, topic, used, referenceUses, seen);
    }
  }

  /**
   * Dispatches on the descriptor kind and recurses into nested types. A null type or one already
   * in seen returns at once.
   */
  private void collectGenericUses(
      TypeId type,
      Set<SymbolId> visible,
      SymbolId topic,
      Set<SymbolId> used,
      Map<SymbolId, Set<NumericRange>> referenceUses,
      Set<TypeId> seen) {
    if (type == null || !seen.add(type)) {
      return;
    }
    work.checkpoint();
    var descriptor = state.type(type);
    if (descriptor
        instanceof
        DomainReferenceType
        ref
        && state.symbol(ref.targetDomain())
            instanceof
            DomainSymbol
            domain) {
      // A generic domain is recorded and its own type is then followed, so generics reached
      // through another domain's definition are counted too.
      if (domain.generic()) {
        used.add(domain.id());
      }
      collectGenericUses(domain.typeId(), visible, topic, used, referenceUses, seen);
    } else if (descriptor
        instanceof
        GeometryType
        geometry) {
      // The vertex domain is optional. Only a vertex that resolves to a DomainSymbol is recorded
      // and followed.
      geometry
          .vertexDomain()
          .map(state::symbol)
          .filter(DomainSymbol.class::isInstance)
          .map(DomainSymbol.class::cast)
          .ifPresent(
              vertex -> {
                if (vertex.generic()) {
                  used.add(vertex.id());
                }
                collectGenericUses(vertex.typeId(), visible, topic, used, referenceUses, seen);
              });
    } else if (descriptor
        instanceof
        NumericType
        numeric) {
      collectRangeGenerics(numeric.range(), visible, topic, used, referenceUses, seen);
    } else if (descriptor
        instanceof
        CoordinateType
        coordinate) {
      for (var range : coordinate.axes()) {
        collectRangeGenerics(range, visible, topic, used, referenceUses, seen);
      }
    } else if (descriptor
        instanceof
        CollectionType
        collection) {
      collectGenericUses(collection.elementType(), visible, topic, used, referenceUses, seen);
    } else if (descriptor
        instanceof
        StructureValueType
        structure) {
      // Any visible structure that may fill this structure attribute contributes its generics.
      for (var symbol : state.symbolsInBuildOrder()) {
        if (!(symbol
            instanceof
            StructureSymbol
            candidate)) {
          continue;
        }
        // A structure with no model yields null, which the visible set never contains, so it is
        // skipped.
        if (!visible.contains(index.modelOfSymbol(candidate.id()).orElse(null))
            || !(structure.targetRoots().isEmpty()
                || structure.targetRoots().stream()
                    .anyMatch(root -> inheritance.baseChain(candidate.id()).contains(root)))
            || (state.symbol(scopeRoot.apply(candidate.id()))
                    instanceof
                    TopicSymbol
                && !inheritance.baseChain(topic).contains(scopeRoot.apply(candidate.id())))) {
          continue;
        }
        collectViewableGenerics(candidate.id(), visible, topic, used, referenceUses, seen);
      }
    }
  }

  /**
   * Only a range whose reference system is a domain, pointing at a generic domain, counts. The
   * range is kept in referenceUses for the alternative-specific revalidation in
   * validateGenericSystem.
   */
  private void collectRangeGenerics(
      NumericRange range,
      Set<SymbolId> visible,
      SymbolId topic,
      Set<SymbolId> used,
      Map<SymbolId, Set<NumericRange>> referenceUses,
      Set<TypeId> seen) {
    work.checkpoint();
    var reference = range.referenceSystem().orElse(null);
    if (reference != null && reference.domain()) {
      if (state.symbol(reference.target())
              instanceof
              DomainSymbol
              domain
          && domain.generic()) {
        used.add(domain.id());
        referenceUses.computeIfAbsent(domain.id(), ignored -> new LinkedHashSet<>()).add(range);
        collectGenericUses(domain.typeId(), visible, topic, used, referenceUses, seen);
      }
    }
  }

  /**
   * Returns the text after the last dot, or the whole name if there is none: "A.B.C" gives "C".
   */
  private String lastSegment(String name) {
    var dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(dot + 1);
  }
}
