/*
 * Builds a declaration index from parsed sources. It walks every model's syntax tree and creates
 * one declaration per model, topic, class, attribute, enumeration value, constraint and similar
 * node. Each declaration records its owner, its children, its qualified name and the model at the
 * root of its chain. Sources are walked in order of source id, and fresh ids come from a
 * per-source hash prefix plus a running counter. Ids from a previous analysis are collected first
 * by source, kind and qualified name. When the walk ends, each declaration whose whole owner chain
 * is unambiguous takes back its previous id, and every map is rebuilt with the final ids.
 */
package guru.interlis.compiler.internal;

import guru.interlis.compiler.AnalysisReuse;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.Modifier;
import guru.interlis.model.Origin;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.source.Hex;
import guru.interlis.source.Sha256;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRange;
import guru.interlis.syntax.AssociationDeclarationSyntax;
import guru.interlis.syntax.AttributeDeclarationSyntax;
import guru.interlis.syntax.ClassDeclarationSyntax;
import guru.interlis.syntax.CollectionTypeSyntax;
import guru.interlis.syntax.ConstraintDeclarationSyntax;
import guru.interlis.syntax.ContextDeclarationSyntax;
import guru.interlis.syntax.DomainDeclarationSyntax;
import guru.interlis.syntax.EnumerationTypeSyntax;
import guru.interlis.syntax.ExternalConstraintSyntax;
import guru.interlis.syntax.FunctionDeclarationSyntax;
import guru.interlis.syntax.GraphicDeclarationSyntax;
import guru.interlis.syntax.LineFormDeclarationSyntax;
import guru.interlis.syntax.MetadataBasketDeclarationSyntax;
import guru.interlis.syntax.ModelSyntax;
import guru.interlis.syntax.ParameterDeclarationSyntax;
import guru.interlis.syntax.RecoveredSyntax;
import guru.interlis.syntax.RoleDeclarationSyntax;
import guru.interlis.syntax.SourceMetadata;
import guru.interlis.syntax.StructureDeclarationSyntax;
import guru.interlis.syntax.SyntaxNode;
import guru.interlis.syntax.SyntaxSnapshot;
import guru.interlis.syntax.SyntaxToken;
import guru.interlis.syntax.TokenKind;
import guru.interlis.syntax.TopicSyntax;
import guru.interlis.syntax.UnitDeclarationSyntax;
import guru.interlis.syntax.UnsupportedDeclarationSyntax;
import guru.interlis.syntax.ViewDeclarationSyntax;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * Accumulates state in its fields across one call to index; only the per-source token and metadata
 * fields are replaced as each source starts.
 */
final class DeclarationIndexer {
	/**
	 * Running counter shared by all sources and never reset, so a source's numeric suffixes
	 * continue where the previous source stopped.
	 */
	private int counter;
	/**
	 * Global creation order, pre-incremented in create, so the first declaration gets order 1 and
	 * a parent always precedes its children.
	 */
	private int declarationOrder;
	/**
	 * Metadata of the current source keyed by the start offset of its range, so sourceMetadata can
	 * pick entries by offset interval with subMap.
	 */
	private NavigableMap<Integer, SourceMetadata> currentMetadata = new TreeMap<>();
	/**
	 * Tokens of the current source that declarationNameRange searches for name identifiers.
	 */
	private List<SyntaxToken> currentTokens = List.of();
	/**
	 * Identity of a declaration that does not depend on its id, so declarations can be matched
	 * across analyses. Constraints and unsupported nodes use '#' before their own name in the
	 * qualified name.
	 */
	private record Anchor(SourceId source, SymbolKind kind, String name) {}
	/**
	 * Previous-analysis ids whose anchor and owner anchors were each unique there. Empty when
	 * there is no previous analysis.
	 */
	private final Map<Anchor, SymbolId> previous = new HashMap<>();
	private String allocationPrefix;
	/**
	 * Every declared id of the previous analysis, reusable or not; create never allocates one of
	 * these as a fresh id.
	 */
	private final Set<SymbolId> reservedPrevious = new HashSet<>();
	private final Set<SymbolId> assigned = new HashSet<>();
	/**
	 * Insertion-ordered, so iterating it follows creation order; reuseUnambiguous relies on this
	 * to keep the result in that order.
	 */
	private final java.util.Map<SymbolId, DeclInfo> byId = new LinkedHashMap<>();
	/**
	 * Owner id to direct children; register adds an entry for every declaration, so leaves map to
	 * an empty list.
	 */
	private final java.util.Map<SymbolId, List<DeclInfo>> children = new LinkedHashMap<>();
	/**
	 * A list per name, because the same qualified name can be declared more than once, e.g.
	 * duplicate classes.
	 */
	private final java.util.Map<String, List<DeclInfo>> byQualifiedName = new LinkedHashMap<>();
	/**
	 * Declaration id to the id of its model; a model maps to itself.
	 */
	private final java.util.Map<SymbolId, SymbolId> modelOf = new LinkedHashMap<>();
	private final List<IndexedDeclarations.ModelEntry> modelEntries = new ArrayList<>();

