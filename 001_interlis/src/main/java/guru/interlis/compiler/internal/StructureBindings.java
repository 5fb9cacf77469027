/*
 * Turns structure value-type syntax into a type descriptor and runs graph-wide checks on structure
 * attributes and abstract members. bind resolves the primary target and each restriction as
 * STRUCTURE names and pools the lookup errors, so any failed lookup yields an ErrorType. It then
 * requires every restriction to specialize the target. target and hasConcreteStructure read the
 * target roots of a bound StructureValueType, unwrapping one collection level through
 * effectiveDescriptor. validate makes two passes over all symbols in build order, and every loop
 * calls work.checkpoint() on each step.
 */
package guru.interlis.compiler.internal;

import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.model.AssociationSymbol;
import guru.interlis.model.AttributeSymbol;
import guru.interlis.model.ClassSymbol;
import guru.interlis.model.CollectionType;
import guru.interlis.model.ErrorType;
import guru.interlis.model.Modifier;
import guru.interlis.model.Origin;
import guru.interlis.model.ReferenceUsage;
import guru.interlis.model.StructureSymbol;
import guru.interlis.model.StructureValueType;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.TopicSymbol;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeId;
import guru.interlis.syntax.StructureValueTypeSyntax;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Binds structured value types and checks abstract restrictions.
 */
final class StructureBindings {
  private final SemanticGraphRead state;
  private final SemanticWork work;
  private final IndexedDeclarations index;
  private final SemanticDiagnostics diagnostics;
  private final NameBindings names;
  private final InheritanceBindings inheritance;
  /**
   * Held as a Supplier and fetched with get() at each use instead of being resolved once at
   * construction.
   */
  private final Supplier<ObjectPathBindings> paths;
  private final GenericBindings generics;
  private final Function<TypeId, TypeDescriptor> effectiveDescriptor;

  StructureBindings(
      SemanticGraphRead state,
      SemanticWork work,
      IndexedDeclarations index,
      SemanticDiagnostics diagnostics,
      NameBindings names,
      InheritanceBindings inheritance,
      Supplier<ObjectPathBindings> paths,
      GenericBindings generics,
      Function<TypeId, TypeDescriptor> effectiveDescriptor) {
    this.state = state;
    this.work = work;
    this.index = index;
    this.diagnostics = diagnostics;
    this.names = names;
    this.inheritance = inheritance;
    this.paths = paths;
    this.generics = generics;
    this.effectiveDescriptor = effectiveDescriptor;
  }

  TypeDescriptor bind(TypeId id, StructureValueTypeSyntax syntax, DeclInfo declaration) {
    var errors = new ArrayList<DiagnosticId>();
    // errors is a shared sink for the target and every restriction; the code below treats any
    // entry added by a lookup as failure.
    var target = syntax.target().flatMap(name -> names.bindTarget(
        declaration, name, Set.of(SymbolKind.STRUCTURE), ReferenceUsage.TYPE_USE, errors));
    var restrictions = new ArrayList<SymbolId>();
    for (var restriction : syntax.restrictions()) {
      work.checkpoint();
      names
          .bindTarget(
              declaration,
              restriction,
              Set.of(SymbolKind.STRUCTURE),
              ReferenceUsage.TYPE_USE,
              errors)
          .ifPresent(restrictions::add);
    }
    // Lookup errors end binding before any inheritance call, so inheritance only ever sees symbols
    // that resolved.
    if (!errors.isEmpty())
      return new ErrorType(id, new Origin.DeclaredOrigin(syntax.range()), errors);
    // Every bound symbol goes through inheritance.objectInheritanceBase before any specialization
    // test involving it.
    target.ifPresent(inheritance::objectInheritanceBase);
    for (var restriction : restrictions) {
      inheritance.objectInheritanceBase(restriction);
      // Without a primary target, restrictions are not checked; each failing restriction adds its
      // own diagnostic, so two failing restrictions give two ids.
      if (target.isPresent() && !inheritance.targetSpecializes(restriction, target.orElseThrow()))
        errors.add(
            diagnostics.emitRule(
                declaration,
                "structure restriction must specialize the primary structure",
                "STRUCTURE_RESTRICTION",
                syntax.range()));
    }
    // A rule failure still yields an ErrorType even though every name resolved; passing
    // restrictions keep their declaration order.
    return errors.isEmpty()
        ? new StructureValueType(
            id, new Origin.DeclaredOrigin(syntax.range()), target, restrictions)
        : new ErrorType(id, new Origin.DeclaredOrigin(syntax.range()), errors);
  }

