/*
 * Turns indexed declarations into published semantic symbols and checks the declaration-level
 * rules that apply while doing so. buildModel handles one model at a time, and
 * bindTransferNamespaces is a later pass over all defined models that settles the namespace of
 * translated models. buildSymbol is the memoizing entry point for every other declaration kind. It
 * dispatches through bindDeclaration to the per-kind builders here or to collaborator binders, and
 * these call buildSymbol again for children, owners and base associations. Every builder reads
 * from and publishes into the shared state graph and creates its SymbolHeader through header.
 * validateTypeNamespaces is a separate pass whose base-scope check reads base links from state.
 */
package guru.interlis.compiler.internal;

import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.diagnostics.RelatedLocation;
import guru.interlis.model.AssociationSymbol;
import guru.interlis.model.AttributeSymbol;
import guru.interlis.model.Cardinality;
import guru.interlis.model.CardinalityUpper;
import guru.interlis.model.ClassSymbol;
import guru.interlis.model.CollectionType;
import guru.interlis.model.DeclaredName;
import guru.interlis.model.Documentation;
import guru.interlis.model.DomainSymbol;
import guru.interlis.model.EnumElementSymbol;
import guru.interlis.model.EnumerationType;
import guru.interlis.model.EnumerationValue;
import guru.interlis.model.ExpressionId;
import guru.interlis.model.FunctionParameter;
import guru.interlis.model.FunctionSymbol;
import guru.interlis.model.GeometryKind;
import guru.interlis.model.GeometryType;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.MetaAttributeSet;
import guru.interlis.model.MetadataBasketSymbol;
import guru.interlis.model.ModelImport;
import guru.interlis.model.ModelKind;
import guru.interlis.model.ModelOptions;
import guru.interlis.model.ModelSymbol;
import guru.interlis.model.ModelTranslation;
import guru.interlis.model.Modifier;
import guru.interlis.model.ObjectArgumentType;
import guru.interlis.model.Origin;
import guru.interlis.model.ParameterSymbol;
import guru.interlis.model.ReferenceType;
import guru.interlis.model.ReferenceUsage;
import guru.interlis.model.RoleSymbol;
import guru.interlis.model.RoleTarget;
import guru.interlis.model.StructureSymbol;
import guru.interlis.model.StructureValueType;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolHeader;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.SyntheticReason;
import guru.interlis.model.TopicSymbol;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeId;
import guru.interlis.model.UnsupportedSymbol;
import guru.interlis.model.ViewSymbol;
import guru.interlis.model.internal.TypeCompatibility;
import guru.interlis.source.SourceRange;
import guru.interlis.syntax.AssociationDeclarationSyntax;
import guru.interlis.syntax.AttributeDeclarationSyntax;
import guru.interlis.syntax.ClassDeclarationSyntax;
import guru.interlis.syntax.ExpressionSyntax;
import guru.interlis.syntax.FunctionDeclarationSyntax;
import guru.interlis.syntax.ImportSyntax;
import guru.interlis.syntax.MetadataBasketDeclarationSyntax;
import guru.interlis.syntax.ModelSyntax;
import guru.interlis.syntax.NameSyntax;
import guru.interlis.syntax.ParameterDeclarationSyntax;
import guru.interlis.syntax.RoleDeclarationSyntax;
import guru.interlis.syntax.SourceMetadata;
import guru.interlis.syntax.StructureDeclarationSyntax;
import guru.interlis.syntax.TopicSyntax;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

final class DeclarationBindings {
    /**
     * Shared symbol graph. Builders read published symbols, declared types and base links from it,
     * and publish results with defineSymbol or replaceSymbol.
     */
    private final SemanticGraphRead.Symbols state;
    private final SemanticWork work;
    private final IndexedDeclarations index;
    private final SemanticDiagnostics diagnostics;
    private final NameResolver resolver;
    private final Closure closure;
    private final OverlayBindings overlays;
    private final UnitBindings units;
    private final LineForms lineForms;
    private final MetadataBindings metadata;
    private final GenericBindings generics;
    private final ConstraintBindings constraints;
    private final GraphicBuilder graphics;
    private final ViewBuilder views;
    private final NameBindings names;
    private final InheritanceBindings inheritance;
    private final ReferenceBindings references;
    private final TypeBindings typeBindings;
    private final ExpressionBindings expressions;

    /**
     * Tracks declarations that buildSymbol is currently building. The outermost call inserts an
     * empty marker and removes it when it finishes. A nested call for the same id stores the
     * symbol it produced, so the outer call can recognise that symbol as provisional and replace
     * it.
     */
    private final Map<SymbolId, Optional<Symbol>> provisionalSymbols = new HashMap<>();
    /**
     * Ids of associations whose buildAssociation has not yet finished building its children. A
     * base found in this set means the inheritance chain leads back to an association under
     * construction.
     */
    private final Set<SymbolId> buildingAssociations = new HashSet<>();
    /**
     * Roles whose derivation is being bound. A derivation path that reaches its own role asks for
     * that role again; the nested request builds it without the derivation, and the outer call's
     * symbol then replaces that provisional one.
     */
    private final Set<SymbolId> derivingRoles = new HashSet<>();
    /**
     * First declaration seen per model name. The map persists across buildModel calls, so a
     * duplicate is found whichever model is built first.
     */
    private final Map<String, DeclInfo> modelNames = new LinkedHashMap<>();

    /**
     * Only stores the collaborators; no binding happens until one of the methods below is called.
     */
    DeclarationBindings(SemanticGraphRead.Symbols state, SemanticWork work, IndexedDeclarations index,
            SemanticDiagnostics diagnostics, NameResolver resolver, Closure closure, OverlayBindings overlays,
            UnitBindings units, LineForms lineForms, MetadataBindings metadata, GenericBindings generics,
            ConstraintBindings constraints, GraphicBuilder graphics, ViewBuilder views, NameBindings names,
            InheritanceBindings inheritance, ReferenceBindings references, TypeBindings typeBindings,
            ExpressionBindings expressions) {
        this.state = state;
        this.work = work;
        this.index = index;
        this.diagnostics = diagnostics;
        this.resolver = resolver;
        this.closure = closure;
        this.overlays = overlays;
        this.units = units;
        this.lineForms = lineForms;
        this.metadata = metadata;
        this.generics = generics;
        this.constraints = constraints;
        this.graphics = graphics;
        this.views = views;
        this.names = names;
        this.inheritance = inheritance;
        this.references = references;
        this.typeBindings = typeBindings;
        this.expressions = expressions;
    }

    /**
     * Runs two passes over declarations in declaration order. The first pass fills one name table
     * per owning scope, limited to type kinds that have both an owner and a name range. The second
     * pass uses the finished tables to look up each name in enclosing scopes and, unless EXTENDED,
     * in the owner's base chain. Because the second pass starts only after all tables are
     * complete, a shadowing name is found even when the enclosing declaration appears later in
     * source.
     */
    void validateTypeNamespaces() {
        Set<SymbolKind> typeKinds = DeclarationNamespaces.TYPE_KINDS;
        // Maps each owning scope id to its type names. Insertion order follows declaration order,
        // so the first declaration of a name is the one stored.
        LinkedHashMap<SymbolId, Map<String, DeclInfo>> names = new LinkedHashMap<>();
        // Sorting by order keeps the earliest declaration in each table, so a duplicate is always
        // reported at the later site, with the earlier one as the related location.
        List<DeclInfo> declarations = index.all().stream().sorted(
                Comparator.comparingInt(DeclInfo::order)).toList();
        for (DeclInfo declaration : declarations) {
            work.checkpoint();
            // Declarations without an owner cannot be placed in a scope, and those without a name
            // range cannot serve as a related location. Non-type kinds are outside this check.
            if (declaration.owner().isEmpty() || declaration.nameRange().isEmpty()
                    || !typeKinds.contains(declaration.kind())) {
                continue;
            }
            Map<String, DeclInfo> scope = names.computeIfAbsent(
                    declaration.owner().orElseThrow(), ignored -> new LinkedHashMap<>());
            DeclInfo prior = scope.putIfAbsent(declaration.name(), declaration);
            if (prior != null) {
                emitNamespaceRule(declaration, prior,
                        "type names must be unique in their declaring scope",
                        "SCOPE_TYPE_NAME_UNIQUE");
            }
        }
        for (DeclInfo declaration : declarations) {
            work.checkpoint();
            if (declaration.owner().isEmpty() || declaration.nameRange().isEmpty()
                    || !typeKinds.contains(declaration.kind())) {
                continue;
            }
            SymbolId owner = declaration.owner().orElseThrow();
            // The walk starts at the owner's owner, because the owner's own scope was already
            // covered by the first pass. Example: for a type owned by topic T, which is owned by
            // model M, the walk checks M's table, then M's owner, and so on.
            Optional<SymbolId> outer = index.byId(owner).flatMap(DeclInfo::owner);
            while (outer.isPresent()) {
                work.checkpoint();
                // A missing table is treated as an empty one. The break keeps the report to the
                // nearest enclosing clash only.
                DeclInfo prior = names.getOrDefault(outer.orElseThrow(), Map.of()).get(declaration.name());
                if (prior != null) {
                    emitNamespaceRule(declaration, prior,
                            "local type names must not shadow an enclosing type name",
                            "SCOPE_OUTER_TYPE_NAME");
                    break;
                }
                outer = index.byId(outer.orElseThrow()).flatMap(DeclInfo::owner);
            }
            // EXTENDED declarations may reuse an inherited name, so only the others are compared
            // with base scopes. seen ends the walk if the base links form a cycle.
            if (!declaration.modifiers().contains(Modifier.EXTENDED)) {
                HashSet<SymbolId> seen = new HashSet<>();
                // The walk starts at the owner's base. Example: a type in topic T2, which extends
                // T1, is compared with the names declared directly in T1, then with those in T1's
                // base.
                SymbolId inherited = state.baseOf(owner);
                while (inherited != null && seen.add(inherited)) {
                    work.checkpoint();
                    DeclInfo prior = names.getOrDefault(inherited, Map.of()).get(declaration.name());
                    if (prior != null) {
                        emitNamespaceRule(declaration, prior,
                                "inherited type names require an explicit EXTENDED declaration",
                                "SCOPE_INHERITED_TYPE_NAME");
                        break;
                    }
                    inherited = state.baseOf(inherited);
                }
            }
        }
    }