	/**
	 * Gathers reusable previous ids, then walks each source's models depth first, registering each
	 * parent before its members. It finishes by swapping in reused ids.
	 */
	IndexedDeclarations index(List<SyntaxSnapshot> sources, AnalysisReuse reuse) {
		preparePrevious(reuse);
		List<SyntaxSnapshot> ordered = new ArrayList<>(sources);
		// Sorting by id value makes counter values and declaration order independent of the order
		// of the input list.
		ordered.sort(Comparator.comparing(source -> source.source().id().value()));
		for (SyntaxSnapshot source : ordered) {
			String sourceIdentity = source.source().id().value();
			// Fresh ids are derived from the source identity, revision and content
			allocationPrefix = "sym-" + Hex.encode(Sha256.digestUtf16(sourceIdentity.length() + ":" + sourceIdentity + ":" + source.source().revision().value() + ":" + source.source().contentFingerprint().value())) + "-";
			// Must be set before any walk, because declarationNameRange reads it while creating
			// declarations.
			currentTokens = source.tokens();
			// Cleared so metadata of an earlier source cannot attach to declarations of this one;
			// if two ranges share a start offset, the later put replaces the earlier.
			currentMetadata.clear();
			source.metadata().forEach((range, metadata) -> currentMetadata.put(range.startOffset(), metadata));
			for (ModelSyntax model : source.root().models()) {
				// A model has no owner, and its qualified name is its plain name, so owner-chain
				// walks stop here.
				DeclInfo modelDeclaration = create(SymbolKind.MODEL, model.name(), Optional.empty(), model.range(), declarationNameRange(model, model.name()), model.languageVersion(), Set.of(), model, source.source().id(), model.name(), Optional.empty(), 0);
				modelEntries.add(new IndexedDeclarations.ModelEntry(new ModelDecl(model, source.source()), modelDeclaration));
				// A null parent marks a root, which makes the model its own entry in modelOf.
				register(source.source().id(), modelDeclaration, null);
				walkModel(model, modelDeclaration, source.source().id());
			}
		}
		return reuseUnambiguous();
	}

	/**
	 * Creates one ENUM_ELEMENT per value, owned by the domain or attribute given. For example,
	 * value path "red" under "M.T.Color" becomes "M.T.Color.red", and the value's whole range also
	 * serves as its name range.
	 */
	private void walkEnumeration(DeclInfo domain, EnumerationTypeSyntax enumeration) {
		int order = 0;
		for (EnumerationTypeSyntax.EnumerationValueSyntax value : enumeration.values()) {
			DeclInfo declaration = create(SymbolKind.ENUM_ELEMENT, value.path(), Optional.of(domain.id()), value.range(), Optional.of(value.range()), domain.language(), Set.of(), enumeration, domain.sourceId(), domain.qualifiedName() + "." + value.path(), Optional.empty(), order++);
			register(domain.sourceId(), declaration, domain.id());
		}
	}

	/**
	 * Takes the first identifier token whose text equals the name and which lies fully inside the
	 * owner's range. An earlier identical identifier inside the owner wins over the real name, and
	 * an empty Optional means no match. Every call scans all tokens of the source.
	 */
	private Optional<SourceRange> declarationNameRange(SyntaxNode owner, String declarationName) {
		return currentTokens.stream().filter(token -> token.kind() == TokenKind.IDENTIFIER).filter(token -> token.text().equals(declarationName)).map(SyntaxToken::range).filter(range -> range.startOffset() >= owner.range().startOffset() && range.endOffset() <= owner.range().endOffset()).findFirst();
	}

