/*
 * Works out the OID rules of every class, topic and association and checks them against the rules
 * they inherit. bindOidRules walks the symbols in build order and resolves each base first through
 * recursion, using a shared map of finished results and a per-walk set of ids on the current path.
 * For each symbol it merges inherited or topic-level rules with the declared ones, reports invalid
 * combinations, and stores the final list on a rebuilt symbol through replaceOidOwner. oidState
 * sorts a rule into no OID, ANYOID or a concrete domain, and the override and association checks
 * rely on it. builtinOidDomain creates the predefined INTERLIS OID domains on first request,
 * together with their types and base links.
 */
package guru.interlis.compiler.internal;

import guru.interlis.model.AssociationSymbol;
import guru.interlis.model.CardinalityUpper;
import guru.interlis.model.ClassSymbol;
import guru.interlis.model.DecimalLiteral;
import guru.interlis.model.DeclaredName;
import guru.interlis.model.Documentation;
import guru.interlis.model.DomainSymbol;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.MetaAttributeSet;
import guru.interlis.model.Modifier;
import guru.interlis.model.NumericRange;
import guru.interlis.model.NumericType;
import guru.interlis.model.OidKind;
import guru.interlis.model.OidRule;
import guru.interlis.model.OidType;
import guru.interlis.model.Origin;
import guru.interlis.model.ReferenceUsage;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolHeader;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.TextKind;
import guru.interlis.model.TextType;
import guru.interlis.model.TopicSymbol;
import guru.interlis.model.TypeId;
import guru.interlis.syntax.AssociationDeclarationSyntax;
import guru.interlis.syntax.ClassDeclarationSyntax;
import guru.interlis.syntax.OidRuleSyntax;
import guru.interlis.syntax.TopicSyntax;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Supplier;

final class OidBindings {
    private final SemanticGraphRead state;
    private final SemanticWork work;
    private final IndexedDeclarations index;
    private final SemanticDiagnostics diagnostics;
    private final NameBindings names;
    /**
     * Type and inheritance bindings are read through suppliers, so each use fetches the current
     * instance instead of one captured at construction.
     */
    private final Supplier<TypeBindings> typeBindings;
    private final Supplier<InheritanceBindings> inheritance;
    private final java.util.function.Consumer<DomainSymbol> defineOidDomain;
    private final java.util.function.Consumer<Symbol> replaceOidOwner;
    /**
     * Maps a symbol to its enclosing root; bindOidRules uses the result as the owning topic only
     * when it is a TopicSymbol other than the symbol itself.
     */
    private final java.util.function.Function<SymbolId,SymbolId> scopeRoot;

    OidBindings(SemanticGraphRead state, SemanticWork work,
            IndexedDeclarations index, SemanticDiagnostics diagnostics,
            NameBindings names, Supplier<TypeBindings> typeBindings,
            Supplier<InheritanceBindings> inheritance,
            java.util.function.Consumer<DomainSymbol> defineOidDomain,
            java.util.function.Consumer<Symbol> replaceOidOwner,
            java.util.function.Function<SymbolId,SymbolId> scopeRoot) {
        this.state = state;
        this.work = work;
        this.index = index;
        this.diagnostics = diagnostics;
        this.names = names;
        this.typeBindings = typeBindings;
        this.inheritance = inheritance;
        this.defineOidDomain = defineOidDomain;
        this.replaceOidOwner = replaceOidOwner;
        this.scopeRoot = scopeRoot;
    }

    void bindOidRules() {
        Map<SymbolId,List<OidRule>> bound = new LinkedHashMap<>();

        // Walks a snapshot of the build order, because symbols are replaced through
        // replaceOidOwner during the loop; the bound map is shared so each symbol is resolved
        // once, while the active set is fresh for each starting symbol.
        for (var symbol : List.copyOf(state.symbolsInBuildOrder())) {
            if (symbol instanceof ClassSymbol
                    || symbol instanceof TopicSymbol
                    || symbol instanceof AssociationSymbol) {
                bindOidRules(symbol.id(), bound, new HashSet<>());
            }
        }
    }

