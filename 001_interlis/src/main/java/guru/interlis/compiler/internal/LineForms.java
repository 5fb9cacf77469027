/*
 * Builds and checks INTERLIS line geometry: custom line form declarations, LINE type syntax, and
 * the effective geometry type that results once a type's inherited settings are merged in.
 * Predefined INTERLIS symbols are created on first request and then reused from the shared symbol
 * state. These include STRAIGHTS, ARCS, the segment structures, the surface and line geometry
 * structures and the LineCoord domain. buildType produces the raw declared GeometryType.
 * effective() later replaces it with the merged type and reports rule diagnostics.
 * validateConcreteMembers runs last over the effective members of every owner.
 */
package guru.interlis.compiler.internal;

import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.model.AttributeSymbol;
import guru.interlis.model.BooleanType;
import guru.interlis.model.ClassValueType;
import guru.interlis.model.CollectionKind;
import guru.interlis.model.CollectionType;
import guru.interlis.model.ConstraintSymbol;
import guru.interlis.model.CoordinateType;
import guru.interlis.model.DecimalLiteral;
import guru.interlis.model.DomainReferenceType;
import guru.interlis.model.DomainSymbol;
import guru.interlis.model.EffectiveMember;
import guru.interlis.model.EffectiveMemberOrigin;
import guru.interlis.model.ExpressionId;
import guru.interlis.model.ExpressionTypeState;
import guru.interlis.model.FunctionCallExpression;
import guru.interlis.model.GenericType;
import guru.interlis.model.GeometryKind;
import guru.interlis.model.GeometryType;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.LineFormSymbol;
import guru.interlis.model.MandatoryConstraint;
import guru.interlis.model.Modifier;
import guru.interlis.model.NumericDirection;
import guru.interlis.model.NumericRange;
import guru.interlis.model.NumericType;
import guru.interlis.model.ObjectPath;
import guru.interlis.model.Origin;
import guru.interlis.model.PathExpression;
import guru.interlis.model.PathIndex;
import guru.interlis.model.PathStep;
import guru.interlis.model.ReferenceUsage;
import guru.interlis.model.RelationDecision;
import guru.interlis.model.StructureSymbol;
import guru.interlis.model.StructureValueType;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolHeader;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.SymbolValueExpression;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeId;
import guru.interlis.model.TypeRelation;
import guru.interlis.model.internal.TypeCompatibility;
import guru.interlis.source.SourceRange;
import guru.interlis.syntax.LineFormDeclarationSyntax;
import guru.interlis.syntax.LineTypeSyntax;
import guru.interlis.syntax.ModelSyntax;
import guru.interlis.syntax.NameSyntax;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

final class LineForms {
  private final SemanticGraphRead.Symbols state;
  private final SemanticWork work;
  private final IndexedDeclarations index;
  private final SemanticDiagnostics diagnostics;
  private final NameBindings names;
  private final InheritanceBindings inheritance;
  private final ReferenceBindings references;
  /**
   * Type and expression bindings are held as suppliers and fetched through get() at each use, so
   * they are only resolved when a method here needs them.
   */
  private final Supplier<TypeBindings> typeBindings;
  private final UnitBindings units;
  private final Supplier<ExpressionBindings> expressions;
  private final Function<DeclInfo, SymbolHeader> symbolHeader;
  /**
   * Applied to a declaration so that its symbol exists in the state before code here casts
   * state.symbol for it.
   */
  private final Function<DeclInfo, Symbol> ensureSymbol;

  LineForms(SemanticGraphRead.Symbols state, SemanticWork work, IndexedDeclarations index, SemanticDiagnostics diagnostics, NameBindings names, InheritanceBindings inheritance, ReferenceBindings references, Supplier<TypeBindings> typeBindings, UnitBindings units, Supplier<ExpressionBindings> expressions, Function<DeclInfo, SymbolHeader> symbolHeader, Function<DeclInfo, Symbol> ensureSymbol) {
    this.state = state;
    this.work = work;
    this.index = index;
    this.diagnostics = diagnostics;
    this.names = names;
    this.inheritance = inheritance;
    this.references = references;
    this.typeBindings = typeBindings;
    this.units = units;
    this.expressions = expressions;
    this.symbolHeader = symbolHeader;
    this.ensureSymbol = ensureSymbol;
  }