	/**
	 * Without a previous analysis this does nothing, so all ids stay fresh. Otherwise it builds an
	 * anchor for every declared symbol and counts how often each anchor occurs. Only symbols whose
	 * whole owner chain has unique anchors are entered in previous.
	 */
	private void preparePrevious(AnalysisReuse reuse) {
		reuse.previousAnalysis().ifPresent(previousAnalysis -> {
			var graph = previousAnalysis.semanticGraph();
			Map<SymbolId, Anchor> anchors = new HashMap<>();
			Map<Anchor, Integer> occurrences = new HashMap<>();
			for (var symbol : graph.symbols()) {
				if (symbol.origin() instanceof Origin.DeclaredOrigin origin) {
					// The qualified name is the first key of the graph's qualified-name map whose
					// set contains the id, falling back to the plain symbol name.
					String qualifiedName = graph.qualifiedNames().entrySet().stream().filter(entry -> entry.getValue().contains(symbol.id())).map(entry -> entry.getKey().toString()).findFirst().orElse(symbol.name().value());
					if (symbol.kind() == SymbolKind.CONSTRAINT && symbol.owner().isPresent()) {
						// Rebuilt as owner name, then '#', then constraint name, to match the form
						// walkMember produces for constraints.
						qualifiedName = graph.qualifiedNames().entrySet().stream().filter(entry -> entry.getValue().contains(symbol.owner().orElseThrow())).map(entry -> entry.getKey() + "#" + symbol.name().value()).findFirst().orElse(qualifiedName);
					}
					Anchor anchor = new Anchor(origin.range().source(), symbol.kind(), qualifiedName);
					anchors.put(symbol.id(), anchor);
					occurrences.merge(anchor, 1, Integer::sum);
					// Reserved even when the anchor later proves ambiguous, so no fresh id can
					// repeat any id the previous analysis declared.
					reservedPrevious.add(symbol.id());
				}
			}
			// A previous id is kept only if its anchor and the anchors of all its owners are unique
			for (var symbol : graph.symbols()) {
				// Symbols without a declared origin never get an anchor and are skipped.
				if (!anchors.containsKey(symbol.id())) continue;
				var current = symbol;
				boolean unique = true;
				while (true) {
					// An owner without an anchor, or any duplicated anchor on the chain, rejects
					// the symbol. For example, if two classes M.T.A in one source give the anchor
					// count 2, neither class nor any of their attributes is reused.
					if (!anchors.containsKey(current.id()) || occurrences.get(anchors.get(current.id())) != 1) {
						unique = false;
						break;
					}
					if (current.owner().isEmpty()) break;
					// Expects every owner id to resolve in the previous graph; a missing owner
					// throws.
					current = graph.symbol(current.owner().orElseThrow()).orElseThrow();
				}
				if (unique) previous.put(anchors.get(symbol.id()), symbol.id());
			}
		});
	}

