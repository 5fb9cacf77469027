/*
 * Builds the type descriptor for a FORMAT declaration and checks it against the FORMAT rules. A
 * FORMAT is based either on a formatted domain, whose structure, predefined kind and parts it
 * copies, or on a structure, optionally inheriting and remapping a base FORMAT's parts. Each
 * syntax part is then bound and checked, and minimum and maximum are parsed through the finished
 * layout and tested against every formatted ancestor's bounds. Every failed rule emits a
 * diagnostic, and any failure turns the result into an ErrorType that carries them.
 * validateFormattedUses is a separate pass over already built declared types. TypeBindings and
 * ObjectPathBindings are fetched through suppliers at each use.
 */
package guru.interlis.compiler.internal;

import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.model.CollectionType;
import guru.interlis.model.ErrorType;
import guru.interlis.model.FormattedType;
import guru.interlis.model.Modifier;
import guru.interlis.model.NumericRange;
import guru.interlis.model.NumericType;
import guru.interlis.model.Origin;
import guru.interlis.model.ReferenceUsage;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.TemporalKind;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeId;
import guru.interlis.model.internal.FormattedValues;
import guru.interlis.syntax.FormattedTypeSyntax;
import guru.interlis.syntax.NameSyntax;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

final class FormattedTypeBindings {
  private final SemanticGraphRead state;
  private final SemanticWork work;
  private final IndexedDeclarations index;
  private final SemanticDiagnostics diagnostics;
  private final NameBindings names;
  private final Supplier<TypeBindings> typeBindings;
  private final InheritanceBindings inheritance;
  private final Supplier<ObjectPathBindings> paths;
  private final ReferenceBindings references;
  private final StructureBindings structures;

  FormattedTypeBindings(SemanticGraphRead state, SemanticWork work, IndexedDeclarations index,
      SemanticDiagnostics diagnostics, NameBindings names, Supplier<TypeBindings> typeBindings,
      InheritanceBindings inheritance, Supplier<ObjectPathBindings> paths, ReferenceBindings references,
      StructureBindings structures) {
    this.state = state; this.work = work; this.index = index; this.diagnostics = diagnostics;
    this.names = names; this.typeBindings = typeBindings; this.inheritance = inheritance;
    this.paths = paths; this.references = references; this.structures = structures;
  }

  /**
   * Binding a DOMAIN target also asks TypeBindings to build its type, so its effective descriptor
   * can be read right after. The reference list passed in is discarded.
   */
  private Optional<SymbolId> bindFormatName(SymbolId context, NameSyntax name, Set<SymbolKind> kinds) {
    Optional<SymbolId> target = names.bindTarget(index.byId(context).orElseThrow(), name, kinds, ReferenceUsage.TYPE_USE, new ArrayList<>());
    target.flatMap(index::byId).filter(d -> d.kind() == SymbolKind.DOMAIN).ifPresent(typeBindings.get()::domainType);
    return target;
  }

