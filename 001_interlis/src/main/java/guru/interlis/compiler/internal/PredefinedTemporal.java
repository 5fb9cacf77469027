/*
 * Builds the predefined INTERLIS temporal declarations into the shared symbol and type tables the
 * first time a qualified name resolves to one of them. These are the time units, the date and time
 * structures, the XML date/time domains and the TIMESYSTEMS reference-system classes. find is the
 * only entry point: it maps the name to a kind, returns the existing id if the symbol is already
 * defined, and otherwise dispatches to unit, structure, domain or timeSystem. Those builders call
 * each other through require, so one request pulls in everything it depends on. For example,
 * XMLDateTime builds XMLDate, GregorianDateTime, GregorianDate, GregorianYear, the units and both
 * time systems. Ids depend only on language version and name, which makes the has-symbol check a
 * once-only guard.
 */
package guru.interlis.compiler.internal;

import guru.interlis.model.AttributeSymbol;
import guru.interlis.model.ClassSymbol;
import guru.interlis.model.DecimalLiteral;
import guru.interlis.model.DeclaredName;
import guru.interlis.model.Documentation;
import guru.interlis.model.DomainReferenceType;
import guru.interlis.model.DomainSymbol;
import guru.interlis.model.EffectiveMember;
import guru.interlis.model.EffectiveMemberOrigin;
import guru.interlis.model.FormattedType;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.MetaAttributeSet;
import guru.interlis.model.MetaObjectSymbol;
import guru.interlis.model.MetadataBasketSymbol;
import guru.interlis.model.Modifier;
import guru.interlis.model.NumericDirection;
import guru.interlis.model.NumericRange;
import guru.interlis.model.NumericType;
import guru.interlis.model.Origin;
import guru.interlis.model.ParameterSymbol;
import guru.interlis.model.StructureSymbol;
import guru.interlis.model.SymbolHeader;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.TemporalKind;
import guru.interlis.model.TopicSymbol;
import guru.interlis.model.TypeId;
import guru.interlis.model.UnitSymbol;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRange;
import guru.interlis.source.SourceRevision;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Holds no state of its own; everything it builds is written into state, the type bindings and the
 * inheritance bindings.
 */
final class PredefinedTemporal {
  private final SemanticGraphRead.Symbols state;
  private final UnitBindings units;
  /**
   * Resolved with get() at every use rather than once at construction.
   */
  private final Supplier<TypeBindings> typeBindings;
  private final MetadataBindings metadata;
  private final InheritanceBindings inheritance;
  private final ObjectPathBindings paths;

  PredefinedTemporal(
      SemanticGraphRead.Symbols state,
      UnitBindings units,
      Supplier<TypeBindings> typeBindings,
      MetadataBindings metadata,
      InheritanceBindings inheritance,
      ObjectPathBindings paths) {
    this.state = state;
    this.units = units;
    this.typeBindings = typeBindings;
    this.metadata = metadata;
    this.inheritance = inheritance;
    this.paths = paths;
  }

  /**
   * Returns empty for names without the INTERLIS prefix, names outside the temporal table, and
   * names whose kind is not among the requested kinds. Example: INTERLIS.h with kinds {UNIT}
   * yields the unit id, building h and its chain of base units on first use, while the same name
   * with kinds {STRUCTURE} yields empty.
   */
  Optional<SymbolId> find(
      DeclInfo context, String qualified, Set<SymbolKind> kinds) {
    if (!qualified.startsWith("INTERLIS.")) {
      return Optional.empty();
    }
    String name = qualified.substring("INTERLIS.".length());
    SymbolKind kind =
        switch (name) {
          case "h", "min", "d", "M", "Y" -> SymbolKind.UNIT;
          case "TimeOfDay", "UTC", "GregorianDate", "GregorianDateTime" -> SymbolKind.STRUCTURE;
          case "XMLDate", "XMLTime", "XMLDateTime", "GregorianYear" -> SymbolKind.DOMAIN;
          case "TIMESYSTEMS.CALENDAR", "TIMESYSTEMS.TIMEOFDAYSYS" -> SymbolKind.CLASS;
          default -> null;
        };
    if (kind == null || !kinds.contains(kind)) {
      return Optional.empty();
    }
    // The id is computed before anything is built; the builders create the symbol under this same
    // id, so the returned value is defined once the builder has run.
    SymbolId id = id(context, name);
    if (state.hasSymbol(id)) {
      return Optional.of(id);
    }
    // Either time-system class is built together with the other class, the topic and the
    // BaseTimeSystems basket, so requesting the UTC object is enough to define the requested
    // class.
    if (kind == SymbolKind.CLASS) {
      timeSystem(context, "UTC");
    } else if (kind == SymbolKind.UNIT) {
      unit(context, name);
    } else if (kind == SymbolKind.STRUCTURE) {
      structure(context, name);
    } else {
      domain(context, name);
    }
    return Optional.of(id);
  }