    /**
     * Reports the rule at the later declaration and attaches the earlier declaration's name range.
     * orElseThrow cannot fail here, because only declarations with a name range enter the tables.
     */
    private void emitNamespaceRule(DeclInfo declaration, DeclInfo prior, String rule, String reason) {
        RelatedLocation related = new RelatedLocation(prior.nameRange().orElseThrow(),
                "diagnostic.related.conflictingDeclaration",
                List.of(new DiagnosticArgument.IdentifierArgument("name", prior.name())));
        diagnostics.emitRule(declaration, rule, reason, List.of(related));
    }

    /**
     * Checks one model declaration and defines its ModelSymbol. Children are listed only by id and
     * are not built here. The namespace stored here is provisional for translated models, because
     * bindTransferNamespaces later replaces the symbol. All rule checks run before the symbol is
     * defined, and none of them stops it from being defined.
     */
    void buildModel(IndexedDeclarations.ModelEntry entry) {
        DeclInfo decl = entry.declaration();
        ModelSyntax modelSyntax = entry.model().syntax();
        try {
            String issuer = modelSyntax.issuer();
            // Issuers longer than 1023 characters or containing non-ASCII characters are rejected
            // by throwing the same URISyntaxException that the URI parser throws, so one catch
            // reports every kind of failure.
            if (issuer.length() > 1023 || issuer.chars().anyMatch(c -> c > 127)) {
                throw new java.net.URISyntaxException(issuer, "issuer outside URI character/length profile");
            }
            new java.net.URI(issuer);
        } catch (java.net.URISyntaxException invalid) {
            diagnostics.emitRule(decl, "model issuer must be an ASCII URI reference of at most 1023 characters",
                    "MODEL_ISSUER");
        }
        // An absent END name is not reported; only a present name that differs is.
        if (modelSyntax.endName().isPresent()
                && !modelSyntax.endName().orElseThrow().equals(modelSyntax.name())) {
            diagnostics.emitRule(decl, "MODEL end name does not match declaration", "MODEL_END_NAME");
        }
        if (modelSyntax.modelKind() == ModelKind.SYMBOLOGY
                && modelSyntax.languageVersion() == LanguageVersion.ILI23 && !modelSyntax.contracted()) {
            diagnostics.emitRule(decl, "SYMBOLOGY MODEL requires CONTRACTED in INTERLIS 2.3",
                    "SYMBOLOGY_CONTRACTED");
        }
        // In TYPE models every direct child is tested. Each child that is not allowed is reported
        // at the child, not at the model.
        if (modelSyntax.modelKind() == ModelKind.TYPE) {
            for (DeclInfo child : index.children(decl.id())) {
                work.checkpoint();
                // Topics, parameters, non-REFSYSTEM baskets and concrete classes are not type definitions
                boolean allowed = !Set.of(SymbolKind.TOPIC, SymbolKind.PARAMETER).contains(child.kind())
                        && (child.kind() != SymbolKind.METADATA_BASKET
                        || (child.syntax() instanceof MetadataBasketDeclarationSyntax basket
                        && basket.basketKind() == MetadataBasketSymbol.Kind.REFSYSTEM))
                        && (child.kind() != SymbolKind.CLASS || child.modifiers().contains(Modifier.ABSTRACT));
                if (!allowed) {
                    diagnostics.emitRule(child, "TYPE MODEL may only declare type definitions", "TYPE_MODEL_CONTENT");
                }
            }
        }
        // Only models inside the selected closure take part in the name check. The id comparison
        // stops a repeated buildModel call for the same declaration from reporting itself.
        if (closure.models().contains(entry.model())) {
            DeclInfo previousModel = modelNames.putIfAbsent(modelSyntax.name(), decl);
            if (previousModel != null && !previousModel.id().equals(decl.id())) {
                diagnostics.emitRule(decl, "model name must be unique in the selected closure", "MODEL_NAME_UNIQUE");
            }
        }
        Set<String> parameterNames = new LinkedHashSet<>();
        for (DeclInfo child : index.children(decl.id())) {
            // The first use of a parameter name passes, and every later repeat is reported at that
            // child.
            if (child.kind() == SymbolKind.PARAMETER && !parameterNames.add(child.name())) {
                diagnostics.emitRule(child, "runtime parameter name must be unique in its model",
                        "PARAMETER_NAME_UNIQUE");
            }
        }
        // Domains and topics share one name set, so a DOMAIN and a TOPIC with the same name in one
        // model also conflict. Class names are checked separately, once per topic.
        Set<String> modelLevelNames = new LinkedHashSet<>();
        for (DeclInfo child : index.children(decl.id())) {
            work.checkpoint();
            if ((child.kind() == SymbolKind.DOMAIN || child.kind() == SymbolKind.TOPIC)
                    && !modelLevelNames.add(child.name())) {
                diagnostics.emitRule(child, "topic/domain name must be unique in a model",
                        "MODEL_MEMBER_NAME_UNIQUE");
            }
            if (child.kind() == SymbolKind.TOPIC) {
                Set<String> classNames = new LinkedHashSet<>();
                for (DeclInfo topicChild : index.children(child.id())) {
                    work.checkpoint();
                    if (topicChild.kind() == SymbolKind.CLASS && !classNames.add(topicChild.name())) {
                        diagnostics.emitRule(topicChild, "class name must be unique in a topic",
                                "TOPIC_CLASS_NAME_UNIQUE");
                    }
                }
            }
        }
        // Members are the ids of all direct children in index order, whatever their kind.
        List<SymbolId> members = index.children(decl.id()).stream().map(DeclInfo::id).toList();
        List<ModelImport> imports = new ArrayList<>();
        // Each import site is matched to the closure's import edge by importer source, importer
        // declaration offset and the site's range. The target model is then looked up in the
        // index. A site with no matching edge, or a target not in the index, is kept with an empty
        // target.
        for (ImportSyntax site : entry.model().syntax().imports()) {
            work.checkpoint();
            SymbolId target = null;
            for (Closure.ImportEdge edge : closure.importEdges()) {
                work.checkpoint();
                if (edge.importer().sourceId().equals(entry.model().sourceId())
                        && edge.importer().declarationOffset() == entry.model().declarationOffset()
                        && edge.site().range().equals(site.range())) {
                    target = index.findModelId(edge.target().name(), edge.target().declarationOffset(),
                            edge.target().sourceId()).orElse(null);
                    break;
                }
            }
            // An INTERLIS import always points at the id that PredefinedModels.ensure returns for
            // this declaration's language, replacing any target found through the edges.
            if (site.modelName().equals("INTERLIS")) {
                target = PredefinedModels.ensure(state, entry.declaration().language());
            }
            imports.add(new ModelImport(site.modelName(), site.unqualified(), site.range(),
                    Optional.ofNullable(target)));
        }
        ModelOptions modelOptions = entry.model().syntax().options();
        // A CHARSET value that CharacterSets.canonical does not recognise is reported at the
        // option's own range, which is taken by casting the option's origin to a declared origin.
        modelOptions.characterSet().ifPresent(option -> {
            if (CharacterSets.canonical(option.value()).isEmpty()) {
                diagnostics.emitRule(decl, "CHARSET name is not registered by IANA",
                        "MODEL_CHARSET", ((Origin.DeclaredOrigin) option.origin()).range());
            }
        });
        // The value is parsed first. The empty string and the two reserved XML namespaces are then
        // rejected by throwing the same exception type, so parse errors and reserved values share
        // one diagnostic.
        modelOptions.xmlNamespace().ifPresent(option -> {
            try {
                new URI(option.value());
                if (option.value().isEmpty() || option.value().equals("http://www.w3.org/2000/xmlns/")
                        || option.value().equals("http://www.w3.org/XML/1998/namespace")) {
                    throw new URISyntaxException(option.value(), "reserved or empty namespace");
                }
            } catch (URISyntaxException invalid) {
                diagnostics.emitRule(decl, "XMLNS must be a nonempty, unreserved namespace URI reference",
                        "MODEL_XMLNS", ((Origin.DeclaredOrigin) option.origin()).range());
            }
        });
        ModelSyntax syntax = entry.model().syntax();
        // A translated model starts with a ModelTranslation built from the source text, the
        // translation version and the language, with an empty optional and an empty list for its
        // remaining parts. overlays.translation may then replace it for this declaration id.
        Optional<ModelTranslation> translation = syntax.translationSource()
                .map(source -> new ModelTranslation(source.text(), syntax.translationVersion(),
                        syntax.language(), Optional.empty(), List.of()));
        translation = overlays.translation(decl.id(), translation);
        state.defineSymbol(new ModelSymbol(header(decl), syntax.modelKind(), syntax.contracted(),
                entry.model().version(), syntax.issuer(), imports, members, translation,
                syntax.options(), modelNamespace(syntax)));
    }