    /**
     * Returns the effective rules for id, memoized in bound; active holds the ids on the current
     * recursion path, so re-entering one (a cycle through bases or topics) yields an empty list
     * instead of endless recursion.
     */
    List<OidRule> bindOidRules(SymbolId id,
            Map<SymbolId,List<OidRule>> bound,
            Set<SymbolId> active) {
        work.checkpoint();

        if (bound.containsKey(id)) return bound.get(id);
        if (!active.add(id)) return List.of();

        var symbol = state.symbol(id);
        var decl = index.byId(id).orElse(null);

        // Symbols without an indexed declaration, or of any other kind, carry no OID rules.
        if (decl == null
                || !(symbol instanceof ClassSymbol
                    || symbol instanceof TopicSymbol
                    || symbol instanceof AssociationSymbol)) {
            return List.of();
        }

        var declared = switch (decl.syntax()) {
            case ClassDeclarationSyntax c -> c.oidRules();
            case TopicSyntax t -> t.oidRules();
            case AssociationDeclarationSyntax a -> a.oidRules();
            default -> List.<OidRuleSyntax>of();
        };

        // Inherited rules come from the base, which is resolved first so its result can be
        // compared against the declared rules.
        List<OidRule> inherited = state.hasBase(id)
                ? bindOidRules(state.baseOf(id), bound, active)
                : List.of();

        var rules = new ArrayList<>(inherited);

        // Fallback to the topic: a class or association with nothing inherited takes its topic's
        // non-basket rules, while basket rules stay with the topic. For example, a topic declaring
        // an object OID and a basket OID passes only the object rule to a base-less class inside
        // it.
        if (!(symbol instanceof TopicSymbol) && rules.isEmpty()) {
            var topic = scopeRoot.apply(id);
            if (topic != null && !topic.equals(id)
                    && state.symbol(topic) instanceof TopicSymbol) {
                bindOidRules(topic, bound, active).stream()
                    .filter(r -> !r.basket())
                    .forEach(rules::add);
            }
        }

        for (var rule : declared) {
            work.checkpoint();

            // A topic rule without a domain is the NO OID form; it is reported and dropped, so it
            // never reaches the rule list.
            if (symbol instanceof TopicSymbol && rule.domain().isEmpty()) {
                diagnostics.emitRule(
                    decl,
                    "NO OID is only allowed on classes and associations",
                    "OID_TOPIC"
                );
                continue;
            }

            Optional<SymbolId> domain = Optional.empty();
            // The domain name must bind to a DOMAIN whose effective type is an OidType; a name
            // that does not bind, or binds to a non-OID domain, drops the rule.
            if (rule.domain().isPresent()) {
                domain = names.bindTarget(
                    decl,
                    rule.domain().orElseThrow(),
                    Set.of(SymbolKind.DOMAIN),
                    ReferenceUsage.TYPE_USE,
                    new ArrayList<>()
                );
                if (domain.isEmpty()) continue;
                if (!(typeBindings.get().effectiveDescriptor(
                            state.declaredType(domain.orElseThrow()))
                        instanceof OidType)) {
                    diagnostics.emitRule(
                        decl,
                        "OID AS must bind an OID domain",
                        "OID_DOMAIN"
                    );
                    continue;
                }
            }

            var own = new OidRule(
                rule.basket(),
                domain,
                new Origin.DeclaredOrigin(rule.range())
            );

            // Only rules from the base are checked for overriding; rules taken over from the topic
            // can be replaced without this check.
            var previous = inherited.stream()
                .filter(r -> r.basket() == own.basket())
                .findFirst();

            if (previous.isPresent()
                    && !oidOverrideAllowed(
                        previous.orElseThrow(),
                        own,
                        decl.language(),
                        symbol instanceof TopicSymbol)) {
                diagnostics.emitRule(
                    decl,
                    "OID rule cannot change its inherited domain",
                    "OID_OVERRIDE"
                );
            }

            // A declared rule replaces any earlier rule with the same basket flag, so the list
            // holds at most one basket rule and one object rule.
            rules.removeIf(r -> r.basket() == own.basket());
            rules.add(own);
        }

        // ILI24 only: a class whose base is a class contributing no rules may not jump straight to
        // a concrete object OID domain.
        if (decl.language() == LanguageVersion.ILI24
                && state.symbol(state.baseOf(id)) instanceof ClassSymbol
                && inherited.isEmpty()
                && rules.stream().anyMatch(
                    r -> !r.basket() && oidState(r) == 2)) {
            diagnostics.emitRule(
                decl,
                "inherited NO OID must first be concretized as ANYOID",
                "OID_OVERRIDE"
            );
        }

        // false sorts before true, so basket rules come first; the stable sort keeps the relative
        // order otherwise.
        rules.sort(Comparator.comparing(r -> !r.basket()));

        for (var rule : rules) {
            // ANYOID is an abstract domain, so any rule resolving to it (state 1) requires the
            // ABSTRACT modifier on this declaration.
            if (oidState(rule) == 1
                    && !decl.modifiers().contains(Modifier.ABSTRACT)) {
                diagnostics.emitRule(
                    decl,
                    "ANYOID requires an abstract topic, class or association",
                    "OID_ABSTRACT"
                );
            }
        }

        if (symbol instanceof AssociationSymbol association) {
            var cardinality = association.cardinality();
            // An association allows several links per participant pair when the upper cardinality
            // is unbounded or a finite value above one: an upper bound of 1 passes, 2 or * does
            // not.
            boolean multiple = !(cardinality.upper()
                    instanceof CardinalityUpper.Finite finite)
                    || finite.value().compareTo(BigInteger.ONE) > 0;

            // Without rules, an OID modifier anywhere in the declarations of the base chain counts
            // as identification; with rules, a non-basket rule other than no OID is needed.
            boolean identified = rules.isEmpty()
                ? inheritance.get()
                    .baseChain(id)
                    .stream()
                    .map(index::byId)
                    .flatMap(Optional::stream)
                    .anyMatch(d -> d.modifiers().contains(Modifier.OID))
                : rules.stream().anyMatch(
                    r -> !r.basket() && oidState(r) != 0);

            if (multiple && !identified) {
                diagnostics.emitRule(
                    decl,
                    "multiple links for the same participants require OID",
                    "ASSOCIATION_CARDINALITY_OID"
                );
            }
        }

        var h = symbol.header();
        // The header is copied field by field, with only the final rule list replaced by the
        // resolved rules.
        var header = new SymbolHeader(
            h.id(),
            h.kind(),
            h.name(),
            h.owner(),
            h.declarationOrder(),
            h.origin(),
            h.nameRange(),
            h.languageVersion(),
            h.documentation(),
            h.metaAttributes(),
            h.modifiers(),
            rules
        );

        // The symbol is rebuilt from its existing parts around the new header; other kinds are
        // passed through unchanged.
        Symbol o = switch (symbol) {
            case ClassSymbol c -> new ClassSymbol(
                header,
                c.baseType(),
                c.members(),
                c.constraints()
            );
            case TopicSymbol t -> new TopicSymbol(
                header,
                t.baseTopic(),
                t.members(),
                t.dependencies(),
                t.deferredGenerics(),
                t.genericBindings()
            );
            case AssociationSymbol a -> new AssociationSymbol(
                header,
                a.baseAssociation(),
                a.cardinality(),
                a.roles(),
                a.attributes(),
                a.constraints(),
                a.derivedFrom()
            );
            default -> symbol;
        };

        replaceOidOwner.accept(o);

        // The id leaves the path only after a successful resolution; the stored result is
        // immutable, so later lookups share it safely.
        active.remove(id);
        var result = List.copyOf(rules);
        bound.put(id, result);
        return result;
    }