  /**
   * Throws NoSuchElementException when the name is not in the temporal table for that kind;
   * callers pass only names that find knows.
   */
  private SymbolId require(DeclInfo context, String name, SymbolKind kind) {
    return find(context, "INTERLIS." + name, Set.of(kind)).orElseThrow();
  }

  /**
   * d is based on h, h on min, and min on the builtin second, while M and Y extend the builtin
   * TIME unit with no factor. Example: building d requires h, which requires min, which uses
   * INTERLIS.s. The resulting factors are 24 for d relative to h, 60 for h relative to min, and 60
   * for min relative to s.
   */
  private void unit(DeclInfo context, String name) {
    String parent =
        switch (name) {
          case "min" -> "s";
          case "h" -> "min";
          case "d" -> "h";
          default -> "TIME";
        };
    // Only h and d have a predefined parent. The parents s and TIME are looked up as builtin
    // units, and that Optional result is passed through unchanged.
    Optional<SymbolId> base =
        parent.equals("min") || parent.equals("h")
            ? Optional.of(require(context, parent, SymbolKind.UNIT))
            : units.builtinUnit(context.id(), "INTERLIS." + parent);
    String factor = switch (name) {
      case "min", "h" -> "60";
      case "d" -> "24";
      default -> null;
    };
    // The factor carries a zero-length range in a synthetic source named after the language
    // version, since it has no source text.
    List<UnitSymbol.ConversionFactor> factors = factor == null
        ? List.of()
        : List.of(new UnitSymbol.ConversionFactor(
            UnitSymbol.Operator.MULTIPLY,
            UnitSymbol.ConstantKind.DECIMAL,
            Optional.of(DecimalLiteral.parse(factor)),
            new SourceRange(
                new SourceId("predefined:/INTERLIS-" + context.language()),
                SourceRevision.initial(),
                0,
                0)));
    SymbolHeader h = header(context, name, SymbolKind.UNIT,
        Optional.empty(), 0, Set.of());
    // A unit without a factor stores base in the first optional slot, and a unit with a factor
    // stores it in the second, so each unit fills exactly one of the two.
    state.defineSymbol(new UnitSymbol(
        h,
        switch (name) {
          case "min" -> "Minute";
          case "h" -> "Hour";
          case "d" -> "Day";
          case "M" -> "Month";
          default -> "Year";
        },
        false,
        factor == null ? base : Optional.empty(),
        factor == null ? Optional.empty() : base,
        List.of(),
        factors,
        Optional.empty(),
        Optional.empty()));
  }

  /**
   * Allocates a new numeric type for a bounded range such as 0..23 in h. Unit s comes from the
   * builtin units, and any other name is built on demand as a predefined temporal unit. A non-null
   * system names a BaseTimeSystems metaobject, which becomes the range's reference system and
   * builds the time systems if needed.
   */
  private TypeId number(
      DeclInfo context, String lo, String hi, String unit, boolean circular, String system) {
    TypeId id = typeBindings.get().nextTypeId();
    Optional<SymbolId> boundUnit =
        unit.equals("s")
            ? units.builtinUnit(context.id(), "INTERLIS.s")
            : Optional.of(require(context, unit, SymbolKind.UNIT));
    Optional<NumericRange.ReferenceSystem> reference =
        system == null
            ? Optional.empty()
            : Optional.of(new NumericRange.ReferenceSystem(
                timeSystem(context, system), false, OptionalInt.empty()));
    typeBindings.get().defineType(new NumericType(
        id,
        origin(context, "numeric:" + unit),
        new NumericRange(
            Optional.of(DecimalLiteral.parse(lo)),
            Optional.of(DecimalLiteral.parse(hi)),
            circular,
            NumericDirection.NONE,
            boundUnit,
            reference)));
    return id;
  }