    /**
     * INTERLIS 2.3 models all share one fixed namespace. Other versions use an explicit XMLNS
     * option when one is present. Otherwise they use the fixed 2.4 prefix followed by the model
     * name, so a model named Base gets a namespace ending in /Base.
     */
    private String modelNamespace(ModelSyntax syntax) {
        return syntax.languageVersion() == LanguageVersion.ILI23
                ? "http://www.interlis.ch/INTERLIS2.3"
                : syntax.options().xmlNamespace().map(ModelOptions.TextValue::value)
                        .orElse("http://www.interlis.ch/xtf/2.4/" + syntax.name());
    }

    /**
     * Runs after all models are defined. For each translated model it follows translation source
     * targets to the end of the chain and copies that model's transfer namespace, so a translation
     * uses the namespace of the model it translates. Example: if C translates B and B translates
     * A, C gets A's namespace. List.copyOf takes a snapshot before any symbol is replaced inside
     * the loop.
     */
    void bindTransferNamespaces() {
        for (Symbol symbol : List.copyOf(state.symbolsInBuildOrder())) {
            if (!(symbol instanceof ModelSymbol model) || model.translation().isEmpty()) continue;
            Set<SymbolId> seen = new HashSet<>();
            ModelSymbol original = model;
            // The walk stops at a model with no resolved source target, or at a target that is not
            // a ModelSymbol. It also stops when seen detects a translation cycle, and original
            // then stays at the model where the cycle closes.
            while (original.translation().flatMap(ModelTranslation::sourceTarget).isPresent()
                    && seen.add(original.id())) {
                work.checkpoint();
                Symbol next = state.symbol(original.translation().orElseThrow().sourceTarget().orElseThrow());
                if (!(next instanceof ModelSymbol base)) break;
                original = base;
            }
            String namespace = original.transferNamespace();
            // An explicit XMLNS on the translated model must equal the namespace found for the
            // original. The model is still given the original's namespace even when the conflict
            // is reported.
            if (model.options().xmlNamespace().filter(value -> !value.value().equals(namespace)).isPresent()) {
                diagnostics.emitRule(index.byId(model.id()).orElseThrow(),
                        "translated XMLNS conflicts with the original transfer namespace",
                        "TRANSLATION_XMLNS");
            }
            state.replaceSymbol(new ModelSymbol(model.header(), model.modelKind(), model.contracted(),
                    model.modelVersion(), model.issuer(), model.imports(), model.members(),
                    model.translation(), model.options(), namespace));
        }
    }

    /**
     * Builds a non-model declaration at most once and publishes it. Collaborators and builders
     * call it to make sure owners, children or bases exist before they read them from state.
     * Nested calls for the same id are handled through provisionalSymbols, and the outermost
     * result always ends up published.
     */
    Symbol buildSymbol(DeclInfo decl) {
        work.checkpoint();
        SymbolId id = decl.id();
        Symbol existing = state.symbol(id);
        // An already published symbol is returned unchanged. This is what makes repeated requests
        // from several builders cheap and consistent.
        if (existing != null) return existing;
        // outermost is false when this id is already being built further up the call stack, which
        // means a recursive request for the same declaration.
        boolean outermost = provisionalSymbols.putIfAbsent(id, Optional.empty()) == null;
        try {
            Symbol symbol = bindDeclaration(decl);
            // Every binder must return the symbol for the requested declaration; any other id is
            // treated as an internal error.
            if (!id.equals(symbol.id())) {
                throw new IllegalStateException("Binder returned a different declaration: " + id);
            }
            // There are three cases. If nothing is published yet, the symbol is defined. If the
            // published symbol is the provisional one left by a nested call, the outer result
            // replaces it. If the binder published this very instance itself, nothing more is
            // done.
            Symbol published = state.symbol(id);
            if (published != symbol) {
                if (published != null && provisionalSymbols.get(id).orElse(null) == published) {
                    state.replaceSymbol(symbol);
                } else {
                    state.defineSymbol(symbol);
                }
            }
            // Only a nested call leaves its result in the map, for the enclosing call to compare
            // against. The outermost call removes the entry in finally, so the map is cleared even
            // when binding throws.
            if (!outermost) provisionalSymbols.put(id, Optional.of(symbol));
            return symbol;
        } finally {
            if (outermost) provisionalSymbols.remove(id);
        }
    }

    /**
     * Dispatches on the declaration kind to the builder responsible for it. MODEL is rejected,
     * because models go through buildModel.
     */
    private Symbol bindDeclaration(DeclInfo decl) {
        return switch (decl.kind()) {
            case MODEL -> throw new IllegalStateException("model symbols are built separately");
            case TOPIC -> buildTopic(decl);
            case CLASS -> buildClass(decl);
            case STRUCTURE -> buildStructure(decl);
            case ASSOCIATION -> buildAssociation(decl);
            case DOMAIN -> buildDomain(decl);
            case UNIT -> units.buildUnit(decl);
            case LINE_FORM -> lineForms.buildForm(decl);
            case METADATA_BASKET -> metadata.basket(decl);
            case METAOBJECT -> metadata.object(decl);
            case FUNCTION -> buildFunction(decl);
            case PARAMETER -> buildParameter(decl);
            case CONTEXT -> generics.buildContext(decl);
            case ATTRIBUTE -> buildAttribute(decl);
            case ROLE -> buildRole(decl);
            case CONSTRAINT -> constraints.buildConstraint(decl);
            case ENUM_ELEMENT -> buildEnumElement(decl);
            case UNSUPPORTED -> buildUnsupported(decl);
            case GRAPHIC -> graphics.build(decl);
            case DRAWING_RULE -> {
                // DRAWING_RULE has no builder of its own. It builds the owning declaration and
                // returns whatever state then holds for the rule's id.
                buildSymbol(index.byId(decl.owner().orElseThrow()).orElseThrow());
                yield state.symbol(decl.id());
            }
            case VIEW -> views.build(decl);
            case VIEW_BASE -> views.buildBase(decl);
        };
    }