    // 0 = no OID, 1 = ANYOID, 2 = concrete OID domain
    int oidState(OidRule rule) {
        // A missing domain and the INTERLIS.NOOID domain both mean no OID. Otherwise an OidType of
        // kind ANY gives 1, and every other descriptor gives 2, including non-OID types.
        if (rule.domain().isEmpty()) return 0;

        var domain = state.symbol(rule.domain().orElseThrow());
        if (domain != null && domain.name().value().equals("INTERLIS.NOOID")) return 0;

        return typeBindings.get().effectiveDescriptor(
            state.declaredType(rule.domain().orElseThrow())
        ) instanceof OidType oid
            && oid.oidKind() == OidKind.ANY
            ? 1
            : 2;
    }

    private boolean oidOverrideAllowed(OidRule base,
            OidRule derived,
            LanguageVersion language,
            boolean topic) {
        // Identical domain ids, or two synthetic-origin domains with equal names, always count as
        // the same rule.
        if (base.domain().equals(derived.domain())) return true;

        if (base.domain().isPresent() && derived.domain().isPresent()) {
            var a = state.symbol(base.domain().orElseThrow());
            var b = state.symbol(derived.domain().orElseThrow());
            if (a != null
                    && b != null
                    && a.header().origin() instanceof Origin.SyntheticOrigin
                    && b.header().origin() instanceof Origin.SyntheticOrigin
                    && a.name().equals(b.name())) return true;
        }

        // Topics refuse any other change. Otherwise the allowed moves are no OID to no OID, ANYOID
        // to a concrete domain, and in ILI24 also no OID to ANYOID. For example, base ANYOID to
        // derived I32OID is 1 to 2 and passes, while I32OID to UUIDOID is 2 to 2 and is refused.
        int from = oidState(base);
        int to = oidState(derived);

        if (topic) return false;
        return (from == 0 && to == 0)
            || (from == 1 && to == 2)
            || (language == LanguageVersion.ILI24
                && from == 0
                && to == 1);
    }