  /**
   * Creates the symbol for a custom line form. It binds the segment structure and checks it
   * against INTERLIS.LineSegment, the CONTRACTED rule of 2.3 and name uniqueness. The symbol is
   * returned even when a rule fails.
   */
  LineFormSymbol buildForm(DeclInfo decl) {
    LineFormDeclarationSyntax syntax = (LineFormDeclarationSyntax) decl.syntax();
    List<DiagnosticId> errors = new ArrayList<>();
    Optional<SymbolId> target = names.bindTarget(decl, syntax.segmentStructure(), Set.of(SymbolKind.STRUCTURE), ReferenceUsage.TYPE_USE, errors);
    target.ifPresent(targetId -> {
      Set<SymbolId> seen = new HashSet<>();
      // Walks the target's object inheritance chain, calling work.checkpoint() at each step; the
      // seen set stops the loop on a repeated id, so a cyclic hierarchy cannot spin forever.
      for (SymbolId base = targetId; base != null && seen.add(base); base = inheritance.objectInheritanceBase(base).orElse(null)) {
        work.checkpoint();
      }
      SymbolId required = predefined(decl, "INTERLIS.LineSegment", Set.of(SymbolKind.STRUCTURE)).orElseThrow();
      // The target must be a proper specialization: naming INTERLIS.LineSegment itself is rejected
      // just like an unrelated structure.
      if (targetId.equals(required) || !TypeCompatibility.specializes(targetId, required, state::baseOf)) {
        diagnostics.emitRule(decl, "line form structure must extend INTERLIS.LineSegment", "LINE_FORM_STRUCTURE");
      }
    });
    // Looks up the syntax of the model that contains this declaration; orElseThrow means the
    // declaration must belong to an indexed model.
    ModelSyntax model = index.models().stream().filter(e -> index.modelOfSymbol(decl.id()).filter(e.id()::equals).isPresent()).findFirst().orElseThrow().model().syntax();
    if (decl.language() == LanguageVersion.ILI23 && !model.contracted()) {
      diagnostics.emitRule(decl, "custom line forms require CONTRACTED in INTERLIS 2.3", "LINE_FORM_CONTRACTED");
    }
    // Another sibling with the same name clashes unless it is a PARAMETER; the declaration itself
    // is excluded by id.
    if (index.children(decl.owner().orElseThrow()).stream().anyMatch(other -> !other.id().equals(decl.id()) && other.name().equals(decl.name()) && other.kind() != guru.interlis.model.SymbolKind.PARAMETER)) {
      diagnostics.emitRule(decl, "line form name is not unique in its scope", "LINE_FORM_NAME");
    }
    return new LineFormSymbol(symbolHeader.apply(decl), target);
  }

  /**
   * Converts LINE type syntax into a GeometryType holding only what is written at this site;
   * inheritance is merged later in effective().
   */
  GeometryType buildType(TypeId id, LineTypeSyntax syntax, DeclInfo decl) {
    List<DiagnosticId> errors = new ArrayList<>();
    List<SymbolId> forms = new ArrayList<>();
    for (NameSyntax name : syntax.lineForms()) {
      work.checkpoint();
      // STRAIGHTS and ARCS resolve to predefined forms and are recorded as references here; any
      // other name goes through normal binding, which records its own reference and collects
      // errors.
      Optional<SymbolId> target = predefined(decl, name.text(), Set.of(SymbolKind.LINE_FORM));
      if (target.isPresent()) {
        references.recordReference(decl, name, target.orElseThrow(), ReferenceUsage.TYPE_USE);
      } else {
        target = names.bindTarget(decl, name, Set.of(SymbolKind.LINE_FORM), ReferenceUsage.TYPE_USE, errors);
      }
      target.ifPresent(forms::add);
    }
    Optional<SymbolId> vertex = syntax.vertexDomain().flatMap(domainName -> names.bindTarget(decl, domainName, Set.of(SymbolKind.DOMAIN), ReferenceUsage.TYPE_USE, errors));
    vertex.ifPresent(domainId -> {
      // Ensures the domain symbol is built before the cast below, which requires a DOMAIN binding
      // to be a DomainSymbol.
      index.byId(domainId).ifPresent(ensureSymbol::apply);
      DomainSymbol domain = (DomainSymbol) state.symbol(domainId);
      TypeDescriptor descriptor = typeBindings.get().effectiveDescriptor(domain.typeId());
      // A vertex domain must resolve to a single coordinate type; a multi-coordinate domain is
      // rejected the same way as a non-coordinate one.
      if (!(descriptor instanceof CoordinateType coordinate) || coordinate.multiCoordinate()) {
        diagnostics.emitRule(decl, "VERTEX must reference a coordinate domain", "LINE_VERTEX_COORDINATE");
      }
    });
    if (decl.language() == LanguageVersion.ILI24 && syntax.lineAttributes().isPresent()) {
      diagnostics.emitRule(decl, "LINE ATTRIBUTES are not supported by INTERLIS 2.4", "LINE_ATTRIBUTES_VERSION");
    }
    Optional<SymbolId> attributes = syntax.lineAttributes().flatMap(attributesName -> names.bindTarget(decl, attributesName, Set.of(SymbolKind.STRUCTURE), ReferenceUsage.TYPE_USE, errors));
    // The overlap literal is parsed and stored as an explicit tolerance; without an OVERLAP clause
    // the tolerance stays empty.
    Optional<GeometryType.Tolerance> overlap = syntax.overlap().map(DecimalLiteral::parse).map(GeometryType.Explicit::new);
    return new GeometryType(id, new Origin.DeclaredOrigin(syntax.range()), syntax.geometryKind(), forms, vertex, attributes, syntax.directed(), syntax.withoutOverlaps(), overlap);
  }