    /**
     * Builds every child first, so the later checks can read the derived classes from state. It
     * then resolves and binds the base topic and compares this topic with the base topic's
     * published members. The base-topic checks run only when the base's TopicSymbol is already in
     * state, because this method does not build the base. Dependencies and deferred generics are
     * resolved last.
     */
    private TopicSymbol buildTopic(DeclInfo decl) {
        TopicSyntax syntax = (TopicSyntax) decl.syntax();
        for (DeclInfo child : index.children(decl.id())) {
            work.checkpoint();
            buildSymbol(child);
        }
        if (syntax.endName().isPresent() && !syntax.endName().orElseThrow().equals(syntax.name())) {
            diagnostics.emitRule(decl, "TOPIC end name does not match declaration", "TOPIC_END_NAME");
        }
        Optional<SymbolId> base = syntax.baseTopic().flatMap(baseName -> {
            // The resolution is recorded for deferred ambiguity handling before ambiguity or a
            // missing target is reported. Only a resolved target becomes the base.
            NameResolver.Resolution baseResolution = resolver.resolve(decl.id(), baseName, Set.of(SymbolKind.TOPIC));
            references.deferBaseAmbiguity(decl, baseName, baseResolution);
            if (baseResolution.status() == NameResolver.Status.AMBIGUOUS) {
                names.reportAmbiguity(baseName, baseResolution);
            } else if (baseResolution.status() == NameResolver.Status.UNRESOLVED) {
                diagnostics.unresolved(baseName);
            }
            return baseResolution.target();
        });
        base.ifPresent(baseId -> inheritance.bindBase(decl.id(), baseId));
        // The FINAL check runs on the resolved base id through inheritance.isFinalDeclaration,
        // independently of whether the base symbol is published.
        if (base.filter(inheritance::isFinalDeclaration).isPresent()) {
            diagnostics.emitRule(decl, "cannot extend FINAL topic", "TOPIC_FINAL");
        }
        if (base.isPresent() && state.symbol(base.orElseThrow()) instanceof TopicSymbol baseTopic) {
            // abstractBase becomes true if the base topic is ABSTRACT or if any of its published
            // classes is ABSTRACT.
            boolean abstractBase = baseTopic.header().modifiers().contains(Modifier.ABSTRACT);
            for (SymbolId member : baseTopic.members()) {
                work.checkpoint();
                if (state.symbol(member) instanceof ClassSymbol baseClass
                        && baseClass.header().modifiers().contains(Modifier.ABSTRACT)) {
                    abstractBase = true;
                }
            }
            // Domain names of the base topic's published members. A domain declared here with one
            // of these names is reported as a conflict with an inherited member.
            Set<String> baseDomains = new LinkedHashSet<>();
            for (SymbolId member : baseTopic.members()) {
                work.checkpoint();
                if (state.symbol(member) instanceof DomainSymbol domain) baseDomains.add(domain.name().value());
            }
            for (DeclInfo child : index.children(decl.id())) {
                work.checkpoint();
                if (child.kind() == SymbolKind.DOMAIN && baseDomains.contains(child.name())) {
                    diagnostics.emitRule(child, "domain name conflicts with an inherited topic member",
                            "INHERITED_NAME_CONFLICT");
                }
            }
            // baseHasConcrete looks at the base declaration's index children rather than at
            // published symbols. Any STRUCTURE or any non-ABSTRACT CLASS counts as concrete.
            boolean baseHasConcrete = base.flatMap(index::byId).map(baseDecl -> {
                for (DeclInfo nested : index.children(baseDecl.id())) {
                    work.checkpoint();
                    if (nested.kind() == SymbolKind.STRUCTURE) return true;
                    if (nested.kind() == SymbolKind.CLASS && !nested.modifiers().contains(Modifier.ABSTRACT)) {
                        return true;
                    }
                }
                return false;
            }).orElse(false);
            // Derived content means any child, any OID rule or any deferred generic. Example: a
            // non-abstract topic with an empty body extends an abstract topic whose only class is
            // abstract; this is reported. Adding one class or marking the topic ABSTRACT clears
            // it.
            boolean derivedHasContent = !index.children(decl.id()).isEmpty()
                    || (decl.syntax() instanceof TopicSyntax topicSyntax && !topicSyntax.oidRules().isEmpty())
                    || !syntax.deferredGenerics().isEmpty();
            if (abstractBase && !derivedHasContent && !baseHasConcrete
                    && !syntax.modifiers().contains(Modifier.ABSTRACT)) {
                diagnostics.emitRule(decl, "empty topic extending an abstract topic must be abstract",
                        "ABSTRACT_TOPIC_EXTENSION");
            }
            // Derived classes that have a base are matched by name with the base topic's classes.
            // For each name match, a derived class without EXTENDED and a base class that is
            // itself EXTENDED are both reported.
            for (DeclInfo child : index.children(decl.id())) {
                work.checkpoint();
                if (child.kind() == SymbolKind.CLASS
                        && state.symbol(child.id()) instanceof ClassSymbol derivedClass
                        && !derivedClass.baseType().isEmpty()) {
                    for (SymbolId member : baseTopic.members()) {
                        work.checkpoint();
                        if (state.symbol(member) instanceof ClassSymbol baseClass
                                && baseClass.name().equals(derivedClass.name())) {
                            if (!child.modifiers().contains(Modifier.EXTENDED)) {
                                diagnostics.emitRule(child,
                                        "class in an extending topic may not extend the same-named base class without EXTENDED",
                                        "TOPIC_CLASS_EXTENSION");
                            }
                            if (baseClass.header().modifiers().contains(Modifier.EXTENDED)) {
                                diagnostics.emitRule(child, "cannot extend a class marked EXTENDED",
                                        "EXTENDED_BASE_CLASS");
                            }
                        }
                    }
                }
            }
        }
        // An unresolved dependency is reported and left out of the list, but its resolution is
        // still recorded as a type use.
        List<SymbolId> dependencies = new ArrayList<>();
        for (NameSyntax dependency : syntax.dependencies()) {
            work.checkpoint();
            NameResolver.Resolution resolution = resolver.resolve(decl.id(), dependency, Set.of(SymbolKind.TOPIC));
            Optional<SymbolId> resolved = resolution.target();
            if (resolved.isEmpty()) {
                diagnostics.unresolved(dependency);
            }
            resolved.ifPresent(dependencies::add);
            references.recordResolution(decl, dependency, resolution, ReferenceUsage.TYPE_USE);
        }
        // Classes and domains share one name set inside the topic, so a class and a domain with
        // the same name also conflict.
        Set<String> memberNames = new LinkedHashSet<>();
        for (DeclInfo child : index.children(decl.id())) {
            work.checkpoint();
            if ((child.kind() == SymbolKind.CLASS || child.kind() == SymbolKind.DOMAIN)
                    && !memberNames.add(child.name())) {
                diagnostics.emitRule(child, "name conflict in topic", "TOPIC_MEMBER_NAME");
            }
        }
        // In a non-abstract topic, each ABSTRACT class needs a non-abstract class in the same
        // topic whose base chain contains it. The rule is reported at the topic, once for each
        // abstract class that lacks such a class.
        if (!syntax.modifiers().contains(Modifier.ABSTRACT)) {
            List<DeclInfo> classes = index.children(decl.id()).stream()
                    .filter(child -> child.kind() == SymbolKind.CLASS).toList();
            for (DeclInfo child : classes) {
                work.checkpoint();
                if (child.modifiers().contains(Modifier.ABSTRACT) && classes.stream().noneMatch(candidate ->
                        !candidate.modifiers().contains(Modifier.ABSTRACT)
                                && inheritance.baseChain(candidate.id()).contains(child.id()))) {
                    diagnostics.emitRule(decl, "abstract class requires an abstract topic or a concrete specialization",
                            "ABSTRACT_TOPIC");
                }
            }
        }
        List<SymbolId> members = index.children(decl.id()).stream().map(DeclInfo::id).toList();
        List<SymbolId> deferred = new ArrayList<>();
        // Deferred generics must bind to domains. The error list passed in is a fresh list that is
        // not read afterwards.
        for (NameSyntax name : syntax.deferredGenerics()) {
            names.bindTarget(decl, name, Set.of(SymbolKind.DOMAIN), ReferenceUsage.TYPE_USE, new ArrayList<>())
                    .ifPresent(deferred::add);
        }
        return new TopicSymbol(header(decl), base, members, dependencies, deferred, List.of());
    }