    /**
     * Returns empty for names outside the predefined set. The context must have an indexed
     * declaration, because its language selects the domain variant.
     */
    Optional<SymbolId> builtinOidDomain(SymbolId context, String name) {
        if (!Set.of(
            "INTERLIS.NOOID",
            "INTERLIS.ANYOID",
            "INTERLIS.I32OID",
            "INTERLIS.STANDARDOID",
            "INTERLIS.UUIDOID"
        ).contains(name)) return Optional.empty();

        var language = index.byId(context).orElseThrow().language();

        // ILI23 has no NOOID domain.
        if (name.equals("INTERLIS.NOOID")
                && language == LanguageVersion.ILI23) return Optional.empty();

        // The id encodes language and name, so each domain is created once per language; later
        // calls find it through hasSymbol.
        var id = new SymbolId("predefined:" + language + ":domain:" + name);
        if (state.hasSymbol(id)) return Optional.of(id);

        // In ILI24 the concrete domains get ANYOID as base and ANYOID gets NOOID, each created
        // first through recursion; ILI23 domains and NOOID have no base.
        Optional<SymbolId> base =
            language == LanguageVersion.ILI23 || name.equals("INTERLIS.NOOID")
                ? Optional.empty()
                : builtinOidDomain(
                    context,
                    name.equals("INTERLIS.ANYOID")
                        ? "INTERLIS.NOOID"
                        : "INTERLIS.ANYOID"
                );

        var origin = new Origin.PredefinedOrigin(language, name);

        // I32OID is numeric, UUIDOID is UUID, STANDARDOID is text, and NOOID and ANYOID fall
        // through to ANY.
        OidKind kind =
            name.equals("INTERLIS.I32OID")
                ? OidKind.NUMERIC
                : name.equals("INTERLIS.UUIDOID")
                    ? OidKind.UUID
                    : name.equals("INTERLIS.STANDARDOID")
                        ? OidKind.TEXT
                        : OidKind.ANY;

        Optional<TypeId> carrier = Optional.empty();
        // Concrete kinds get a value type as carrier: numbers from 0 to 2147483647, or text of
        // length 36 for UUID and 16 for STANDARDOID. ANY kinds get none.
        if (kind != OidKind.ANY) {
            var value = typeBindings.get().nextTypeId();
            typeBindings.get().defineType(
                kind == OidKind.NUMERIC
                    ? new NumericType(
                        value,
                        origin,
                        NumericRange.of(
                            DecimalLiteral.parse("0"),
                            DecimalLiteral.parse("2147483647")
                        )
                    )
                    : new TextType(
                        value,
                        origin,
                        TextKind.TEXT,
                        OptionalInt.of(
                            kind == OidKind.UUID ? 36 : 16
                        )
                    )
            );
            carrier = Optional.of(value);
        }

        // The OidType is defined after its carrier and bound to the id before the domain symbol is
        // defined, so the type already exists when the symbol enters the graph.
        var type = typeBindings.get().nextTypeId();
        typeBindings.get().defineType(
            new OidType(type, origin, kind, carrier)
        );
        typeBindings.get().bindDeclaredType(id, type);
        base.ifPresent(b -> inheritance.get().bindBase(id, b));

        defineOidDomain.accept(new DomainSymbol(
            new SymbolHeader(
                id,
                SymbolKind.DOMAIN,
                DeclaredName.synthetic(name),
                Optional.empty(),
                0,
                origin,
                Optional.empty(),
                language,
                Documentation.empty(),
                MetaAttributeSet.empty(),
                language == LanguageVersion.ILI24
                    && name.equals("INTERLIS.ANYOID")
                    ? Set.of(Modifier.ABSTRACT)
                    : Set.of(),
                List.of()
            ),
            type,
            base,
            false
        ));

        return Optional.of(id);
    }
}