  /**
   * Returns the metaobject BaseTimeSystems.<name>. The first call builds the TIMESYSTEMS topic,
   * its two classes and the basket holding both metaobjects, so any later call returns at the
   * early check.
   */
  private SymbolId timeSystem(DeclInfo context, String name) {
    SymbolId object = id(context, "BaseTimeSystems." + name);
    if (state.hasSymbol(object)) {
      return object;
    }
    SymbolHeader topic = header(context, "TIMESYSTEMS", SymbolKind.TOPIC,
        Optional.empty(), 0, Set.of());
    // Both classes extend INTERLIS.SCALSYSTEM, which must already resolve through the metadata
    // bindings; otherwise this throws.
    SymbolId base = metadata
        .predefined(context, "INTERLIS.SCALSYSTEM", Set.of(SymbolKind.CLASS))
        .orElseThrow();
    ArrayList<SymbolId> classes = new ArrayList<>();
    for (String className : List.of("CALENDAR", "TIMEOFDAYSYS")) {
      // The order comes from classes.size(), giving CALENDAR position 0 and TIMEOFDAYSYS position
      // 1.
      SymbolHeader h = header(context, "TIMESYSTEMS." + className, SymbolKind.CLASS,
          Optional.of(topic.id()), classes.size(), Set.of());
      inheritance.bindBase(h.id(), base);
      // Each class gets its own unbounded numeric type in the builtin TIME unit, used as the type
      // of its Unit parameter.
      TypeId unitType = typeBindings.get().nextTypeId();
      typeBindings.get().defineType(new NumericType(
          unitType,
          h.origin(),
          new NumericRange(
              Optional.empty(),
              Optional.empty(),
              false,
              NumericDirection.NONE,
              units.builtinUnit(context.id(), "INTERLIS.TIME"),
              Optional.empty())));
      SymbolHeader original = header(
          context, "TIMESYSTEMS." + className + ".Unit", SymbolKind.PARAMETER,
          Optional.of(h.id()), 0, Set.of(Modifier.EXTENDED));
      // The header is rebuilt so the parameter's declared name is the plain Unit rather than the
      // synthetic qualified name.
      SymbolHeader parameter = new SymbolHeader(original.id(), original.kind(),
          DeclaredName.declared("Unit"), original.owner(), 0,
          original.origin(), Optional.empty(), context.language(), Documentation.empty(),
          MetaAttributeSet.empty(), original.modifiers(), List.of());
      // The parameter extends the first PARAMETER member declared by SCALSYSTEM; if SCALSYSTEM has
      // none, it extends nothing.
      Optional<SymbolId> inherited = ((ClassSymbol) state.symbol(base)).members().stream()
          .filter(id -> state.symbol(id).kind() == SymbolKind.PARAMETER).findFirst();
      state.defineSymbol(new ParameterSymbol(
          parameter, unitType, false, inherited));
      typeBindings.get().bindDeclaredType(parameter.id(), unitType);
      state.defineSymbol(new ClassSymbol(
          h, Optional.of(base), List.of(parameter.id()), List.of()));
      // The base's effective members are re-owned by this class with lineage base then class,
      // marked inherited, and keep their positions.
      inheritance.setEffectiveMembers(
          h.id(), state.effectiveMembers(base).stream()
              .map(m -> new EffectiveMember(
                  m.declaredSymbol(), h.id(), List.of(base, h.id()), m.position(),
                  EffectiveMemberOrigin.INHERITED, false))
              .toList());
      classes.add(h.id());
    }
    state.defineSymbol(new TopicSymbol(
        topic, Optional.empty(), classes, List.of(), List.of(), List.of()));
    SymbolHeader basket = header(context, "BaseTimeSystems", SymbolKind.METADATA_BASKET,
        Optional.empty(), 0, Set.of());
    List<SymbolId> objects = new ArrayList<>();
    // Metaobjects are paired with classes by index: GregorianCalendar becomes an instance of
    // CALENDAR and UTC an instance of TIMEOFDAYSYS.
    for (String objectName : List.of("GregorianCalendar", "UTC")) {
      SymbolHeader h = header(context, "BaseTimeSystems." + objectName, SymbolKind.METAOBJECT,
          Optional.of(basket.id()), objects.size(), Set.of());
      state.defineSymbol(new MetaObjectSymbol(h, Optional.of(classes.get(objects.size()))));
      objects.add(h.id());
    }
    state.defineSymbol(new MetadataBasketSymbol(
        basket, MetadataBasketSymbol.Kind.REFSYSTEM, Optional.of(topic.id()),
        Optional.empty(), objects));
    return object;
  }