	/**
	 * Repeats the uniqueness check on the new declarations. A declaration with a unique owner
	 * chain takes the previous id stored for its anchor, if there is one; every other declaration
	 * keeps its fresh id. All maps are then rebuilt with the final ids.
	 */
	private IndexedDeclarations reuseUnambiguous() {
		Map<Anchor, Integer> occurrences = new HashMap<>();
		for (DeclInfo declaration : byId.values()) occurrences.merge(anchor(declaration), 1, Integer::sum);
		Map<SymbolId, SymbolId> assignments = new HashMap<>();
		for (DeclInfo declaration : byId.values()) {
			var current = declaration;
			boolean unique = true;
			while (true) {
				// Every declaration was counted above, so the lookup never misses; a count of 2 or
				// more means the name is declared twice.
				if (occurrences.get(anchor(current)) != 1) {
					unique = false;
					break;
				}
				if (current.owner().isEmpty()) break;
				// The owner was registered before the child, so it is always in byId.
				current = byId.get(current.owner().orElseThrow());
			}
			// A reused id comes only from previous, whose ids were never handed out fresh, so two
			// declarations cannot end up with the same id.
			assignments.put(declaration.id(), unique ? previous.getOrDefault(anchor(declaration), declaration.id()) : declaration.id());
		}
		Map<SymbolId, DeclInfo> mappedById = new LinkedHashMap<>();
		// Copies each declaration with its final id and with its owner mapped through the same
		// assignments, keeping every other field.
		for (DeclInfo declaration : byId.values()) mappedById.put(declaration.id(), new DeclInfo(assignments.get(declaration.id()), declaration.kind(), declaration.name(), declaration.owner().map(assignments::get), declaration.order(), declaration.origin(), declaration.nameRange(), declaration.language(), declaration.modifiers(), declaration.syntax(), declaration.sourceId(), declaration.qualifiedName(), declaration.featureId(), declaration.metadata()));
		Map<SymbolId, List<DeclInfo>> mappedChildren = new LinkedHashMap<>();
		// Both the owner keys and the child lists are moved to final ids, and the lists keep their
		// creation order.
		children.forEach((owner, values) -> mappedChildren.put(assignments.get(owner), values.stream().map(value -> mappedById.get(value.id())).toList()));
		Map<String, List<DeclInfo>> mappedQualified = new LinkedHashMap<>();
		byQualifiedName.forEach((name, values) -> mappedQualified.put(name, values.stream().map(value -> mappedById.get(value.id())).toList()));
		Map<SymbolId, SymbolId> mappedModels = new LinkedHashMap<>();
		modelOf.forEach((declaration, model) -> mappedModels.put(assignments.get(declaration), assignments.get(model)));
		Map<SymbolId, DeclInfo> resultById = new LinkedHashMap<>();
		// Re-keyed by final id while keeping creation order.
		mappedById.values().forEach(declaration -> resultById.put(declaration.id(), declaration));
		return new IndexedDeclarations(modelEntries.stream().map(entry -> new IndexedDeclarations.ModelEntry(entry.model(), mappedById.get(entry.id()))).toList(), resultById, mappedChildren, mappedQualified, mappedModels);
	}

	private Anchor anchor(DeclInfo declaration) {
		return new Anchor(declaration.sourceId(), declaration.kind(), declaration.qualifiedName());
	}

	/**
	 * Every member inherits the model's language version, since nested declarations carry no
	 * version of their own.
	 */
	private void walkModel(ModelSyntax model, DeclInfo modelDeclaration, SourceId sourceId) {
		for (SyntaxNode node : model.members()) {
			walkMember(node, modelDeclaration, sourceId, model.languageVersion());
		}
	}