  /**
   * Merges a geometry type with its inherited descriptor, stores the result under the same id and
   * reports every geometry rule. Types that are not geometry are left untouched.
   */
  void effective(TypeId id, TypeDescriptor inherited, DeclInfo declaration) {
    if (!(state.type(id) instanceof GeometryType own)) return;
    GeometryType parent = inherited instanceof GeometryType g ? g : null;
    // A non-geometric base is reported but processing continues as if there were no parent.
    if (inherited != null && parent == null) diagnostics.emitRule(declaration, "geometry needs a geometric base", "GEOMETRY_EXTENSION");
    // Line forms, vertex domain and tolerance are each taken from the parent only when this type
    // leaves them empty.
    List<SymbolId> forms = own.lineForms().isEmpty() && parent != null ? parent.lineForms() : own.lineForms();
    Optional<SymbolId> vertex = own.vertexDomain().isEmpty() && parent != null ? parent.vertexDomain() : own.vertexDomain();
    Optional<GeometryType.Tolerance> tolerance = own.overlap().isEmpty() && parent != null ? parent.overlap() : own.overlap();
    boolean surface = switch (own.geometryKind()) {
      case SURFACE, AREA, MULTISURFACE, MULTIAREA -> true;
      default -> false;
    };
    // WITHOUT OVERLAPS is inherited from the parent and is always on for SURFACE, AREA and their
    // MULTI variants.
    boolean without = own.withoutOverlaps() || (parent != null && parent.withoutOverlaps()) || surface;
    // In 2.4 a missing tolerance can be derived. Example: an AREA with no OVERLAP, whose vertex
    // domain is a coordinate type with a minimum and maximum on every axis, gets a TrackWidth
    // tolerance tied to that domain.
    if (tolerance.isEmpty() && without && declaration.language() == LanguageVersion.ILI24 && vertex.isPresent() && typeBindings.get().effectiveDescriptor(state.declaredType(vertex.orElseThrow())) instanceof CoordinateType c && c.axes().stream().allMatch(a -> a.minimum().isPresent() && a.maximum().isPresent())) {
      tolerance = Optional.of(new GeometryType.TrackWidth(vertex.orElseThrow()));
    }
    GeometryType result = new GeometryType(id, own.origin(), own.geometryKind(), forms, vertex, own.lineAttributes(), own.directed(), without, tolerance);
    // Replacing the stored type before the later checks means any lookup of this id from here on
    // sees the merged result.
    typeBindings.get().replaceType(result);
    if (parent != null) {
      TypeRelation relation = extension(result, parent);
      if (relation.decision() == RelationDecision.DISALLOWED) diagnostics.emitRule(declaration, "geometry extension: " + relation.reason(), "GEOMETRY_EXTENSION");
    }
    if (!result.lineAttributes().isEmpty() && !surface) diagnostics.emitRule(declaration, "LINE ATTRIBUTES require SURFACE or AREA", "LINE_ATTRIBUTES_FAMILY");
    // A generic vertex domain counts only in 2.4 and exempts the type from the completeness rule
    // below.
    boolean generic = declaration.language() == LanguageVersion.ILI24 && vertex.filter(this::genericVertex).isPresent();
    // Null when there is no vertex domain or its effective descriptor is not a coordinate type;
    // the 2.4 checks below then do not run.
    CoordinateType coordinate = vertex.map(state::declaredType).map(typeBindings.get()::effectiveDescriptor).filter(CoordinateType.class::isInstance).map(CoordinateType.class::cast).orElse(null);
    if (coordinate != null && declaration.language() == LanguageVersion.ILI24) {
      // orElseThrow requires the built-in INTERLIS.LENGTH unit to exist; each axis whose unit does
      // not extend it adds its own diagnostic.
      SymbolId length = units.builtinUnit(declaration.id(), "INTERLIS.LENGTH").orElseThrow();
      for (NumericRange axis : coordinate.axes()) if (axis.unit().isPresent() && !units.unitExtends(axis.unit().orElseThrow(), length)) diagnostics.emitRule(declaration, "line vertices require Cartesian coordinates with length units", "LINE_VERTEX_CARTESIAN");
      // Holds the scale of the previous bounded axis. Axes missing a bound are skipped and do not
      // reset it.
      Integer scale = null;
      for (NumericRange axis : coordinate.axes()) {
        work.checkpoint();
        if (axis.minimum().isEmpty() || axis.maximum().isEmpty()) continue;
        int value = scale(axis.minimum().orElseThrow());
        // Example: axis one 0.000..1000.000 has scale 3, axis two 0.00..500.00 has scale 2, so the
        // second axis triggers the diagnostic; a minimum and maximum of different scale on one
        // axis also trigger it.
        if (value != scale(axis.maximum().orElseThrow()) || (scale != null && scale != value)) diagnostics.emitRule(declaration, "line vertex axes must have the same numerical precision", "LINE_VERTEX_PRECISION");
        scale = value;
      }
    }
    // Only this type's own WITHOUT OVERLAPS and OVERLAP are checked here, not inherited ones.
    if (declaration.language() == LanguageVersion.ILI23 && own.withoutOverlaps() && own.overlap().isEmpty()) diagnostics.emitRule(declaration, "INTERLIS 2.3 WITHOUT OVERLAPS requires an explicit value", "OVERLAP_VERSION");
    if (own.overlap().orElse(null) instanceof GeometryType.Explicit explicit) {
      if (explicit.value().exactValue().signum() <= 0) diagnostics.emitRule(declaration, "overlap tolerance must be greater than zero", "OVERLAP_POSITIVE");
      // The tolerance scale is compared only with the minimum of the first axis.
      if (declaration.language() == LanguageVersion.ILI24 && coordinate != null && coordinate.axes().getFirst().minimum().isPresent() && scale(explicit.value()) != scale(coordinate.axes().getFirst().minimum().orElseThrow())) diagnostics.emitRule(declaration, "overlap tolerance must have the vertex precision", "OVERLAP_PRECISION");
    }
    // Missing forms, a missing, abstract or unbounded vertex domain, or a missing tolerance is
    // allowed only for a generic vertex or an abstract declaration or owner.
    if (incomplete(result) && !generic && !abstractContext(declaration)) diagnostics.emitRule(declaration, "concrete geometry requires line forms, concrete vertices and the versioned tolerance", "GEOMETRY_INCOMPLETE");
  }