    /**
     * Takes the base from inheritance.objectInheritanceBase and then builds every child.
     * Attributes, roles and parameters become members, and constraints are kept in a separate
     * list.
     */
    private ClassSymbol buildClass(DeclInfo decl) {
        ClassDeclarationSyntax syntax = (ClassDeclarationSyntax) decl.syntax();
        if (syntax.endName().isPresent() && !syntax.endName().orElseThrow().equals(syntax.name())) {
            diagnostics.emitRule(decl, "CLASS end name does not match declaration", "CLASS_END_NAME");
        }
        Optional<SymbolId> base = inheritance.objectInheritanceBase(decl.id());
        for (DeclInfo child : index.children(decl.id())) {
            work.checkpoint();
            buildSymbol(child);
        }
        List<SymbolId> members = index.children(decl.id()).stream()
                .filter(declared -> declared.kind() == SymbolKind.ATTRIBUTE
                        || declared.kind() == SymbolKind.ROLE || declared.kind() == SymbolKind.PARAMETER)
                .map(DeclInfo::id).toList();
        List<SymbolId> constraints = index.children(decl.id()).stream()
                .filter(declared -> declared.kind() == SymbolKind.CONSTRAINT).map(DeclInfo::id).toList();
        // Runs after the children are built and reads each attribute's declared type from state.
        // An attribute with no declared type is skipped.
        for (SymbolId member : members) {
            work.checkpoint();
            DeclInfo memberDecl = index.byId(member).orElse(null);
            if (memberDecl != null && memberDecl.kind() == SymbolKind.ATTRIBUTE) {
                TypeId typeId = state.declaredType(member);
                // For any language version other than ILI24, an attribute whose declared type is a
                // ReferenceType is reported when it appears in a class.
                if (decl.language() != LanguageVersion.ILI24 && typeId != null
                        && state.type(typeId) instanceof ReferenceType) {
                    diagnostics.emitRule(memberDecl, "reference attribute is only allowed in a structure",
                            "REFERENCE_ATTRIBUTE_CLASS");
                }
            }
        }
        return new ClassSymbol(header(decl), base, members, constraints);
    }

    /**
     * Uses the same base lookup, child building and member/constraint split as buildClass, without
     * the end-name and reference-attribute checks.
     */
    private StructureSymbol buildStructure(DeclInfo decl) {
        StructureDeclarationSyntax syntax = (StructureDeclarationSyntax) decl.syntax();
        Optional<SymbolId> base = inheritance.objectInheritanceBase(decl.id());
        for (DeclInfo child : index.children(decl.id())) {
            work.checkpoint();
            buildSymbol(child);
        }
        List<SymbolId> members = index.children(decl.id()).stream()
                .filter(declared -> declared.kind() == SymbolKind.ATTRIBUTE
                        || declared.kind() == SymbolKind.ROLE || declared.kind() == SymbolKind.PARAMETER)
                .map(DeclInfo::id).toList();
        List<SymbolId> constraints = index.children(decl.id()).stream()
                .filter(declared -> declared.kind() == SymbolKind.CONSTRAINT).map(DeclInfo::id).toList();
        return new StructureSymbol(header(decl), base, members, constraints);
    }

    /**
     * Resolves the base from an explicit base name or, for an EXTENDED association, from a
     * same-named association in the base topic. It builds and binds that base, then builds the
     * children and checks roles and cardinality against the base. The id stays in
     * buildingAssociations until the children are built, so a base chain that leads back here is
     * cut off as a cycle.
     */
    private AssociationSymbol buildAssociation(DeclInfo decl) {
        AssociationDeclarationSyntax syntax = (AssociationDeclarationSyntax) decl.syntax();
        buildingAssociations.add(decl.id());
        Optional<NameResolver.Resolution> explicitBase = syntax.baseAssociation().map(baseName ->
                resolver.resolve(decl.id(), baseName, Set.of(SymbolKind.ASSOCIATION)));
        Optional<SymbolId> base = explicitBase.flatMap(NameResolver.Resolution::target);
        if (explicitBase.isPresent()) {
            NameSyntax name = syntax.baseAssociation().orElseThrow();
            references.deferBaseAmbiguity(decl, name, explicitBase.orElseThrow());
            if (base.isEmpty()) diagnostics.unresolved(name);
        }
        // The inherited fallback is skipped when the explicit base was ambiguous. An explicit base
        // that is unresolved does fall through to the fallback when EXTENDED is present.
        if (base.isEmpty() && explicitBase.stream()
                .noneMatch(resolution -> resolution.status() == NameResolver.Status.AMBIGUOUS)
                && syntax.modifiers().contains(Modifier.EXTENDED)) {
            base = inheritance.baseTopicMember(decl.id(), decl.name(), Set.of(SymbolKind.ASSOCIATION));
            if (base.isEmpty()) {
                diagnostics.emitRule(decl, "EXTENDED association needs an inherited base",
                        "ASSOCIATION_BASE");
            }
        }
        if (base.isPresent()) {
            SymbolId parent = base.orElseThrow();
            if (buildingAssociations.contains(parent)) {
                // On a cycle the base is dropped, so the rest of this method treats the
                // association as having no base.
                diagnostics.emitRule(decl, "cyclic association inheritance", "INHERITANCE_CYCLE");
                base = Optional.empty();
            } else {
                // The base is built before it is bound, so its symbol, modifiers and cardinality
                // can be read from state below.
                buildSymbol(index.byId(parent).orElseThrow());
                inheritance.bindBase(decl.id(), parent);
                if (state.symbol(parent).header().modifiers().contains(Modifier.FINAL)) {
                    diagnostics.emitRule(decl, "cannot extend FINAL association",
                            "ASSOCIATION_FINAL");
                }
            }
        }
        for (DeclInfo child : index.children(decl.id())) {
            work.checkpoint();
            buildSymbol(child);
        }
        buildingAssociations.remove(decl.id());
        // Name presence must agree at the start and at END: both must be present or both absent.
        if (syntax.nameRange().isPresent() != syntax.endName().isPresent()) {
            diagnostics.emitRule(decl, "association name must be present at both begin and END",
                    "ASSOCIATION_NAME");
        }
        Set<String> roleNames = new LinkedHashSet<>();
        for (DeclInfo child : index.children(decl.id())) {
            work.checkpoint();
            // The first use of a role name passes, and each later repeat is reported at that role.
            if (child.kind() == SymbolKind.ROLE && !roleNames.add(child.name())) {
                diagnostics.emitRule(child, "duplicate role name", "DUPLICATE_ROLE");
            }
        }
        List<SymbolId> roles = index.children(decl.id()).stream()
                .filter(declared -> declared.kind() == SymbolKind.ROLE).map(DeclInfo::id).toList();
        List<SymbolId> attributes = index.children(decl.id()).stream()
                .filter(declared -> declared.kind() == SymbolKind.ATTRIBUTE).map(DeclInfo::id).toList();
        // Fires only when there are no roles, no attributes and no base.
        if (roles.isEmpty() && attributes.isEmpty() && base.isEmpty()) {
            diagnostics.emitRule(decl, "association requires at least two roles",
                    "ASSOCIATION_ROLES");
        }
        List<SymbolId> constraints = index.children(decl.id()).stream()
                .filter(declared -> declared.kind() == SymbolKind.CONSTRAINT).map(DeclInfo::id).toList();
        // Without a base the reference cardinality is exactly 1, which is also the result when no
        // cardinality is written. The widening check below runs only when there is a base.
        Cardinality inheritedCardinality = base.map(state::symbol).map(AssociationSymbol.class::cast)
                .map(AssociationSymbol::cardinality).orElse(Cardinality.exactly(1L));
        Cardinality effectiveCardinality = syntax.cardinality().orElse(inheritedCardinality);
        // Example: against a base of 1..3, an extension of 0..2 has a lower bound below 1 and is
        // reported. An extension of 1..* is reported through widerUpper. An extension of 2..3
        // passes.
        if (base.isPresent() && (effectiveCardinality.lower().compareTo(inheritedCardinality.lower()) < 0
                || widerUpper(effectiveCardinality.upper(), inheritedCardinality.upper()))) {
            diagnostics.emitRule(decl, "association extension widens link cardinality",
                    "ASSOCIATION_CARDINALITY_EXTENSION");
        }
        // The view base is the first VIEW_BASE child that was bound to a view base, if there is
        // one; an unresolved one has already been reported.
        return new AssociationSymbol(header(decl), base, effectiveCardinality, roles, attributes, constraints,
                index.children(decl.id()).stream().filter(d -> state.symbol(d.id()) instanceof ViewSymbol.Base)
                        .map(DeclInfo::id).findFirst());
    }

