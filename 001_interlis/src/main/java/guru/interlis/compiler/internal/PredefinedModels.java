/*
 * Builds the synthetic INTERLIS model symbol for each language version and attaches the predefined
 * top-level declarations to it. ensure defines an empty model under the deterministic id, so other
 * code can point at it early. finish then gives each unowned predefined symbol keyed "INTERLIS."
 * that model as owner, with an ordinal taken from ORDER. Finally it replaces or defines the model
 * symbol with the sorted member list.
 */
package guru.interlis.compiler.internal;

import guru.interlis.model.ClassSymbol;
import guru.interlis.model.DeclaredName;
import guru.interlis.model.Documentation;
import guru.interlis.model.DomainSymbol;
import guru.interlis.model.FunctionSymbol;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.LineFormSymbol;
import guru.interlis.model.MetaAttributeSet;
import guru.interlis.model.MetadataBasketSymbol;
import guru.interlis.model.ModelKind;
import guru.interlis.model.ModelOptions;
import guru.interlis.model.ModelSymbol;
import guru.interlis.model.Origin;
import guru.interlis.model.StructureSymbol;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolHeader;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.TopicSymbol;
import guru.interlis.model.UnitSymbol;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

final class PredefinedModels {
    private PredefinedModels() {}
    /**
     * Derived from the language alone, so ensure, finish and declaration always refer to the same
     * model symbol.
     */
    static SymbolId id(LanguageVersion language) { return new SymbolId("predefined:" + language + ":model:INTERLIS"); }
    /**
     * A member's position here is its ordinal inside the model; keys not listed sort after all
     * listed ones, then by key.
     */
    private static final List<String> ORDER = List.of("STRAIGHTS", "ARCS", "ANYUNIT", "DIMENSIONLESS", "LENGTH",
        "MASS", "TIME", "ELECTRIC_CURRENT", "TEMPERATURE", "AMOUNT_OF_MATTER", "ANGLE", "SOLID_ANGLE",
        "LUMINOUS_INTENSITY", "MONEY", "m", "kg", "s", "A", "K", "mol", "rad", "sr", "cd", "URI", "NAME",
        "INTERLIS_1_DATE", "BOOLEAN", "HALIGNMENT", "VALIGNMENT", "NOOID", "ANYOID", "I32OID",
        "STANDARDOID", "UUIDOID", "LineCoord", "myClass", "isSubClass", "isOfClass", "elementCount",
        "objectCount", "len", "lenM", "trim", "trimM", "isEnumSubVal", "inEnumRange", "convertUnit",
        "length", "multilength", "surface", "multisurface", "areAreas", "areAreas2", "areAreas3",
        "METAOBJECT", "METAOBJECT_TRANSLATION", "AXIS", "REFSYSTEM", "COORDSYSTEM", "SCALSYSTEM",
        "SIGN", "TIMESYSTEMS", "min", "h", "d", "M", "Y", "BaseTimeSystems", "TimeOfDay", "UTC",
        "GregorianYear", "GregorianDate", "GregorianDateTime", "XMLTime", "XMLDate", "XMLDateTime",
        "LineSegment", "StartSegment", "StraightSegment", "ArcSegment", "SurfaceEdge",
        "SurfaceBoundary", "LineGeometry", "areAreasWithoutGaps", "areAreasWithoutGaps2");

    /**
     * Covers the requested languages plus every language that already has predefined symbols in
     * the state; the set drops duplicates and keeps encounter order.
     */
    static void finish(SemanticWork work, SemanticGraphRead.Symbols state, Set<LanguageVersion> languages) {
        var materialized = new LinkedHashSet<>(languages);
        for (var symbol : state.symbolsInBuildOrder()) { work.checkpoint(); if (symbol.origin() instanceof guru.interlis.model.Origin.PredefinedOrigin p) materialized.add(p.language()); }
        for (var language : materialized) {
            work.checkpoint(); var model = id(language);
            // Only symbols without an owner and whose key has the "INTERLIS." prefix become
            // members, which also guarantees the prefix that order strips.
            var members = state.symbolsInBuildOrder().stream().filter(s -> s.owner().isEmpty() && s.origin() instanceof guru.interlis.model.Origin.PredefinedOrigin p && p.language()==language && p.key().startsWith("INTERLIS."))
                .sorted(Comparator.<Symbol>comparingInt(s -> order(((guru.interlis.model.Origin.PredefinedOrigin)s.origin()).key())).thenComparing(s -> ((guru.interlis.model.Origin.PredefinedOrigin)s.origin()).key())).toList();
            for (var member : members) {
                work.checkpoint(); SymbolHeader h=member.header();
                // The header is copied unchanged, except that the model becomes the owner and the
                // ordinal comes from order.
                var owned = new SymbolHeader(h.id(), h.kind(), h.name(), Optional.of(model), order(((guru.interlis.model.Origin.PredefinedOrigin)h.origin()).key()), h.origin(), h.nameRange(), h.languageVersion(), h.documentation(), h.metaAttributes(), h.modifiers(), h.oidRules());
                state.replaceSymbol(withHeader(member, owned));
            }
            ModelSymbol declaration = declaration(language, members.stream().map(Symbol::id).toList());
            // Replacement covers a placeholder that ensure defined earlier.
            if (state.hasSymbol(model)) state.replaceSymbol(declaration); else state.defineSymbol(declaration);
        }
    }