  /**
   * Delegates to TypeCompatibility, resolving vertex domains to their effective descriptors so
   * that the domains themselves are compared.
   */
  TypeRelation extension(GeometryType derived, GeometryType base) {
    return TypeCompatibility.geometryExtension(derived, base, state::baseOf, id -> typeBindings.get().effectiveDescriptor(state.declaredType(id)));
  }

  // Number of decimal places of the literal, taking its exponent into account.
  private static int scale(DecimalLiteral value) { return value.precision().fractionalDigits() - value.precision().exponent(); }

  /**
   * Breadth-first search over domain aliases and base domains; returns true as soon as any domain
   * reached is declared generic.
   */
  private boolean genericVertex(SymbolId domain) {
    HashSet<SymbolId> seen = new HashSet<>();
    ArrayDeque<SymbolId> pending = new ArrayDeque<>();
    pending.add(domain);
    while (!pending.isEmpty()) {
      work.checkpoint();
      SymbolId id = pending.removeFirst();
      // The seen set skips domains already visited, so alias or base cycles end the search instead
      // of looping.
      if (!seen.add(id)) continue;
      if (state.symbol(id) instanceof DomainSymbol d && d.generic()) return true;
      if (state.type(state.declaredType(id)) instanceof DomainReferenceType alias) pending.add(alias.targetDomain());
      if (state.baseOf(id) != null) pending.add(state.baseOf(id));
    }
    return false;
  }
  private boolean abstractContext(DeclInfo declaration) {
    if (declaration.modifiers().contains(Modifier.ABSTRACT)) return true;
    // An attribute is also in an abstract context when the declaration owning it is ABSTRACT.
    return declaration.kind() == guru.interlis.model.SymbolKind.ATTRIBUTE && declaration.owner().flatMap(index::byId).filter(d -> d.modifiers().contains(Modifier.ABSTRACT)).isPresent();
  }
  /**
   * True when a geometry cannot stand in a concrete context: no line forms, no vertex domain, an
   * ABSTRACT vertex domain, a vertex that is not a coordinate type, an axis without both bounds,
   * or WITHOUT OVERLAPS with no tolerance.
   */
  private boolean incomplete(GeometryType geometry) {
    if (geometry.lineForms().isEmpty() || geometry.vertexDomain().isEmpty()) return true;
    TypeDescriptor descriptor = typeBindings.get().effectiveDescriptor(state.declaredType(geometry.vertexDomain().orElseThrow()));
    if (state.symbol(geometry.vertexDomain().orElseThrow()).header().has(Modifier.ABSTRACT)) return true;
    if (!(descriptor instanceof CoordinateType c) || c.axes().stream().anyMatch(a -> a.minimum().isEmpty() || a.maximum().isEmpty())) return true;
    return geometry.withoutOverlaps() && geometry.overlap().isEmpty();
  }