    private ParameterSymbol buildParameter(DeclInfo decl) {
        ParameterDeclarationSyntax syntax = (ParameterDeclarationSyntax) decl.syntax();
        // The enclosing model's syntax is required here; orElseThrow fails if no indexed model is
        // found for the declaration.
        ModelSyntax model = index.modelOfSymbol(decl.id()).flatMap(index::byId)
                .map(m -> (ModelSyntax) m.syntax()).orElseThrow();
        // Only parameters owned directly by a model are runtime parameters. Parameters inside
        // classes or structures skip both model-level checks.
        if (index.byId(decl.owner().orElseThrow()).orElseThrow().kind() == SymbolKind.MODEL
                && decl.language() == LanguageVersion.ILI23 && !model.contracted()) {
            diagnostics.emitRule(decl, "runtime parameters require CONTRACTED in INTERLIS 2.3",
                    "PARAMETER_CONTRACTED");
        }
        // The type is built in the parameter's own scope and stored as its declared type before
        // the symbol is created.
        TypeId type = typeBindings.buildType(syntax.type(), decl.id(), decl.sourceId());
        if (index.byId(decl.owner().orElseThrow()).orElseThrow().kind() == SymbolKind.MODEL
                && containsArea(type, new HashSet<>())) {
            diagnostics.emitRule(decl, "runtime parameters cannot contain AREA values", "PARAMETER_AREA");
        }
        typeBindings.bindDeclaredType(decl.id(), type);
        // A parameter is mandatory if it is declared MANDATORY or if its type is mandatory.
        return new ParameterSymbol(header(decl), type,
                syntax.mandatory() || typeBindings.mandatoryType(type),
                Optional.empty());
    }

    /**
     * Decides whether a type can hold AREA or MULTIAREA geometry. It recurses through collection
     * element types and through the attributes of structure targets and their base structures.
     * seen holds the type ids already visited, so a self-referencing structure returns false on
     * the repeat instead of looping. Example: a collection of structure S, where S has a MULTIAREA
     * attribute, returns true by way of collection, then structure, then attribute.
     */
    private boolean containsArea(TypeId type, Set<TypeId> seen) {
        if (!seen.add(type)) return false;
        TypeDescriptor descriptor = typeBindings.effectiveDescriptor(type);
        if (descriptor instanceof GeometryType geometry) {
            return geometry.geometryKind() == GeometryKind.AREA
                    || geometry.geometryKind() == GeometryKind.MULTIAREA;
        }
        if (descriptor instanceof CollectionType collection) {
            return containsArea(collection.elementType(), seen);
        }
        if (descriptor instanceof StructureValueType structure) {
            for (SymbolId root : structure.targetRoots()) {
                Set<SymbolId> visited = new HashSet<>();
                SymbolId current = root;
                while (current != null && visited.add(current)) {
                    work.checkpoint();
                    // Published structures supply their member attributes. Unpublished ones have
                    // their attribute types computed from index children, so the check also works
                    // before the structure is built.
                    if (state.symbol(current) instanceof StructureSymbol known) {
                        for (SymbolId member : known.members()) {
                            if (state.symbol(member) instanceof AttributeSymbol attribute
                                    && containsArea(attribute.declaredType(), seen)) return true;
                        }
                    } else {
                        for (DeclInfo child : index.children(current)) {
                            if (child.kind() == SymbolKind.ATTRIBUTE
                                    && containsArea(typeBindings.attributeType(child), seen)) return true;
                        }
                    }
                    // Moves to the base structure. visited stops the walk on a cyclic base chain.
                    current = inheritance.objectInheritanceBase(current).orElse(null);
                }
            }
        }
        return false;
    }

    private FunctionSymbol buildFunction(DeclInfo decl) {
        FunctionDeclarationSyntax syntax = (FunctionDeclarationSyntax) decl.syntax();
        Optional<ModelSyntax> model = index.modelOfSymbol(decl.id()).flatMap(index::byId)
                .map(m -> (ModelSyntax) m.syntax());
        // Unlike buildParameter, a missing model here simply skips the CONTRACTED check.
        if (decl.language() == LanguageVersion.ILI23 && model.isPresent() && !model.orElseThrow().contracted()) {
            diagnostics.emitRule(decl, "functions require CONTRACTED in INTERLIS 2.3", "FUNCTION_CONTRACTED");
        }
        Set<String> names = new LinkedHashSet<>();
        for (FunctionDeclarationSyntax.FunctionParameterSyntax parameter : syntax.parameters()) {
            work.checkpoint();
            // Each repeated parameter name is reported at the function. All parameters are still
            // kept, in declaration order.
            if (!names.add(parameter.name())) diagnostics.emitRule(decl,
                    "duplicate function parameter", "FUNCTION_PARAMETER_DUPLICATE");
        }
        // Parameters are built by position, because typeBindings.functionArgumentType is looked up
        // by the parameter's index within the function.
        List<FunctionParameter> parameters = IntStream.range(0, syntax.parameters().size()).mapToObj(i ->
                new FunctionParameter(syntax.parameters().get(i).name(), typeBindings.functionArgumentType(decl, i),
                        syntax.parameters().get(i).mandatory()
                                || typeBindings.mandatoryType(typeBindings.functionArgumentType(decl, i))))
                .toList();
        TypeId result = typeBindings.buildType(syntax.returnType(), decl.id(), decl.sourceId());
        return new FunctionSymbol(header(decl), parameters, result,
                syntax.returnMandatory() || typeBindings.mandatoryType(result),
                syntax.explanation().map(e -> new Documentation(e.text(), List.of(e.range())))
                        .orElseGet(Documentation::empty));
    }

    /**
     * Gets the domain type from typeBindings.domainType before any child is built. Constraint
     * children must have unique names, and every child is built. The base is whatever state.baseOf
     * reports, and GENERIC is copied from the declaration's modifiers.
     */
    private DomainSymbol buildDomain(DeclInfo decl) {
        TypeId type = typeBindings.domainType(decl);
        Set<String> constraintNames = new LinkedHashSet<>();
        for (DeclInfo child : index.children(decl.id())) {
            work.checkpoint();
            if (child.kind() == SymbolKind.CONSTRAINT && !constraintNames.add(child.name())) {
                diagnostics.emitRule(child, "domain constraint names must be unique", "DOMAIN_CONSTRAINT_NAME");
            }
            buildSymbol(child);
        }
        return new DomainSymbol(header(decl), type, Optional.ofNullable(state.baseOf(decl.id())),
                decl.modifiers().contains(Modifier.GENERIC));
    }

    /**
     * Computes the attribute type first, builds only the ENUM_ELEMENT children, and then binds the
     * derivations against that type.
     */
    private AttributeSymbol buildAttribute(DeclInfo decl) {
        AttributeDeclarationSyntax syntax = (AttributeDeclarationSyntax) decl.syntax();
        TypeId type = typeBindings.attributeType(decl);
        for (DeclInfo child : index.children(decl.id())) {
            if (child.kind() == SymbolKind.ENUM_ELEMENT) buildSymbol(child);
        }
        // A transient attribute without an assignment is accepted only when it is ABSTRACT.
        if (syntax.transientAttribute() && !syntax.assigned()
                && !syntax.modifiers().contains(Modifier.ABSTRACT)) {
            diagnostics.emitRule(decl, "transient attribute requires an assignment", "TRANSIENT_ASSIGNMENT");
        }
        return new AttributeSymbol(header(decl), type,
                syntax.mandatory() || typeBindings.mandatoryType(type), syntax.transientAttribute(),
                syntax.continuous(), syntax.subdivision(), Optional.empty(),
                bindAttributeDerivations(decl, syntax, type));
    }

    /**
     * Reuses derivations already produced by type inference when there are any. Otherwise each
     * derivation is built in the owner's scope and adapted to the attribute type through
     * contextualValue. Two checks follow: a mandatory attribute must not receive an explicitly
     * undefined value, and the bound type must be assignable to the attribute type. Expressions
     * that failed to bind are kept but skip both checks.
     */
    private List<ExpressionId> bindAttributeDerivations(DeclInfo decl,
            AttributeDeclarationSyntax syntax, TypeId type) {
        List<ExpressionId> inferred = typeBindings.inferredDerivations(decl.id());
        // null means no inferred result. An empty list counts as a result and is returned
        // unchanged.
        if (inferred != null) return inferred;
        List<ExpressionId> result = new ArrayList<>();
        for (ExpressionSyntax expression : syntax.derivations()) {
            var bound = expressions.contextualValue(expressions.buildExpression(expression,
                    decl.owner().orElseThrow()), type, decl.id());
            result.add(bound.id());
            if (!bound.error() && (syntax.mandatory() || typeBindings.mandatoryType(type))
                    && TypeCompatibility.isUndefined(typeBindings.effectiveDescriptor(bound.typeId()))) {
                diagnostics.emitRule(decl,
                        "MANDATORY attribute excludes an explicitly undefined derived value",
                        "MANDATORY_VALUE", expression.range());
            }
            if (!bound.error() && !typeBindings.assignable(bound.typeId(), type)) {
                diagnostics.emitTypeMismatch(decl.sourceId(), expression.range(),
                        typeBindings.assignmentTypeName(bound.typeId()), typeBindings.assignmentTypeName(type));
            }
        }
        return List.copyOf(result);
    }