    /**
     * An existing model, including one finish already filled, is left untouched.
     */
    static SymbolId ensure(SemanticGraphRead.Symbols state, LanguageVersion language) {
        SymbolId model = id(language);
        if (!state.hasSymbol(model)) state.defineSymbol(declaration(language, List.of()));
        return model;
    }

    /**
     * The header has ordinal 0, no owner and no name range; only ILI23 versus other versions
     * selects the boolean flag and the two version-dependent strings.
     */
    private static ModelSymbol declaration(LanguageVersion language, List<SymbolId> members) {
        SymbolId model = id(language);
        var origin = new guru.interlis.model.Origin.PredefinedOrigin(language, "INTERLIS");
        SymbolHeader header = new SymbolHeader(model, SymbolKind.MODEL, DeclaredName.declared("INTERLIS"), Optional.empty(),
                0, origin, Optional.empty(), language, Documentation.empty(),
                MetaAttributeSet.empty(), Set.of(), List.of());
        return new ModelSymbol(header, ModelKind.TYPE, language == LanguageVersion.ILI23,
                language == LanguageVersion.ILI23 ? "2005-06-16" : "2014-07-09", "http://www.interlis.ch/", List.of(), members, Optional.empty(),
                new ModelOptions(Optional.of(new ModelOptions.TextValue("en", origin)), Optional.empty(),
                        Optional.empty(), Optional.empty()), language == LanguageVersion.ILI23
                                ? "http://www.interlis.ch/INTERLIS2.3"
                                : "http://www.interlis.ch/xtf/2.4/INTERLIS");
    }

    /**
     * Example: "INTERLIS.ARCS" gives 1, while "INTERLIS.Foo" gives ORDER.size(), placing it after
     * every listed name.
     */
    private static int order(String key) {
        int index = ORDER.indexOf(key.substring("INTERLIS.".length()));
        return index < 0 ? ORDER.size() : index;
    }

    /**
     * Rebuilds the symbol around the new header and carries every other component over; any
     * top-level kind without a case here throws IllegalStateException.
     */
    private static Symbol withHeader(Symbol s, SymbolHeader h) {
        return switch (s) {
            case DomainSymbol d -> new DomainSymbol(h, d.typeId(), d.baseDomain(), d.generic());
            case StructureSymbol d -> new StructureSymbol(h, d.baseType(), d.members(), d.constraints());
            case ClassSymbol d -> new ClassSymbol(h, d.baseType(), d.members(), d.constraints());
            case UnitSymbol d -> new UnitSymbol(h, d.designation(), d.abstractUnit(), d.base(),
                    d.derivedFrom(), d.components(), d.conversionFactors(), d.conversionFunction(),
                    d.definition());
            case FunctionSymbol d -> new FunctionSymbol(h, d.parameters(), d.returnType(),
                    d.returnMandatory(), d.explanation());
            case LineFormSymbol d -> new LineFormSymbol(h, d.segmentStructure());
            case TopicSymbol d -> new TopicSymbol(h, d.baseTopic(), d.members(), d.dependencies(),
                    d.deferredGenerics(), d.genericBindings());
            case MetadataBasketSymbol d -> new MetadataBasketSymbol(h, d.basketKind(), d.topic(),
                    d.baseBasket(), d.objects());
            default -> throw new IllegalStateException(
                    "Unexpected top-level predefined declaration: " + s);
        };
    }
}