  /**
   * Checks every concrete owner in build order, so attributes inherited through effective members
   * are checked as well.
   */
  void validateConcreteMembers() {
    for (Map.Entry<SymbolId, List<EffectiveMember>> entry : state.effectiveMembersInBuildOrder()) {
      work.checkpoint();
      DeclInfo owner = index.byId(entry.getKey()).orElse(null);
      if (owner == null || owner.modifiers().contains(Modifier.ABSTRACT)) continue;
      for (EffectiveMember member : entry.getValue()) {
        Symbol symbol = state.symbol(member.declaredSymbol());
        if (symbol instanceof AttributeSymbol attribute) {
          TypeDescriptor type = typeBindings.get().effectiveDescriptor(state.declaredType(attribute.id()));
          // The diagnostic is reported on the owner. It fires for an ABSTRACT attribute, or for an
          // incomplete geometry unless the owner is 2.4 and its vertex domain is generic.
          if (type instanceof GeometryType geometry && (attribute.header().has(Modifier.ABSTRACT) || (incomplete(geometry) && (owner.language() != LanguageVersion.ILI24 || !geometry.vertexDomain().filter(this::genericVertex).isPresent())))) diagnostics.emitRule(owner, "concrete owner retains an abstract geometry member", "GEOMETRY_ABSTRACT_MEMBER");
        }
      }
    }
  }