    private RoleSymbol buildRole(DeclInfo decl) {
        RoleDeclarationSyntax syntax = (RoleDeclarationSyntax) decl.syntax();
        List<RoleTarget> targets = new ArrayList<>();
        for (RoleDeclarationSyntax.Target target : syntax.targets()) {
            work.checkpoint();
            // Each alternative binds a base class and optional restrictions, and each restriction
            // must specialize the base. Example: with targets A OR B, where B extends A, the
            // overlap is reported once, when B is processed.
            SymbolId base = bindRoleTarget(decl, target.base());
            List<SymbolId> restrictions = target.restrictions().stream()
                    .map(name -> bindRoleTarget(decl, name)).toList();
            for (SymbolId restriction : restrictions) {
                if (!inheritance.targetSpecializes(restriction, base)) {
                    diagnostics.emitRule(decl, "restriction must specialize its role target",
                            "ROLE_TARGET_RESTRICTION");
                }
            }
            for (RoleTarget previous : targets) {
                if (inheritance.targetSpecializes(base, previous.base())
                        || inheritance.targetSpecializes(previous.base(), base)) {
                    diagnostics.emitRule(decl, "role alternatives must not specialize each other",
                            "ROLE_TARGET_OVERLAP");
                }
            }
            targets.add(new RoleTarget(base, restrictions));
        }
        Cardinality cardinality = syntax.cardinality();
        // The owner's base association is read through state.baseOf, and the inherited role is
        // matched by name among that base's roles.
        SymbolId associationBase = state.baseOf(decl.owner().orElseThrow());
        RoleSymbol inherited = associationBase == null ? null : inheritance.associationRoles(associationBase)
                .stream().filter(r -> r.name().value().equals(decl.name())).findFirst().orElse(null);
        // With no inherited role, any role of an extended association is reported, and EXTENDED or
        // HIDING has no role to refer to.
        if (inherited == null) {
            if (associationBase != null) {
                diagnostics.emitRule(decl, "extended association must not add roles", "ASSOCIATION_EXTENDED_ROLE");
            }
            if (decl.modifiers().contains(Modifier.EXTENDED) || decl.modifiers().contains(Modifier.HIDING)) {
                diagnostics.emitRule(decl, "role extension requires an inherited role", "ROLE_EXTENSION_BASE");
            }
        } else {
            if (!decl.modifiers().contains(Modifier.EXTENDED)) {
                diagnostics.emitRule(decl, "role override requires EXTENDED", "ROLE_EXTENSION");
            }
            if (inherited.header().modifiers().contains(Modifier.FINAL)) {
                diagnostics.emitRule(decl, "cannot override FINAL role", "ROLE_FINAL");
            }
            // An extension that writes no cardinality takes the inherited one, which then always
            // passes the bounds part of the check below.
            if (!syntax.explicitCardinality()) cardinality = inherited.cardinality();
            // Example: extending an inherited 0..1 to 0..* widens the upper bound and is reported.
            // Aggregation is compared by enum ordinal, so a kind declared earlier in the enum than
            // the inherited one counts as weaker.
            if (cardinality.lower().compareTo(inherited.cardinality().lower()) < 0
                    || widerUpper(cardinality.upper(), inherited.cardinality().upper())
                    || syntax.aggregation().ordinal() < inherited.aggregation().ordinal()) {
                diagnostics.emitRule(decl, "extended role widens cardinality or weakens aggregation",
                        "ROLE_EXTENSION");
            }
            // EXTERNAL must match the inherited role in both directions. ORDERED may be added but
            // not removed.
            if (inherited.external() != decl.modifiers().contains(Modifier.EXTERNAL)) {
                diagnostics.emitRule(decl, "EXTERNAL must remain unchanged in an extended role",
                        "ROLE_EXTERNAL_EXTENSION");
            }
            if (inherited.ordered() && !decl.modifiers().contains(Modifier.ORDERED)) {
                diagnostics.emitRule(decl, "an ordered role cannot become unordered in an extension",
                        "ROLE_ORDER_EXTENSION");
            }
            // Every allowed target root of the extension must be accepted by the inherited role.
            if (targets.stream().flatMap(t -> t.allowedRoots().stream()).anyMatch(t -> !inheritance.roleAccepts(inherited, t))) {
                diagnostics.emitRule(decl, "extended role widens its target set", "ROLE_TARGET_EXTENSION");
            }
        }
        return new RoleSymbol(header(decl), targets, cardinality, syntax.aggregation(),
                decl.modifiers().contains(Modifier.ORDERED), decl.modifiers().contains(Modifier.EXTERNAL),
                decl.modifiers().contains(Modifier.HIDING), bindRoleDerivation(decl, syntax, targets));
    }

    /**
     * Binds an optional role derivation in the owner's scope. When binding succeeds, a new
     * ObjectArgumentType listing all allowed target roots is defined as the expected type, and the
     * result must be assignable to it. A fresh type id is defined on each call. A nested request
     * for a role whose derivation is already being bound gets no derivation.
     */
    private Optional<ExpressionId> bindRoleDerivation(DeclInfo decl, RoleDeclarationSyntax syntax,
            List<RoleTarget> targets) {
        if (!derivingRoles.add(decl.id())) return Optional.empty();
        Optional<ExpressionId> derivation = syntax.derivation().map(expression -> {
            var bound = expressions.buildExpression(expression, decl.owner().orElseThrow());
            typeBindings.effectiveDescriptor(bound.typeId());
            if (!bound.error()) {
                List<SymbolId> roots = targets.stream()
                        .flatMap(t -> t.allowedRoots().stream()).toList();
                ObjectArgumentType expected = new ObjectArgumentType(typeBindings.nextTypeId(), decl.origin(),
                        Optional.empty(), roots, false);
                typeBindings.defineType(expected);
                if (!typeBindings.assignable(bound.typeId(), expected.id())) {
                    diagnostics.emitTypeMismatch(decl.sourceId(), expression.range(),
                            typeBindings.typeName(bound.typeId()), "single role target");
                }
            }
            return bound.id();
        });
        derivingRoles.remove(decl.id());
        return derivation;
    }

    SymbolId bindObjectTarget(DeclInfo decl, NameSyntax name, ReferenceUsage usage) {
        // ANYCLASS resolves to the predefined class of the declaration's model, without any name
        // lookup.
        if (name.text().equals("ANYCLASS")) {
            SymbolId target = anyClass(decl);
            references.recordReference(decl, name, target, usage);
            return target;
        }
        Set<SymbolKind> kinds = Set.of(SymbolKind.CLASS, SymbolKind.ASSOCIATION);
        NameResolver.Resolution resolution = resolver.resolve(decl.id(), name, kinds);
        // A single-segment name that fails lookup is retried as a class or association inherited
        // from the base topic. Example: a target name declared only in the base topic of an
        // extending topic resolves to that inherited declaration.
        if (resolution.status() == NameResolver.Status.UNRESOLVED && name.segments().size() == 1) {
            Optional<SymbolId> inherited = inheritance.baseTopicMember(decl.id(), name.text(), kinds);
            if (inherited.isPresent()) {
                references.recordReference(decl, name, inherited.orElseThrow(), usage);
                return inherited.orElseThrow();
            }
        }
        if (resolution.target().isEmpty()) diagnostics.unresolved(name);
        references.recordResolution(decl, name, resolution, usage);
        // Anything without a target, including an ambiguous resolution with no target, is reported
        // and replaced by a fresh synthetic class, so callers always receive a usable id.
        return resolution.target().orElseGet(() -> syntheticClass(decl, name));
    }

    private SymbolId bindRoleTarget(DeclInfo decl, NameSyntax name) {
        return bindObjectTarget(decl, name, ReferenceUsage.ROLE_TARGET);
    }