  TypeDescriptor buildFormattedType(TypeId id, FormattedTypeSyntax syntax, SymbolId context) {
    DeclInfo owner = index.byId(context).orElseThrow();
    List<DiagnosticId> errors = new ArrayList<>();
    // An explicit base name on a domain FORMAT is bound below. Otherwise the domain is the
    // context's base as recorded in state, which may be null and so empty.
    Optional<SymbolId> domain = !syntax.basedOnStructure() && syntax.base().isPresent() ? Optional.empty() : Optional.ofNullable(state.baseOf(context));
    Optional<SymbolId> structure = Optional.empty();
    Optional<TemporalKind> predefined = Optional.empty();
    if (syntax.base().isPresent()) {
      NameSyntax name = syntax.base().orElseThrow();
      if (syntax.basedOnStructure()) structure = bindFormatName(context, name, Set.of(SymbolKind.STRUCTURE));
      else domain = bindFormatName(context, name, Set.of(SymbolKind.DOMAIN));
    }
    TypeDescriptor inherited = domain.map(state::declaredType).map(typeBindings.get()::effectiveDescriptor).orElse(null);
    // A base that is not a formatted type is treated as absent.
    FormattedType base = inherited instanceof FormattedType f ? f : null;
    List<FormattedType.Part> parts = new ArrayList<>();
    // Domain FORMATs need a formatted base. Structure FORMATs with INHERITANCE remap the base
    // parts, and structure FORMATs without it must not have a formatted base.
    if (!syntax.basedOnStructure()) {
      if (base == null) errors.add(diagnostics.emitRule(owner, "FORMAT requires a bound formatted base domain", "FORMAT_BASE"));
      else { structure = base.structure(); predefined = base.predefined(); parts.addAll(base.parts()); }
    } else if (syntax.inheritance()) {
      if (base == null || structure.isEmpty() || base.structure().isEmpty()
          || !inheritance.targetSpecializes(structure.orElseThrow(),
          base.structure().orElseThrow()))
        errors.add(diagnostics.emitRule(owner, "FORMAT INHERITANCE requires the base structure or a specialization", "FORMAT_INHERITANCE"));
      else for (FormattedType.Part part : base.parts()) {
        // Inherited parts are rebound by member name on the new structure, so they refer to the
        // specialized structure's attributes. If the name is not found there, the part keeps no
        // attribute.
        Optional<SymbolId> attribute = part.attribute().isEmpty() ? Optional.empty() : paths.get().findMember(structure.orElseThrow(), state.symbol(part.attribute().orElseThrow()).name().value());
        parts.add(new FormattedType.Part(attribute, part.width(), part.format(), part.literal(), part.origin()));
      }
    } else if (base != null) errors.add(diagnostics.emitRule(owner, "extended FORMAT must retain its inherited prefix", "FORMAT_INHERITANCE"));

    for (FormattedTypeSyntax.Part part : syntax.parts()) {
      work.checkpoint();
      Optional<SymbolId> attribute = Optional.empty();
      Optional<SymbolId> nested = Optional.empty();
      if (part.attribute().isEmpty()) {
        // Only a non-empty literal is checked, and only its first character.
        if (!part.literal().isEmpty() && Character.isDigit(part.literal().charAt(0)))
          errors.add(diagnostics.emitRule(owner, "FORMAT separator must not start with a digit", "FORMAT_SEPARATOR"));
      } else {
        NameSyntax name = part.attribute().orElseThrow();
        // Without a bound structure there is nothing to look the attribute up in, so it stays
        // unresolved.
        attribute = structure.flatMap(st -> paths.get().findMember(st, name.text()));
        // The reference is recorded even when unresolved, with a null target.
        references.recordReference(owner, name, attribute.orElse(null), ReferenceUsage.TYPE_USE);
        if (attribute.isEmpty()) errors.add(diagnostics.unresolved(name));
        // The attribute's type is built before its effective descriptor is read.
        attribute.flatMap(index::byId).ifPresent(typeBindings.get()::attributeType);
        TypeDescriptor value = attribute.map(state::declaredType).map(typeBindings.get()::effectiveDescriptor).orElse(null);
        if (part.format().isPresent()) {
          nested = bindFormatName(context, part.format().orElseThrow(), Set.of(SymbolKind.DOMAIN));
          TypeDescriptor nestedType = nested.map(state::declaredType).map(typeBindings.get()::effectiveDescriptor).orElse(null);
          // Only a singleton collection or a direct structure value yields a target structure.
          // Many-valued collections leave null and fail the check below.
          SymbolId selected = value instanceof CollectionType c && !paths.get().isMany(c.cardinality()) ? structures.target(c) : structures.target(value);
          if (value instanceof CollectionType c && paths.get().isMany(c.cardinality())) selected = null;
          if (!(nestedType instanceof FormattedType f) || f.structure().isEmpty() || selected == null
              || !inheritance.targetSpecializes(selected, f.structure().orElseThrow()))
            errors.add(diagnostics.emitRule(owner, "nested FORMAT requires a compatible singleton structure", "FORMAT_ATTRIBUTE"));
        } else if (!(value instanceof NumericType)) errors.add(diagnostics.emitRule(owner, "FORMAT attribute must be numeric", "FORMAT_ATTRIBUTE"));
        else {
          NumericRange range = ((NumericType) value).range();
          // For example, a component whose minimum is 0.0 and maximum is 99.99 has 1 and 2
          // fractional digits, so it is reported.
          if (range.minimum().isPresent() && range.maximum().isPresent()
              && range.minimum().orElseThrow().precision().fractionalDigits()
              != range.maximum().orElseThrow().precision().fractionalDigits())
            errors.add(diagnostics.emitRule(owner, "FORMAT component bounds must have matching precision", "FORMAT_PRECISION"));
        }
        // A width of zero or less is rejected; a missing width is allowed.
        if (part.width().filter(w -> w.signum() <= 0).isPresent()) errors.add(diagnostics.emitRule(owner, "FORMAT width must be positive", "FORMAT_WIDTH"));
      }
      // Parts are added even after errors, because only the final error check decides whether the
      // result is returned.
      parts.add(new FormattedType.Part(attribute, part.width(), nested, part.literal(), new Origin.DeclaredOrigin(part.range())));
    }
    // "<inherited>" is the display name when the declaration gives no base name.
    FormattedType result = new FormattedType(id, new Origin.DeclaredOrigin(syntax.range()), syntax.base().map(NameSyntax::text).orElse("<inherited>"), predefined, domain, structure, parts, syntax.minimum(), syntax.maximum());
    if (result.minimum().isPresent() || result.maximum().isPresent()) {
      Optional<List<BigDecimal>> min = result.minimum().flatMap(v -> formatValue(result, v));
      Optional<List<BigDecimal>> max = result.maximum().flatMap(v -> formatValue(result, v));
      // Both bounds must parse through the layout. If only one is given, the other stays empty and
      // this check reports it.
      if (min.isEmpty() || max.isEmpty() || FormattedValues.compare(min.orElseThrow(), max.orElseThrow()) > 0)
        errors.add(diagnostics.emitRule(owner, "FORMAT bounds must fit the layout and component ranges", "FORMAT_BOUNDS"));
      else {
        // seen stops the walk if a baseDomain chain revisits a type id.
        Set<TypeId> seen = new LinkedHashSet<>();
        TypeDescriptor next;
        for (FormattedType ancestor = base; ancestor != null && seen.add(ancestor.id()); ancestor = next instanceof FormattedType f ? f : null) {
          work.checkpoint();
          Optional<List<BigDecimal>> lower = ancestor.minimum().isPresent() ? formatValue(ancestor,
              ancestor.minimum().orElseThrow()) : Optional.empty();
          Optional<List<BigDecimal>> upper = ancestor.maximum().isPresent() ? formatValue(ancestor,
              ancestor.maximum().orElseThrow()) : Optional.empty();
          // Each ancestor's bounds must enclose the new ones. A new minimum below an ancestor's
          // minimum, or a new maximum above its maximum, widens the range.
          if (lower.filter(v -> FormattedValues.compare(min.orElseThrow(), v) < 0).isPresent()
              || upper.filter(v -> FormattedValues.compare(max.orElseThrow(), v) > 0).isPresent())
            errors.add(diagnostics.emitRule(owner, "FORMAT extension widens base bounds", "FORMAT_BOUNDS"));
          // The walk ends as soon as a base domain is missing or not formatted.
          next = ancestor.baseDomain().map(state::declaredType).map(typeBindings.get()::effectiveDescriptor).orElse(null);
        }
      }
    }
    // Any single error discards the built type, so callers see either a fully valid FormattedType
    // or an ErrorType.
    return errors.isEmpty() ? result : new ErrorType(id, new Origin.DeclaredOrigin(syntax.range()), errors);
  }