  /**
   * Resolves a predefined INTERLIS name to the id "predefined:<language>:<short name>", defining
   * the symbol the first time it is asked for. Names outside the supported set, or kinds that do
   * not match, return empty so callers fall back to normal binding.
   */
  Optional<SymbolId> predefined(DeclInfo context, String name, Set<SymbolKind> kinds) {
    // Requests for LineCoord always go through lineCoord, which builds the domain only once per
    // language.
    if (name.equals("INTERLIS.LineCoord") && kinds.contains(guru.interlis.model.SymbolKind.DOMAIN)) {
      lineCoord(context.language());
      return Optional.of(id(context.language(), "LineCoord"));
    }
    boolean form = name.equals("STRAIGHTS") || name.equals("ARCS");
    if (form && !kinds.contains(guru.interlis.model.SymbolKind.LINE_FORM)) return Optional.empty();
    if (!form && (!kinds.contains(guru.interlis.model.SymbolKind.STRUCTURE) || !Set.of("INTERLIS.LineSegment", "INTERLIS.StartSegment", "INTERLIS.StraightSegment", "INTERLIS.ArcSegment", "INTERLIS.SurfaceEdge", "INTERLIS.SurfaceBoundary", "INTERLIS.LineGeometry").contains(name))) return Optional.empty();
    LanguageVersion language = context.language();
    // substring(9) strips the "INTERLIS." prefix
    SymbolId id = id(language, form ? name : name.substring(9));
    // Once defined, a predefined symbol is returned as is; nothing below runs again for that id.
    if (state.hasSymbol(id)) return Optional.of(id);
    if (form) {
      // STRAIGHTS targets StraightSegment and ARCS targets ArcSegment; the structure is created
      // first so the form's target exists before the form is defined.
      SymbolId structure = predefined(context, name.equals("STRAIGHTS") ? "INTERLIS.StraightSegment" : "INTERLIS.ArcSegment", Set.of(guru.interlis.model.SymbolKind.STRUCTURE)).orElseThrow();
      state.defineSymbol(new LineFormSymbol(header(language, name, guru.interlis.model.SymbolKind.LINE_FORM, Optional.empty(), Set.of()), Optional.of(structure)));
      return Optional.of(id);
    }
    String shortName = name.substring(9);
    // These three are built by geometryStructure and have no segment base.
    if (Set.of("SurfaceEdge", "SurfaceBoundary", "LineGeometry").contains(shortName)) return Optional.of(geometryStructure(context, shortName));
    // StartSegment, StraightSegment and ArcSegment extend LineSegment, which this recursion
    // defines first; LineSegment itself has no base.
    Optional<SymbolId> base = shortName.equals("LineSegment") ? Optional.empty() : predefined(context, "INTERLIS.LineSegment", Set.of(guru.interlis.model.SymbolKind.STRUCTURE));
    base.ifPresent(parent -> inheritance.bindBase(id, parent));
    // LineSegment is ABSTRACT and every concrete segment is FINAL.
    SymbolHeader header = header(language, shortName, guru.interlis.model.SymbolKind.STRUCTURE, Optional.empty(), Set.of(shortName.equals("LineSegment") ? Modifier.ABSTRACT : Modifier.FINAL));
    List<SymbolId> members = new ArrayList<>();
    // LineSegment gets a mandatory SegmentEndPoint; ArcSegment adds a mandatory ArcPoint and an
    // optional unbounded numeric Radius with the LENGTH unit when that unit exists.
    if (shortName.equals("LineSegment")) members.add(attribute(language, id, "SegmentEndPoint", lineCoord(language), true));
    if (shortName.equals("ArcSegment")) {
      members.add(attribute(language, id, "ArcPoint", lineCoord(language), true));
      TypeId numeric = typeBindings.get().nextTypeId();
      Optional<SymbolId> unit = units.builtinUnit(context.id(), "INTERLIS.LENGTH");
      typeBindings.get().defineType(new NumericType(numeric, header.origin(), new NumericRange(Optional.empty(), Optional.empty(), false, NumericDirection.NONE, unit, Optional.empty())));
      members.add(attribute(language, id, "Radius", numeric, false));
    }
    state.defineSymbol(new StructureSymbol(header, base, members, List.of()));
    List<EffectiveMember> effective = new ArrayList<>();
    // Inherited members come first and locals follow, each positioned at the current list size.
    // Example: ArcSegment has SegmentEndPoint at 0, ArcPoint at 1 and Radius at 2.
    base.ifPresent(parent -> state.effectiveMembers(parent).forEach(baseMember -> effective.add(new EffectiveMember(baseMember.declaredSymbol(), id, List.of(parent, id), effective.size(), EffectiveMemberOrigin.INHERITED, false))));
    for (SymbolId member : members) effective.add(new EffectiveMember(member, id, List.of(id), effective.size(), EffectiveMemberOrigin.LOCAL, false));
    inheritance.setEffectiveMembers(id, List.copyOf(effective));
    return Optional.of(id);
  }