	/**
	 * Dispatches on node type and the first matching branch wins, so the order of the checks
	 * decides the kind when a node matches several types. Each branch creates and registers the
	 * declaration before recursing, so owners always precede members.
	 */
	private void walkMember(SyntaxNode node, DeclInfo parent, SourceId sourceId, LanguageVersion language) {
		if (node instanceof RecoveredSyntax recovered) {
			// A recovered node makes no declaration itself; its children attach directly to the
			// current parent.
			for (SyntaxNode child : recovered.children()) walkMember(child, parent, sourceId, language);
			return;
		}
		if (node instanceof TopicSyntax topicDeclaration) {
			// The topic's name range is found by searching tokens, while most other kinds take
			// nameRange from their syntax node.
			DeclInfo topic = create(SymbolKind.TOPIC, topicDeclaration.name(), Optional.of(parent.id()), topicDeclaration.range(), declarationNameRange(topicDeclaration, topicDeclaration.name()), language, topicDeclaration.modifiers(), topicDeclaration, sourceId, parent.qualifiedName() + "." + topicDeclaration.name(), Optional.empty(), 0);
			register(sourceId, topic, parent.id());
			for (SyntaxNode child : topicDeclaration.members()) walkMember(child, topic, sourceId, language);
			return;
		}
		if (node instanceof ClassDeclarationSyntax classDeclaration) {
			DeclInfo classDecl = create(SymbolKind.CLASS, classDeclaration.name(), Optional.of(parent.id()), classDeclaration.range(), classDeclaration.nameRange(), language, classDeclaration.modifiers(), classDeclaration, sourceId, parent.qualifiedName() + "." + classDeclaration.name(), Optional.empty(), 0);
			register(sourceId, classDecl, parent.id());
			for (SyntaxNode child : classDeclaration.members()) walkMember(child, classDecl, sourceId, language);
			return;
		}
		if (node instanceof StructureDeclarationSyntax structureDeclaration) {
			DeclInfo structure = create(SymbolKind.STRUCTURE, structureDeclaration.name(), Optional.of(parent.id()), structureDeclaration.range(), structureDeclaration.nameRange(), language, structureDeclaration.modifiers(), structureDeclaration, sourceId, parent.qualifiedName() + "." + structureDeclaration.name(), Optional.empty(), 0);
			register(sourceId, structure, parent.id());
			for (SyntaxNode child : structureDeclaration.members()) walkMember(child, structure, sourceId, language);
			return;
		}
		if (node instanceof AssociationDeclarationSyntax associationDeclaration) {
			DeclInfo association = create(SymbolKind.ASSOCIATION, associationDeclaration.name(), Optional.of(parent.id()), associationDeclaration.range(), associationDeclaration.nameRange(), language, associationDeclaration.modifiers(), associationDeclaration, sourceId, parent.qualifiedName() + "." + associationDeclaration.name(), Optional.empty(), 0);
			register(sourceId, association, parent.id());
			associationDeclaration.derivedFrom().ifPresent(alias -> {
				// The alias of a derived association becomes a VIEW_BASE child, and it has a name
				// range only when the alias is renamed.
				DeclInfo base = create(SymbolKind.VIEW_BASE, alias.alias().text(), Optional.of(association.id()), alias.alias().range(), alias.renamed() ? Optional.of(alias.alias().range()) : Optional.empty(), language, Set.of(), alias.target(), sourceId, association.qualifiedName() + "." + alias.alias().text(), Optional.empty(), 0);
				register(sourceId, base, association.id());
			});
			// Roles, then attributes, then constraints, and this order fixes their declaration
			// order.
			for (RoleDeclarationSyntax role : associationDeclaration.roles()) walkMember(role, association, sourceId, language);
			for (AttributeDeclarationSyntax attribute : associationDeclaration.attributes()) walkMember(attribute, association, sourceId, language);
			for (ConstraintDeclarationSyntax constraint : associationDeclaration.constraints()) walkMember(constraint, association, sourceId, language);
			return;
		}
		if (node instanceof GraphicDeclarationSyntax graphicDeclaration) {
			DeclInfo graphic = create(SymbolKind.GRAPHIC, graphicDeclaration.name(), Optional.of(parent.id()), graphicDeclaration.range(), graphicDeclaration.nameRange(), language, graphicDeclaration.modifiers(), graphicDeclaration, sourceId, parent.qualifiedName() + "." + graphicDeclaration.name(), Optional.empty(), 0);
			register(sourceId, graphic, parent.id());
			for (GraphicDeclarationSyntax.Rule rule : graphicDeclaration.rules()) walkMember(rule, graphic, sourceId, language);
			return;
		}
		if (node instanceof GraphicDeclarationSyntax.Rule ruleDeclaration) {
			DeclInfo rule = create(SymbolKind.DRAWING_RULE, ruleDeclaration.name(), Optional.of(parent.id()), ruleDeclaration.range(), ruleDeclaration.nameRange(), language, ruleDeclaration.modifiers(), ruleDeclaration, sourceId, parent.qualifiedName() + "." + ruleDeclaration.name(), Optional.empty(), 0);
			register(sourceId, rule, parent.id());
			return;
		}
		if (node instanceof ViewDeclarationSyntax viewDeclaration) {
			DeclInfo view = create(SymbolKind.VIEW, viewDeclaration.name(), Optional.of(parent.id()), viewDeclaration.range(), viewDeclaration.nameRange(), language, viewDeclaration.modifiers(), viewDeclaration, sourceId, parent.qualifiedName() + "." + viewDeclaration.name(), Optional.empty(), 0);
			register(sourceId, view, parent.id());
			List<ViewDeclarationSyntax.Base> bases = new ArrayList<>();
			// Formation bases come before base extensions, and each becomes a VIEW_BASE child of
			// the view.
			viewDeclaration.formation().ifPresent(formation -> bases.addAll(formation.bases()));
			viewDeclaration.baseExtensions().forEach(extension -> bases.addAll(extension.extensions()));
			for (ViewDeclarationSyntax.Base base : bases) {
				DeclInfo baseDeclaration = create(SymbolKind.VIEW_BASE, base.alias().text(), Optional.of(view.id()), base.alias().range(), base.renamed() ? Optional.of(base.alias().range()) : Optional.empty(), language, Set.of(), base.target(), sourceId, view.qualifiedName() + "." + base.alias().text(), Optional.empty(), 0);
				register(sourceId, baseDeclaration, view.id());
			}
			for (ViewDeclarationSyntax.Member member : viewDeclaration.members()) {
				// Only attribute members produce declarations; other view members are not indexed.
				if (member instanceof ViewDeclarationSyntax.Attribute attribute) walkMember(attribute.declaration(), view, sourceId, language);
			}
			for (ConstraintDeclarationSyntax constraint : viewDeclaration.constraints()) walkMember(constraint, view, sourceId, language);
			return;
		}
		if (node instanceof MetadataBasketDeclarationSyntax basketDeclaration) {
			DeclInfo basket = create(SymbolKind.METADATA_BASKET, basketDeclaration.name(), Optional.of(parent.id()), basketDeclaration.range(), basketDeclaration.nameRange(), language, basketDeclaration.modifiers(), basketDeclaration, sourceId, parent.qualifiedName() + "." + basketDeclaration.name(), Optional.empty(), 0);
			register(sourceId, basket, parent.id());
			for (MetadataBasketDeclarationSyntax.ObjectDeclaration object : basketDeclaration.objects()) walkMember(object, basket, sourceId, language);
			return;
		}
		if (node instanceof MetadataBasketDeclarationSyntax.ObjectDeclaration objectDeclaration) {
			// The whole object range doubles as the name range.
			DeclInfo object = create(SymbolKind.METAOBJECT, objectDeclaration.name(), Optional.of(parent.id()), objectDeclaration.range(), Optional.of(objectDeclaration.range()), language, Set.of(), objectDeclaration, sourceId, parent.qualifiedName() + "." + objectDeclaration.name(), Optional.empty(), 0);
			register(sourceId, object, parent.id());
			return;
		}
		if (node instanceof ContextDeclarationSyntax contextDeclaration) {
			DeclInfo context = create(SymbolKind.CONTEXT, contextDeclaration.name(), Optional.of(parent.id()), contextDeclaration.range(), contextDeclaration.nameRange(), language, Set.of(), contextDeclaration, sourceId, parent.qualifiedName() + "." + contextDeclaration.name(), Optional.empty(), 0);
			register(sourceId, context, parent.id());
			return;
		}
		if (node instanceof ParameterDeclarationSyntax parameterDeclaration) {
			DeclInfo parameter = create(SymbolKind.PARAMETER, parameterDeclaration.name(), Optional.of(parent.id()), parameterDeclaration.range(), parameterDeclaration.nameRange(), language, parameterDeclaration.modifiers(), parameterDeclaration, sourceId, parent.qualifiedName() + "." + parameterDeclaration.name(), Optional.empty(), 0);
			register(sourceId, parameter, parent.id());
			return;
		}
		if (node instanceof FunctionDeclarationSyntax functionDeclaration) {
			DeclInfo function = create(SymbolKind.FUNCTION, functionDeclaration.name(), Optional.of(parent.id()), functionDeclaration.range(), functionDeclaration.nameRange(), language, Set.of(), functionDeclaration, sourceId, parent.qualifiedName() + "." + functionDeclaration.name(), Optional.empty(), 0);
			register(sourceId, function, parent.id());
			return;
		}
		if (node instanceof LineFormDeclarationSyntax lineFormDeclaration) {
			DeclInfo lineForm = create(SymbolKind.LINE_FORM, lineFormDeclaration.name(), Optional.of(parent.id()), lineFormDeclaration.range(), lineFormDeclaration.nameRange(), language, Set.of(), lineFormDeclaration, sourceId, parent.qualifiedName() + "." + lineFormDeclaration.name(), Optional.empty(), 0);
			register(sourceId, lineForm, parent.id());
			return;
		}
		if (node instanceof UnitDeclarationSyntax unitDeclaration) {
			// The only modifier a unit can carry is ABSTRACT, taken from its abstract flag.
			DeclInfo unit = create(SymbolKind.UNIT, unitDeclaration.name(), Optional.of(parent.id()), unitDeclaration.range(), unitDeclaration.nameRange(), language, unitDeclaration.abstractUnit() ? Set.of(Modifier.ABSTRACT) : Set.of(), unitDeclaration, sourceId, parent.qualifiedName() + "." + unitDeclaration.name(), Optional.empty(), 0);
			register(sourceId, unit, parent.id());
			return;
		}
		if (node instanceof DomainDeclarationSyntax domainDeclaration) {
			DeclInfo domain = create(SymbolKind.DOMAIN, domainDeclaration.name(), Optional.of(parent.id()), domainDeclaration.range(), domainDeclaration.nameRange(), language, domainDeclaration.modifiers(), domainDeclaration, sourceId, parent.qualifiedName() + "." + domainDeclaration.name(), Optional.empty(), 0);
			register(sourceId, domain, parent.id());
			// Unlike attributes, only an enumeration that is the domain's direct type is walked;
			// an enumeration wrapped in a collection is not unwrapped here.
			if (domainDeclaration.type() instanceof EnumerationTypeSyntax enumeration) walkEnumeration(domain, enumeration);
			for (var constraint : domainDeclaration.constraints()) walkMember(constraint, domain, sourceId, language);
			return;
		}
		if (node instanceof AttributeDeclarationSyntax attribute) {
			DeclInfo attributeDeclaration = create(SymbolKind.ATTRIBUTE, attribute.name(), Optional.of(parent.id()), attribute.range(), attribute.nameRange(), language, attribute.modifiers(), attribute, sourceId, parent.qualifiedName() + "." + attribute.name(), Optional.empty(), 0);
			register(sourceId, attributeDeclaration, parent.id());
			var type = attribute.type();
			// Unwrap collection types down to the element type
			while (type instanceof CollectionTypeSyntax collection) type = collection.elementType();
			// Values of an inline enumeration are owned by the attribute itself.
			if (type instanceof EnumerationTypeSyntax enumeration) walkEnumeration(attributeDeclaration, enumeration);
			return;
		}
		if (node instanceof RoleDeclarationSyntax roleDeclaration) {
			DeclInfo role = create(SymbolKind.ROLE, roleDeclaration.name(), Optional.of(parent.id()), roleDeclaration.range(), roleDeclaration.nameRange(), language, roleDeclaration.modifiers(), roleDeclaration, sourceId, parent.qualifiedName() + "." + roleDeclaration.name(), Optional.empty(), 0);
			register(sourceId, role, parent.id());
			return;
		}
		if (node instanceof ExternalConstraintSyntax external) {
			// An unnamed constraint gets a name from its start offset. For example, offset 1204
			// under class M.T.C gives "M.T.C#constraint@1204", so text inserted before it changes
			// its anchor, and its previous id is not reused.
			String constraintName = external.constraint().name().orElse("constraint@" + external.range().startOffset());
			// The name is searched inside the wrapped constraint node, but the declaration spans
			// the whole external range.
			DeclInfo constraint = create(SymbolKind.CONSTRAINT, constraintName, Optional.of(parent.id()), external.range(), external.constraint().name().flatMap(name -> declarationNameRange(external.constraint(), name)), language, Set.of(), external, sourceId, parent.qualifiedName() + "#" + constraintName, Optional.empty(), 0);
			register(sourceId, constraint, parent.id());
			return;
		}
		if (node instanceof ConstraintDeclarationSyntax constraintDeclaration) {
			String constraintName = constraintDeclaration.name().orElse("constraint@" + constraintDeclaration.range().startOffset());
			DeclInfo constraint = create(SymbolKind.CONSTRAINT, constraintName, Optional.of(parent.id()), constraintDeclaration.range(), constraintDeclaration.name().flatMap(name -> declarationNameRange(constraintDeclaration, name)), language, Set.of(), constraintDeclaration, sourceId, parent.qualifiedName() + "#" + constraintName, Optional.empty(), 0);
			register(sourceId, constraint, parent.id());
			return;
		}
		if (node instanceof UnsupportedDeclarationSyntax unsupported) {
			// Named by start offset like unnamed constraints, and the feature id is kept so the
			// unsupported construct can be reported.
			String name = "unsupported@" + unsupported.range().startOffset();
			DeclInfo symbol = create(SymbolKind.UNSUPPORTED, name, Optional.of(parent.id()), unsupported.range(), Optional.empty(), language, Set.of(), unsupported, sourceId, parent.qualifiedName() + "#" + name, Optional.of(unsupported.featureId()), 0);
			register(sourceId, symbol, parent.id());
			return;
		}
		// Any other node type still yields a declaration, with the feature id "UNKNOWN_SYNTAX", so
		// no member is dropped from the index.
		String name = "unsupported@" + node.range().startOffset();
		DeclInfo symbol = create(SymbolKind.UNSUPPORTED, name, Optional.of(parent.id()), node.range(), Optional.empty(), language, Set.of(), node, sourceId, parent.qualifiedName() + "#" + name, Optional.of("UNKNOWN_SYNTAX"), 0);
		register(sourceId, symbol, parent.id());
	}