  SymbolId target(TypeDescriptor type) {
    // Only one collection level is unwrapped, so a nested collection ends up as a non-structure
    // type and yields null.
    if (type instanceof CollectionType collection)
      type = effectiveDescriptor.apply(collection.elementType());
    return type instanceof StructureValueType structure
        ? paths.get().commonObjectScope(structure.targetRoots())
        : null;
  }

  void validate() {
    for (var symbol : state.symbolsInBuildOrder()) {
      work.checkpoint();
      if (!(symbol instanceof AttributeSymbol attribute)) continue;
      var declaration = index.byId(attribute.id()).orElse(null);
      if (declaration == null) continue;
      var type = effectiveDescriptor.apply(attribute.declaredType());
      boolean required = attribute.mandatory();
      if (type instanceof CollectionType collection) {
        // For a collection, its lower cardinality overrides attribute.mandatory(): a lower bound
        // of 0 makes it optional even if mandatory, and 1 makes it required.
        required = collection.cardinality().lower().signum() > 0;
        type = effectiveDescriptor.apply(collection.elementType());
      }
      // An ABSTRACT attribute is exempt; otherwise some concrete structure must be allowed for it.
      if (required && type instanceof StructureValueType structure)
        if (!attribute.header().has(Modifier.ABSTRACT)
            && !hasConcreteStructure(structure, declaration))
          diagnostics.emitRule(
              declaration,
              "required structure attribute needs a concrete allowed structure or ABSTRACT",
              "STRUCTURE_ABSTRACT_REQUIRED");
    }
    for (var owner : state.symbolsInBuildOrder()) {
      work.checkpoint();
      // && binds tighter than ||, so this skips anything that is not a class, structure or
      // association, and also any abstract owner.
      if (!(owner instanceof ClassSymbol)
              && !(owner instanceof StructureSymbol)
              && !(owner instanceof AssociationSymbol)
          || owner.header().has(Modifier.ABSTRACT)) continue;
      var declaration = index.byId(owner.id()).orElse(null);
      if (declaration == null) continue;
      // Effective members include inherited ones, so a concrete owner gets one diagnostic per
      // abstract attribute it inherits and does not override.
      for (var member : state.effectiveMembers(owner.id()))
        if (state.symbol(member.declaredSymbol()) instanceof AttributeSymbol attribute
            && attribute.header().has(Modifier.ABSTRACT))
          diagnostics.emitRule(
              declaration, "concrete viewable retains an abstract attribute", "ABSTRACT_MEMBER");
    }
  }

  private boolean hasConcreteStructure(StructureValueType type, DeclInfo declaration) {
    // Empty roots count as having no concrete structure.
    if (type.targetRoots().isEmpty()) return false;
    // A concrete root ends the search at once, before the wider scan.
    for (var root : type.targetRoots())
      if (state.symbol(root) instanceof StructureSymbol structure
          && !structure.header().has(Modifier.ABSTRACT)) return true;
    // orElseThrow requires the declaration to belong to a known model.
    var visible =
        generics.importedModels(
            index.modelOfSymbol(declaration.id()).orElseThrow());
    var topic = paths.get().scopeRoot(declaration.id());
    // Look for a visible concrete structure that specializes one of the allowed roots.
    for (var symbol : state.symbolsInBuildOrder()) {
      work.checkpoint();
      // Candidates must be concrete structures that are predefined or declared in a model visible
      // from the declaring model.
      if (!(symbol instanceof StructureSymbol structure)
          || structure.header().has(Modifier.ABSTRACT)
          || !(structure.origin() instanceof Origin.PredefinedOrigin
              || visible.contains(index.modelOfSymbol(structure.id()).orElse(null)))) continue;
      var candidateTopic = paths.get().scopeRoot(structure.id());
      // A candidate is usable if it lies outside any topic, in the declaration's own topic, or in
      // the topic of one of the allowed roots.
      boolean available =
          !(state.symbol(candidateTopic) instanceof TopicSymbol)
              || Objects.equals(candidateTopic, topic)
              || type.targetRoots().stream()
                  .anyMatch(
                      target ->
                          Objects.equals(paths.get().scopeRoot(target), candidateTopic));
      if (available
          && type.targetRoots().stream()
              .anyMatch(target -> inheritance.targetSpecializes(structure.id(), target)))
        return true;
    }
    // No visible, usable specialization of any root was found.
    return false;
  }
}