  /**
   * Defines SurfaceEdge, SurfaceBoundary or LineGeometry. Any structure they refer to is created
   * first through predefined.
   */
  private SymbolId geometryStructure(DeclInfo context, String name) {
    work.checkpoint();
    LanguageVersion language = context.language();
    SymbolHeader h = header(language, name, guru.interlis.model.SymbolKind.STRUCTURE, Optional.empty(), Set.of());
    List<SymbolId> members = new ArrayList<>();
    if (name.equals("SurfaceEdge")) {
      TypeId geometry = typeBindings.get().nextTypeId();
      typeBindings.get().defineType(new GeometryType(geometry, h.origin(), GeometryKind.POLYLINE, List.of(), Optional.empty(), Optional.empty(), true, false, Optional.empty()));
      members.add(attribute(language, h.id(), "Geometry", geometry, false));
      // In 2.3 SurfaceEdge also has a LineAttrs attribute of generic ANYSTRUCTURE type, placed at
      // order 1 after Geometry.
      if (language == LanguageVersion.ILI23) {
        TypeId attrs = typeBindings.get().nextTypeId();
        typeBindings.get().defineType(new GenericType(attrs, h.origin(), "ANYSTRUCTURE"));
        members.add(attribute(language, h.id(), "LineAttrs", attrs, false, 1));
      }
    } else {
      // SurfaceBoundary holds a LIST {0..*} of SurfaceEdge named Lines; LineGeometry holds a LIST
      // {0..*} of LineSegment named Segments.
      String targetName = name.equals("SurfaceBoundary") ? "SurfaceEdge" : "LineSegment";
      SymbolId target = predefined(context, "INTERLIS." + targetName, Set.of(guru.interlis.model.SymbolKind.STRUCTURE)).orElseThrow();
      TypeId element = typeBindings.get().nextTypeId();
      typeBindings.get().defineType(new StructureValueType(element, h.origin(), Optional.of(target), List.of()));
      TypeId list = typeBindings.get().nextTypeId();
      typeBindings.get().defineType(new CollectionType(list, h.origin(), CollectionKind.LIST, guru.interlis.model.Cardinality.unboundedFrom(0), element));
      members.add(attribute(language, h.id(), name.equals("SurfaceBoundary") ? "Lines" : "Segments", list, false));
    }
    state.defineSymbol(new StructureSymbol(h, Optional.empty(), members, List.of()));
    List<EffectiveMember> effective = new ArrayList<>();
    for (SymbolId member : members) effective.add(new EffectiveMember(member, h.id(), List.of(h.id()), effective.size(), EffectiveMemberOrigin.LOCAL, false));
    inheritance.setEffectiveMembers(h.id(), List.copyOf(effective));
    // Only LineGeometry gets the start constraint. It uses a zero-length range in a predefined
    // source for its language.
    if (name.equals("LineGeometry")) {
      SymbolId segment = predefined(context, "INTERLIS.LineSegment", Set.of(guru.interlis.model.SymbolKind.STRUCTURE)).orElseThrow();
      SymbolId start = predefined(context, "INTERLIS.StartSegment", Set.of(guru.interlis.model.SymbolKind.STRUCTURE)).orElseThrow();
      var range = new guru.interlis.source.SourceRange(new guru.interlis.source.SourceId("predefined:/INTERLIS-" + language), guru.interlis.source.SourceRevision.initial(), 0, 0);
      startConstraint(context, h.id(), segment, start, range);
    }
    return h.id();
  }

  /**
   * Adds the mandatory constraint that the first element of Segments is of class StartSegment. A
   * structure that already has constraints is left unchanged, so repeated calls add nothing.
   */
  void startConstraint(DeclInfo owner, SymbolId line, SymbolId segment, SymbolId start, SourceRange range) {
    StructureSymbol structure = (StructureSymbol) state.symbol(line);
    if (!structure.constraints().isEmpty()) return;
    // The first member is taken as the segment list, as geometryStructure defines it.
    SymbolId attribute = structure.members().getFirst();
    TypeId element = typeBindings.get().nextTypeId();
    typeBindings.get().defineType(new StructureValueType(element, structure.origin(), Optional.of(segment), List.of()));
    // Expression and constraint ids are derived from the structure id with fixed suffixes, so each
    // structure gets its own set.
    ExpressionId path = new ExpressionId(line.value() + ":first");
    // Builds the path Segments[FIRST], typed as a structure value of the segment base.
    expressions.get().defineExpression(new PathExpression(path, element, ExpressionTypeState.RESOLVED, range, List.of(), new ObjectPath(List.of(new PathStep.AttributeStep("Segments", attribute, range), new PathStep.IndexStep(new PathIndex(PathIndex.Kind.FIRST, Optional.empty()), element, range)))));
    TypeId classType = typeBindings.get().nextTypeId();
    typeBindings.get().defineType(new ClassValueType(classType, structure.origin(), true, List.of(start)));
    ExpressionId value = new ExpressionId(line.value() + ":start");
    expressions.get().defineExpression(new SymbolValueExpression(value, classType, ExpressionTypeState.RESOLVED, range, start));
    TypeId bool = typeBindings.get().nextTypeId();
    typeBindings.get().defineType(new BooleanType(bool, structure.origin()));
    ExpressionId call = new ExpressionId(line.value() + ":isStart");
    // The constraint expression is INTERLIS.isOfClass(first segment, StartSegment), bound to the
    // built-in declaration for the owner's language.
    expressions.get().defineExpression(new FunctionCallExpression(call, bool, ExpressionTypeState.RESOLVED, range, List.of(path, value), "INTERLIS.isOfClass", Optional.of(expressions.get().builtinDeclaration(BuiltinFunctions.find("isOfClass").orElseThrow(), owner.language()).id()), Map.of()));
    SymbolId constraint = new SymbolId(line.value() + ":startConstraint");
    // A predefined structure gets a predefined origin keyed with ".StartSegment". Any other origin
    // must be a DerivedOrigin whose declaring structure already has its constraint; the new
    // constraint is derived from that one by contextualization.
    var constraintOrigin = structure.origin() instanceof Origin.PredefinedOrigin predefined ? new Origin.PredefinedOrigin(predefined.language(), predefined.key() + ".StartSegment") : new Origin.DerivedOrigin(((StructureSymbol) state.symbol(((Origin.DerivedOrigin) structure.origin()).declaredAt())).constraints().getFirst(), guru.interlis.model.DerivationKind.CONTEXTUALIZATION);
    var header = new SymbolHeader(constraint, guru.interlis.model.SymbolKind.CONSTRAINT, guru.interlis.model.DeclaredName.synthetic("StartSegment"), Optional.of(line), 0, constraintOrigin, Optional.empty(), owner.language(), guru.interlis.model.Documentation.empty(), guru.interlis.model.MetaAttributeSet.empty(), Set.of(), List.of());
    state.defineSymbol(new ConstraintSymbol(header, new MandatoryConstraint(Optional.empty(), call), Optional.empty()));
    // The structure symbol is rebuilt with the constraint list, since the rest of the symbol is
    // kept unchanged.
    state.replaceSymbol(new StructureSymbol(structure.header(), structure.baseType(), structure.members(), List.of(constraint)));
  }