  /**
   * GregorianDateTime extends GregorianDate, and UTC extends the abstract TimeOfDay. The base is
   * built first through require, so its members exist before this structure looks them up.
   */
  private void structure(DeclInfo context, String name) {
    String parent = switch (name) {
      case "GregorianDateTime" -> "GregorianDate";
      case "UTC" -> "TimeOfDay";
      default -> null;
    };
    Optional<SymbolId> base =
        parent == null ? Optional.empty() : Optional.of(require(context, parent, SymbolKind.STRUCTURE));
    SymbolHeader h = header(context, name, SymbolKind.STRUCTURE, Optional.empty(), 0,
        name.equals("TimeOfDay") ? Set.of(Modifier.ABSTRACT) : Set.of());
    base.ifPresent(id -> inheritance.bindBase(h.id(), id));
    List<SymbolId> members = new ArrayList<>();
    // GregorianDate holds Year, typed as a reference to the GregorianYear domain, plus Month 1..12
    // in M and Day 1..31 in d, both marked as subdivisions.
    if (name.equals("GregorianDate")) {
      TypeId type = typeBindings.get().nextTypeId();
      typeBindings.get().defineType(new DomainReferenceType(
          type, h.origin(), require(context, "GregorianYear", SymbolKind.DOMAIN)));
      members.add(attribute(context, h, "Year", type, false, false, Optional.empty(), 0));
      members.add(attribute(context, h, "Month", number(context, "1", "12", "M", false, null), true, false, Optional.empty(), 1));
      members.add(attribute(context, h, "Day", number(context, "1", "31", "d", false, null), true, false, Optional.empty(), 2));
    } else {
      // UTC declares Hours as an override of the Hours found on TimeOfDay, which is why the base
      // must already be defined.
      Optional<SymbolId> override = name.equals("UTC")
          ? paths.findMember(base.orElseThrow(), "Hours")
          : Optional.empty();
      // Hours is 0..23 in h and circular. Every structure except TimeOfDay ties it to the UTC time
      // system, and only GregorianDateTime marks it as a subdivision.
      members.add(attribute(context, h, "Hours",
          number(context, "0", "23", "h", true, name.equals("TimeOfDay") ? null : "UTC"),
          name.equals("GregorianDateTime"), false, override, 0));
      // UTC declares only Hours and inherits Minutes and Seconds. The others get circular Minutes
      // 0..59 and Seconds 0.000..59.999, both subdivisions and continuous.
      if (!name.equals("UTC")) {
        members.add(attribute(context, h, "Minutes",
            number(context, "0", "59", "min", true, null), true, true, Optional.empty(), 1));
        members.add(attribute(context, h, "Seconds",
            number(context, "0.000", "59.999", "s", true, null),
            true, true, Optional.empty(), 2));
      }
    }
    state.defineSymbol(new StructureSymbol(h, base, members, List.of()));
    // Inherited members come first in the base's order, and a local attribute that overrides one
    // takes its slot and is marked overridden. Example: UTC yields UTC.Hours as overridden, then
    // TimeOfDay's Minutes and Seconds as inherited, three members in all.
    List<EffectiveMember> effective = new ArrayList<>();
    base.ifPresent(id -> state.effectiveMembers(id).forEach(m -> {
      Optional<SymbolId> replacement = members.stream()
          .filter(member -> ((AttributeSymbol) state.symbol(member)).overrides()
              .filter(m.declaredSymbol()::equals)
              .isPresent())
          .findFirst();
      effective.add(new EffectiveMember(
          replacement.orElse(m.declaredSymbol()), h.id(), List.of(id, h.id()),
          effective.size(),
          replacement.isPresent()
              ? EffectiveMemberOrigin.OVERRIDDEN
              : EffectiveMemberOrigin.INHERITED,
          replacement.isPresent()));
    }));
    // Local members not already placed as overrides follow at consecutive positions. For
    // GregorianDateTime this gives Year, Month and Day at 0 to 2, then Hours, Minutes and Seconds
    // at 3 to 5.
    for (SymbolId member : members) {
      if (effective.stream().noneMatch(m -> m.declaredSymbol().equals(member))) {
        effective.add(new EffectiveMember(
            member, h.id(), List.of(h.id()), effective.size(),
            EffectiveMemberOrigin.LOCAL, false));
      }
    }
    inheritance.setEffectiveMembers(h.id(), List.copyOf(effective));
  }