    /**
     * Keeps one ANYCLASS class per model, with an id built from the model id. It is defined on
     * first use and reused afterwards, with order 0, a predefined origin, no name range and no
     * members.
     */
    private SymbolId anyClass(DeclInfo owner) {
        SymbolId model = index.modelOfSymbol(owner.id()).orElseThrow();
        SymbolId id = new SymbolId(model.value() + ":predefined:ANYCLASS");
        if (!state.hasSymbol(id)) {
            state.defineSymbol(new ClassSymbol(new SymbolHeader(id, SymbolKind.CLASS,
                    DeclaredName.declared("ANYCLASS"), Optional.of(model), 0,
                    new Origin.PredefinedOrigin(owner.language(), "INTERLIS.ANYCLASS"), Optional.empty(),
                    owner.language(), Documentation.empty(), MetaAttributeSet.empty(), Set.of(), List.of()),
                    Optional.empty(), List.of(), List.of()));
        }
        return id;
    }

    /**
     * Each call creates a distinct class with a new sequence number, even when the same missing
     * name is used again. The origin records the range of the missing reference. If the owner has
     * no model, the owner itself becomes the owning scope.
     */
    private SymbolId syntheticClass(DeclInfo owner, NameSyntax name) {
        SymbolId id = new SymbolId("sym-unresolved-" + typeBindings.nextTypeSequence());
        SymbolId model = index.modelOfSymbol(owner.id()).orElse(owner.id());
        SymbolHeader header = new SymbolHeader(id, SymbolKind.CLASS,
                DeclaredName.synthetic("<unresolved-role-target>"), Optional.of(model), 0,
                new Origin.SyntheticOrigin(SyntheticReason.MISSING_REFERENCE, Optional.of(name.range())),
                Optional.empty(), owner.language(), Documentation.empty(),
                MetaAttributeSet.empty(), Set.of(), List.of());
        ClassSymbol synthetic = new ClassSymbol(header, Optional.empty(), List.of(), List.of());
        state.defineSymbol(synthetic);
        return id;
    }

    /**
     * Returns true when left allows more than right. Unbounded is wider than any finite bound,
     * nothing is wider than unbounded, and finite values compare numerically: 5 against 3 is
     * wider, 3 against 3 is not. Any other combination returns false.
     */
    private boolean widerUpper(CardinalityUpper left, CardinalityUpper right) {
        if (left instanceof CardinalityUpper.Unbounded) return !(right instanceof CardinalityUpper.Unbounded);
        if (right instanceof CardinalityUpper.Unbounded) return false;
        if (left instanceof CardinalityUpper.Finite leftFinite
                && right instanceof CardinalityUpper.Finite rightFinite) {
            return leftFinite.value().compareTo(rightFinite.value()) > 0;
        }
        return false;
    }

    /**
     * The name is a dotted path, split into segments, so a.b.c gives three. The ordinal is the
     * order that the owner's enumeration type gives for this path, when the owner's declared type
     * is an enumeration that lists it.
     */
    private EnumElementSymbol buildEnumElement(DeclInfo decl) {
        String path = decl.name();
        List<String> segments = List.of(path.split("\\."));
        TypeDescriptor type = decl.owner().map(state::declaredType)
                .map(typeBindings::effectiveDescriptor).orElse(null);
        int ordinal = type instanceof EnumerationType enumeration
                ? enumeration.values().stream().filter(value -> value.path().equals(path))
                .mapToInt(EnumerationValue::order).findFirst().orElse(-1)
                : -1;
        if (ordinal < 0) {
            // Fallback ordinal: the element's position among the owner's ENUM_ELEMENT children.
            // Example: the third such child gets 2, and an id not in that list gets -1.
            ordinal = index.children(decl.owner().orElseThrow()).stream()
                    .filter(d -> d.kind() == SymbolKind.ENUM_ELEMENT).map(DeclInfo::id).toList()
                    .indexOf(decl.id());
        }
        return new EnumElementSymbol(header(decl), segments, ordinal);
    }

    /**
     * Reports the unsupported feature, with a source range only when the origin is a declared one,
     * and keeps a placeholder symbol carrying the feature id and the name.
     */
    private UnsupportedSymbol buildUnsupported(DeclInfo decl) {
        String feature = decl.featureId().orElse("UNKNOWN_SYNTAX");
        diagnostics.emitUnsupported(decl.sourceId(),
                decl.origin() instanceof Origin.DeclaredOrigin d ? d.range() : null, feature, decl.name());
        return new UnsupportedSymbol(header(decl), feature, decl.name());
    }

    /**
     * Builds the SymbolHeader shared by the builders here. Source metaattributes keep every entry
     * in order, while the value map keeps the first value per key. A later, different value for
     * the same key is reported, except a repeated fn.param on a function. Documentation blocks are
     * joined with blank lines and keep their ranges.
     */
    SymbolHeader header(DeclInfo decl) {
        LinkedHashMap<String, MetaAttributeSet.Value> values = new LinkedHashMap<>();
        ArrayList<MetaAttributeSet.Entry> entries = new ArrayList<>();
        for (SourceMetadata.Attribute attribute : decl.metadata().attributes()) {
            var value = new MetaAttributeSet.Value(attribute.text(),
                    new Origin.DeclaredOrigin(attribute.range()));
            entries.add(new MetaAttributeSet.Entry(attribute.key(), value));
            var previous = values.putIfAbsent(attribute.key(), value);
            boolean repeatable = attribute.key().equals("fn.param")
                    && decl.syntax() instanceof FunctionDeclarationSyntax;
            if (previous != null && !previous.text().equals(attribute.text()) && !repeatable) {
                diagnostics.emitRule(decl, "conflicting source metaattribute: " + attribute.key(),
                        "METAATTRIBUTE_CONFLICT", attribute.range());
            }
        }
        // Overlay metadata is placed before the source entries, and the value map is rebuilt from
        // the combined list. Example: overlay k=x and source k=y keeps both entries in that order,
        // and the map value for k is x.
        List<MetaAttributeSet.Entry> configured = overlays.metadata(decl.id());
        if (!configured.isEmpty()) {
            ArrayList<MetaAttributeSet.Entry> combined = new ArrayList<>(configured);
            combined.addAll(entries);
            entries = combined;
            values.clear();
            for (MetaAttributeSet.Entry entry : entries) {
                values.putIfAbsent(entry.key(), entry.value());
            }
        }
        Documentation documentation = new Documentation(decl.metadata().documentation().stream()
                .map(SourceMetadata.Text::text).collect(java.util.stream.Collectors.joining("\n\n")),
                decl.metadata().documentation().stream().map(SourceMetadata.Text::range).toList());
        // Generated names are wrapped as synthetic, so they are not treated as names the user
        // declared.
        DeclaredName declaredName = isSyntheticName(decl.name())
                ? DeclaredName.synthetic(decl.name()) : DeclaredName.declared(decl.name());
        Set<Modifier> modifiers = new LinkedHashSet<>(decl.modifiers());
        // TRANSIENT comes from the attribute syntax, and MANDATORY for domains comes from
        // typeBindings.mandatoryDomain. Both are added on top of the declaration's modifiers.
        if (decl.syntax() instanceof AttributeDeclarationSyntax attribute
                && attribute.transientAttribute()) {
            modifiers.add(Modifier.TRANSIENT);
        }
        if (decl.kind() == SymbolKind.DOMAIN && typeBindings.mandatoryDomain(decl.id())) {
            modifiers.add(Modifier.MANDATORY);
        }
        return new SymbolHeader(decl.id(), decl.kind(), declaredName, decl.owner(),
                decl.order(), decl.origin(), decl.nameRange(), decl.language(), documentation,
                new MetaAttributeSet(values, entries), modifiers, List.of());
    }

    /**
     * Names starting with <, constraint@, unsupported@ or Association@ are treated as generated
     * names.
     */
    private static boolean isSyntheticName(String name) {
        return name.startsWith("<") || name.startsWith("constraint@")
                || name.startsWith("unsupported@") || name.startsWith("Association@");
    }

    /**
     * Unlike the overload above, this also accepts VIEW targets and records the usage as a type
     * use. It delegates entirely to names.bindTarget, which collects errors in the given list.
     * There is no ANYCLASS or synthetic-class handling here.
     */
    Optional<SymbolId> bindObjectTarget(DeclInfo owner, NameSyntax name, List<DiagnosticId> errors) {
        return names.bindTarget(owner, name, Set.of(SymbolKind.CLASS, SymbolKind.ASSOCIATION,
                SymbolKind.VIEW), ReferenceUsage.TYPE_USE, errors);
    }
}