  /**
   * Defines the abstract 2D LineCoord domain with two unbounded axes once per language; later
   * calls return the type already bound to it.
   */
  private TypeId lineCoord(LanguageVersion language) {
    SymbolId domain = id(language, "LineCoord");
    if (state.hasDeclaredType(domain)) return state.declaredType(domain);
    TypeId type = typeBindings.get().nextTypeId();
    SymbolHeader h = header(language, "LineCoord", guru.interlis.model.SymbolKind.DOMAIN, Optional.empty(), Set.of(Modifier.ABSTRACT));
    typeBindings.get().defineType(new CoordinateType(type, h.origin(), 2, List.of(NumericRange.unbounded(), NumericRange.unbounded()), false, Optional.empty(), Optional.empty()));
    state.defineSymbol(new DomainSymbol(h, type, Optional.empty(), false));
    typeBindings.get().bindDeclaredType(domain, type);
    return type;
  }
  private SymbolId attribute(LanguageVersion language, SymbolId owner, String name, TypeId type, boolean mandatory) { return attribute(language, owner, name, type, mandatory, 0); }
  /**
   * Defines a predefined attribute with its type bound. Example: owner
   * "predefined:<language>:ArcSegment" and name Radius give id
   * "predefined:<language>:ArcSegment.Radius".
   */
  private SymbolId attribute(LanguageVersion language, SymbolId owner, String name, TypeId type, boolean mandatory, int order) {
    SymbolHeader h = header(language, owner.value().substring(owner.value().lastIndexOf(':') + 1) + "." + name, guru.interlis.model.SymbolKind.ATTRIBUTE, Optional.of(owner), Set.of());
    // The header is rebuilt so the declared name is just the attribute name and the given order is
    // used, rather than the qualified name header() would set.
    h = new SymbolHeader(h.id(), h.kind(), guru.interlis.model.DeclaredName.declared(name), h.owner(), order, h.origin(), h.nameRange(), h.languageVersion(), h.documentation(), h.metaAttributes(), h.modifiers(), h.oidRules());
    state.defineSymbol(new AttributeSymbol(h, type, mandatory, false, false, false, Optional.empty(), List.of()));
    typeBindings.get().bindDeclaredType(h.id(), type);
    return h.id();
  }
  private SymbolId id(LanguageVersion language, String name){ return new SymbolId("predefined:" + language + ":" + name); }
  /**
   * Without an owner the name is synthetic and qualified with "INTERLIS."; with an owner it is a
   * declared name. Either way the origin is predefined under "INTERLIS." plus the name.
   */
  private SymbolHeader header(LanguageVersion language, String name, guru.interlis.model.SymbolKind kind, Optional<SymbolId> owner, Set<Modifier> modifiers) {
    return new SymbolHeader(id(language, name), kind, owner.isEmpty() ? guru.interlis.model.DeclaredName.synthetic("INTERLIS." + name) : guru.interlis.model.DeclaredName.declared(name), owner, 0, new Origin.PredefinedOrigin(language, "INTERLIS." + name), Optional.empty(), language, guru.interlis.model.Documentation.empty(), guru.interlis.model.MetaAttributeSet.empty(), modifiers, List.of());
  }
}