  /**
   * Defines one attribute owned by the given structure and binds its declared type. Its id uses
   * the owner's name without the INTERLIS prefix, so owner INTERLIS.UTC and Hours give UTC.Hours,
   * keeping same-named attributes of different structures apart. The attribute is marked EXTENDED
   * when it overrides another.
   */
  private SymbolId attribute(
      DeclInfo context,
      SymbolHeader owner,
      String name,
      TypeId type,
      boolean subdivision,
      boolean continuous,
      Optional<SymbolId> overrides,
      int order) {
    SymbolHeader h = header(context, owner.name().value().substring("INTERLIS.".length()) + "." + name,
        SymbolKind.ATTRIBUTE, Optional.of(owner.id()), order,
        overrides.isPresent() ? Set.of(Modifier.EXTENDED) : Set.of());
    h = new SymbolHeader(h.id(), h.kind(), DeclaredName.declared(name), h.owner(),
        order, h.origin(), Optional.empty(), context.language(), Documentation.empty(),
        MetaAttributeSet.empty(), h.modifiers(), List.of());
    state.defineSymbol(new AttributeSymbol(
        h, type, false, false, continuous, subdivision, overrides, List.of()));
    typeBindings.get().bindDeclaredType(h.id(), type);
    return h.id();
  }

  /**
   * GregorianYear is numeric 1582..2999 in Y, referenced to GregorianCalendar. The XML domains are
   * formatted types over a structure: XMLDate over GregorianDate, XMLTime over UTC, and
   * XMLDateTime over GregorianDateTime.
   */
  private void domain(DeclInfo context, String name) {
    SymbolHeader h = header(context, name, SymbolKind.DOMAIN, Optional.empty(), 0, Set.of());
    TypeId type;
    Optional<SymbolId> base = Optional.empty();
    if (name.equals("GregorianYear")) {
      type = number(context, "1582", "2999", "Y", false, "GregorianCalendar");
    } else {
      String structureName = switch (name) {
        case "XMLDate" -> "GregorianDate";
        case "XMLTime" -> "UTC";
        default -> "GregorianDateTime";
      };
      SymbolId structure = require(context, structureName, SymbolKind.STRUCTURE);
      // Parts are appended in text order. Example: XMLDateTime under ILI24 gives Year(4) -
      // Month(2) - Day(2) T Hours(2) : Minutes(2) : Seconds(2); under other language versions only
      // Hours keeps its width of 2.
      List<FormattedType.Part> parts = new ArrayList<>();
      if (!name.equals("XMLTime")) {
        dateParts(context, structure, parts);
      }
      if (name.equals("XMLDateTime")) {
        literal(parts, "T", h.origin());
        // XMLDateTime also takes XMLDate as its base, which feeds the formatted type, the domain
        // symbol and the inheritance binding.
        base = Optional.of(require(context, "XMLDate", SymbolKind.DOMAIN));
      }
      if (!name.equals("XMLDate")) {
        field(parts, structure, "Hours", 2, h.origin());
        literal(parts, ":", h.origin());
        field(parts, structure, "Minutes",
            context.language() == LanguageVersion.ILI24 ? 2 : 0, h.origin());
        literal(parts, ":", h.origin());
        field(parts, structure, "Seconds",
            context.language() == LanguageVersion.ILI24 ? 2 : 0, h.origin());
      }
      type = typeBindings.get().nextTypeId();
      TemporalKind kind =
          name.equals("XMLDate") ? TemporalKind.DATE
              : name.equals("XMLTime") ? TemporalKind.TIMEOFDAY : TemporalKind.DATETIME;
      typeBindings.get()
          .defineType(new FormattedType(
              type,
              h.origin(),
              "INTERLIS." + name,
              Optional.of(kind),
              base,
              Optional.of(structure),
              parts,
              Optional.empty(),
              Optional.empty()));
    }
    state.defineSymbol(new DomainSymbol(h, type, base, false));
    typeBindings.get().bindDeclaredType(h.id(), type);
    base.ifPresent(id -> inheritance.bindBase(h.id(), id));
  }