  /**
   * Collection types are unwrapped down to their element type. A FORMAT that FormattedValues
   * reports as abstract then requires the ABSTRACT modifier on the domain or attribute.
   */
  void validateFormattedUses() {
    for (Map.Entry<SymbolId, TypeId> entry : state.declaredTypesInBuildOrder()) {
      work.checkpoint(); DeclInfo declaration = index.byId(entry.getKey()).orElse(null);
      if (declaration == null || (declaration.kind() != SymbolKind.DOMAIN && declaration.kind() != SymbolKind.ATTRIBUTE)) continue;
      TypeDescriptor type = typeBindings.get().effectiveDescriptor(entry.getValue());
      while (type instanceof CollectionType collection) type = typeBindings.get().effectiveDescriptor(collection.elementType());
      if (type instanceof FormattedType format && formattedValues().isAbstract(format) && !declaration.modifiers().contains(Modifier.ABSTRACT))
        diagnostics.emitRule(declaration, "FORMAT with abstract components requires an abstract domain or attribute", "FORMAT_ABSTRACT");
    }
  }

  /**
   * A new FormattedValues is created per call, resolving symbols through their declared types'
   * effective descriptors.
   */
  FormattedValues formattedValues() { return new FormattedValues(id -> typeBindings.get().effectiveDescriptor(state.declaredType(id)), work::checkpoint); }
  private Optional<List<BigDecimal>> formatValue(FormattedType type, String value) { return formattedValues().parse(type, value, false); }

}