	/**
	 * Allocates the next id for the current source's prefix, skipping ids reserved by the previous
	 * analysis or already assigned. For example, with the counter at 4 the candidate is prefix +
	 * "5"; if that is reserved, prefix + "6" is tried next.
	 */
	private DeclInfo create(SymbolKind kind, String name, Optional<SymbolId> owner, SourceRange range, Optional<SourceRange> nameRange, LanguageVersion language, Set<Modifier> modifiers, SyntaxNode syntax, SourceId sourceId, String qualifiedName, Optional<String> featureId, int localOrder) {
		SymbolId id;
		do {
			id = new SymbolId(allocationPrefix + ++counter);
		} while (reservedPrevious.contains(id) || assigned.contains(id));
		assigned.add(id);
		return new DeclInfo(id, kind, name, owner, ++declarationOrder, new Origin.DeclaredOrigin(range), nameRange, language, modifiers, syntax, sourceId, qualifiedName, featureId, sourceMetadata(range, nameRange));
	}

	/**
	 * Collects metadata whose start offset lies between the declaration start and its name start,
	 * both inclusive. For a range starting at 100 with a name at 120, entries starting at 100
	 * through 120 are merged in ascending offset order. Without a name range, only an entry
	 * starting exactly at 100 qualifies.
	 */
	private SourceMetadata sourceMetadata(SourceRange range, Optional<SourceRange> nameRange) {
		List<SourceMetadata.Attribute> attributes = new ArrayList<>();
		List<SourceMetadata.Text> documentation = new ArrayList<>();
		int end = nameRange.map(SourceRange::startOffset).orElse(range.startOffset());
		// Clamps a name start before the declaration start, since subMap rejects a lower bound
		// above its upper bound.
		if (end < range.startOffset()) end = range.startOffset();
		for (SourceMetadata metadata : currentMetadata.subMap(range.startOffset(), true, end, true).values()) {
			attributes.addAll(metadata.attributes());
			documentation.addAll(metadata.documentation());
		}
		return new SourceMetadata(attributes, documentation);
	}

	/**
	 * Adds the declaration to every lookup map. The model comes from the parent's entry, and the
	 * parent's own id is the fallback when the parent has no entry.
	 */
	private void register(SourceId sourceId, DeclInfo declaration, SymbolId parentId) {
		byId.put(declaration.id(), declaration);
		children.computeIfAbsent(declaration.id(), ignored -> new ArrayList<>());
		if (parentId != null) {
			children.computeIfAbsent(parentId, ignored -> new ArrayList<>()).add(declaration);
			modelOf.put(declaration.id(), modelOf.getOrDefault(parentId, parentId));
		} else {
			modelOf.put(declaration.id(), declaration.id());
		}
		byQualifiedName.computeIfAbsent(declaration.qualifiedName(), ignored -> new ArrayList<>()).add(declaration);
	}
}