  /**
   * All date parts carry the XMLDate origin, even when they are appended for XMLDateTime.
   */
  private void dateParts(
      DeclInfo context, SymbolId structure, List<FormattedType.Part> parts) {
    Origin origin = origin(context, "XMLDate");
    field(parts, structure, "Year",
        context.language() == LanguageVersion.ILI24 ? 4 : 0, origin);
    literal(parts, "-", origin);
    field(parts, structure, "Month",
        context.language() == LanguageVersion.ILI24 ? 2 : 0, origin);
    literal(parts, "-", origin);
    field(parts, structure, "Day",
        context.language() == LanguageVersion.ILI24 ? 2 : 0, origin);
  }

  /**
   * Looks up the named member on the structure and throws if it is absent; a width of 0 records no
   * fixed width.
   */
  private void field(
      List<FormattedType.Part> parts,
      SymbolId structure,
      String name,
      int width,
      Origin origin) {
    parts.add(new FormattedType.Part(
        Optional.of(paths.findMember(structure, name).orElseThrow()),
        width == 0 ? Optional.empty() : Optional.of(BigInteger.valueOf(width)),
        Optional.empty(),
        "",
        origin));
  }

  /**
   * A literal part has no member and no width; its text is the separator itself.
   */
  private void literal(List<FormattedType.Part> parts, String value, Origin origin) {
    parts.add(new FormattedType.Part(
        Optional.empty(), Optional.empty(), Optional.empty(), value, origin));
  }

  /**
   * Ids combine the language version with the name, so each language version gets its own set.
   * Distinct names, such as the structure UTC and the metaobject BaseTimeSystems.UTC, never
   * collide.
   */
  private SymbolId id(DeclInfo context, String name) {
    return new SymbolId("predefined:" + context.language() + ":temporal:" + name);
  }

  private Origin origin(DeclInfo context, String name) {
    return new Origin.PredefinedOrigin(context.language(), "INTERLIS." + name);
  }

  /**
   * Default header for a synthetic declaration named INTERLIS.<name>, with a predefined origin and
   * no documentation or meta attributes; parameters and attributes replace the name afterwards.
   */
  private SymbolHeader header(
      DeclInfo context, String name, SymbolKind kind, Optional<SymbolId> owner, int order,
      Set<Modifier> modifiers) {
    return new SymbolHeader(
        id(context, name), kind, DeclaredName.synthetic("INTERLIS." + name), owner, order,
        origin(context, name), Optional.empty(), context.language(), Documentation.empty(),
        MetaAttributeSet.empty(), modifiers, List.of());
  }
}
