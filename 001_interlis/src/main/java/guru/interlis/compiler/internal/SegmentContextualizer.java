/*
 * Builds, for one line geometry under one owner, a private copy of the predefined segment
 * structures and everything they depend on, with the predefined INTERLIS.LineCoord domain replaced
 * by that geometry's vertex domain. The constructor does all the work. It walks the structures and
 * domains reachable from LineSegment, StartSegment and the line forms' segment structures, and
 * marks those that transitively reach LineCoord. It gives the marked symbols, their members and
 * their constraints prefixed ids, then copies symbols, types and expressions, rewriting every
 * reference through three memo maps. Afterwards callers only read the id mapping through symbol
 * and contextualSymbols.
 */
package guru.interlis.compiler.internal;

import guru.interlis.model.AttributePathType;
import guru.interlis.model.AttributeSymbol;
import guru.interlis.model.BinaryExpression;
import guru.interlis.model.ClassValueType;
import guru.interlis.model.CollectionType;
import guru.interlis.model.ConstantExpression;
import guru.interlis.model.ConstraintDefinition;
import guru.interlis.model.ConstraintSymbol;
import guru.interlis.model.DeclaredName;
import guru.interlis.model.DefinedExpression;
import guru.interlis.model.DerivationKind;
import guru.interlis.model.DomainConstraint;
import guru.interlis.model.DomainReferenceType;
import guru.interlis.model.DomainSymbol;
import guru.interlis.model.EffectiveMember;
import guru.interlis.model.ErrorExpression;
import guru.interlis.model.ExistenceConstraint;
import guru.interlis.model.ExpressionId;
import guru.interlis.model.FormattedType;
import guru.interlis.model.FunctionCallExpression;
import guru.interlis.model.GeometryType;
import guru.interlis.model.InspectionExpression;
import guru.interlis.model.LineFormSymbol;
import guru.interlis.model.LiteralExpression;
import guru.interlis.model.MandatoryConstraint;
import guru.interlis.model.ObjectArgumentType;
import guru.interlis.model.ObjectPath;
import guru.interlis.model.ObjectSetExpression;
import guru.interlis.model.Origin;
import guru.interlis.model.ParameterSymbol;
import guru.interlis.model.PathExpression;
import guru.interlis.model.PathStep;
import guru.interlis.model.PlausibilityConstraint;
import guru.interlis.model.ReferenceType;
import guru.interlis.model.SetConstraint;
import guru.interlis.model.StructureSymbol;
import guru.interlis.model.StructureValueType;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolHeader;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.SymbolValueExpression;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeId;
import guru.interlis.model.TypedExpression;
import guru.interlis.model.UnaryExpression;
import guru.interlis.model.UndefinedExpression;
import guru.interlis.model.UniquenessConstraint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

final class SegmentContextualizer {
	private final SemanticGraphRead.Symbols state;

	private final SemanticWork work;

	private final IndexedDeclarations index;

	private final InheritanceBindings inheritance;

	private final TypeBindings typeBindings;

	private final ExpressionBindings expressionBindings;

	private final LineForms lineForms;

	private final Function<DeclInfo, Symbol> ensureSymbol;

	private final ViewBuilder views;

	private final DeclInfo owner;

	/**
	 * Prefix for every copied symbol and expression id, built from the owner and geometry ids so
	 * each geometry gets distinct copies; e.g. owner "M.T" and geometry "g" give
	 * "M.T:inspection:g:context:".
	 */
	private final String prefix;

	/**
	 * Id of the predefined INTERLIS.LineCoord domain; it is never copied, only mapped onto the
	 * geometry's vertex domain.
	 */
	private final SymbolId placeholder;

	private final TypeId placeholderType;

	/**
	 * Structure or domain id to the structures and domains its declarations reference; a key's
	 * presence also marks it visited for discover, and insertion order is the order the fixpoint
	 * below scans.
	 */
	private final Map<SymbolId, Set<SymbolId>> dependencies = new LinkedHashMap<>();

	/**
	 * Original id to contextual id: the placeholder-to-vertex entry plus one prefixed id per
	 * affected symbol, member and constraint; ids absent here are left unchanged by symbol().
	 */
	private final Map<SymbolId, SymbolId> symbols = new LinkedHashMap<>();

	/**
	 * Memo of original type to contextual type, seeded with LineCoord's declared type mapped to
	 * the vertex domain's declared type; unchanged types are returned without being stored.
	 */
	private final Map<TypeId, TypeId> types = new HashMap<>();

	/**
	 * Memo of original expression to copied expression id, so shared subexpressions are copied
	 * once.
	 */
	private final Map<ExpressionId, ExpressionId> expressions = new HashMap<>();

	/**
	 * Runs the whole contextualization; the vertex domain, the predefined LineCoord, LineSegment
	 * and StartSegment must all resolve or orElseThrow throws NoSuchElementException.
	 */
	SegmentContextualizer(SemanticGraphRead.Symbols state, SemanticWork work, IndexedDeclarations index,
	ViewBuilder views, DeclInfo owner, GeometryType geometry, InheritanceBindings inheritance,
	TypeBindings typeBindings, ExpressionBindings expressionBindings, LineForms lineForms,
	Function<DeclInfo, Symbol> ensureSymbol) {
		this.state = state;
		this.work = work;
		this.index = index;
		this.views = views;
		this.owner = owner;
		this.inheritance = inheritance;
		this.typeBindings = typeBindings;
		this.expressionBindings = expressionBindings;
		this.lineForms = lineForms;
		this.ensureSymbol = ensureSymbol;
		prefix = owner.id().value() + ":inspection:" + geometry.id().value() + ":context:";
		// INTERLIS.LineCoord stands in for the geometry's own vertex domain
		placeholder = lineForms.predefined(owner, "INTERLIS.LineCoord", Set.of(SymbolKind.DOMAIN)).orElseThrow();
		var vertex = geometry.vertexDomain().orElseThrow();
		placeholderType = state.declaredType(placeholder);
		// Seeding both maps makes every later symbol() or type() lookup of LineCoord yield the
		// vertex domain instead of a copy.
		symbols.put(placeholder, vertex);
		types.put(placeholderType, state.declaredType(vertex));
		var roots = new ArrayList<SymbolId>();
		roots.add(lineForms.predefined(owner, "INTERLIS.LineSegment", Set.of(SymbolKind.STRUCTURE)).orElseThrow());
		roots.add(lineForms.predefined(owner, "INTERLIS.StartSegment", Set.of(SymbolKind.STRUCTURE)).orElseThrow());
		for (var form : geometry.lineForms()) {
			// The line form's declaration is materialized through ensureSymbol before state.symbol
			// reads it; otherwise its segment structure would not be a root.
			index.byId(form).ifPresent(ensureSymbol::apply);
			if (state.symbol(form) instanceof LineFormSymbol line) line.segmentStructure().ifPresent(roots::add);
		}
		roots.forEach(this::discover);
		// everything that transitively depends on the placeholder must be copied into this context
		var affected = new LinkedHashSet<SymbolId>();
		affected.add(placeholder);
		var changed = true;
		// Repeats full passes until one adds nothing, since a dependent may be scanned before what
		// it depends on; e.g. with A→B and B→placeholder in that map order, pass one adds B, pass
		// two adds A, pass three ends.
		while (changed) {
			changed = false;
			for (var entry : dependencies.entrySet()) {
				work.checkpoint();
				if (!affected.contains(entry.getKey()) && entry.getValue().stream().anyMatch(affected::contains))
					changed |= affected.add(entry.getKey());
			}
		}
		for (var id : affected) {
			if (!id.equals(placeholder)) {
				symbols.put(id, new SymbolId(prefix + id.value()));
				// Members and constraints of a copied structure are renamed too, whether or not
				// they themselves reach the placeholder, because the copy must own its own member
				// symbols.
				if (state.symbol(id) instanceof StructureSymbol s) {
					s.members().forEach(member -> symbols.put(member, new SymbolId(prefix + member.value())));
					s.constraints().forEach(constraint -> symbols.put(constraint, new SymbolId(prefix + constraint.value())));
				} else if (state.symbol(id) instanceof DomainSymbol) {
					// Domain constraints are found through the declaration index as children of
					// kind CONSTRAINT.
					index.children(id).stream().filter(d -> d.kind() == SymbolKind.CONSTRAINT)
					.forEach(d -> symbols.put(d.id(), new SymbolId(prefix + d.id().value())));
				}
			}
		}
		// Copies every remapped id except the placeholder, whose target is the existing vertex
		// domain rather than a new symbol.
		for (var id : List.copyOf(symbols.keySet())) {
			if (!id.equals(placeholder)) copySymbol(state.symbol(id));
		}
		// Effective members are taken from the original structure, computed by collectEffective
		// during discover, and every id in them is remapped before being bound to the copy and its
		// view.
		for (var id : affected) {
			if (state.symbol(id) instanceof StructureSymbol) {
				var effective = state.effectiveMembers(id).stream()
				.map(m -> new EffectiveMember(symbol(m.declaredSymbol()), symbol(m.effectiveOwner()),
						m.inheritancePath().stream().map(this::symbol).toList(), m.position(), m.origin(),
						m.overridden())).toList();
				inheritance.setEffectiveMembers(symbol(id), effective);
				views.contextualMembers(symbol(id), effective.stream().map(EffectiveMember::declaredSymbol).toList());
			}
		}
	}

	/**
	 * Returns the argument unchanged for ids outside this context, so callers may pass any id.
	 */
	SymbolId symbol(SymbolId original) {
		return symbols.getOrDefault(original, original);
	}

	SymbolId contextOwner() {
		return owner.id();
	}

	/**
	 * Drops the placeholder entry because its value is the real vertex domain, not a contextual
	 * copy; the result is a snapshot and cannot be modified.
	 */
	Map<SymbolId, SymbolId> contextualSymbols() {
		var result = new LinkedHashMap<SymbolId, SymbolId>();
		symbols.forEach((original, contextual) -> {
			if (!original.equals(placeholder)) result.put(original, contextual);
		});
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Depth-first walk that records each structure or domain with the ids its declarations
	 * reference, then walks those ids.
	 */
	private void discover(SymbolId id) {
		work.checkpoint();
		if (dependencies.containsKey(id)) return;
		index.byId(id).ifPresent(ensureSymbol::apply);
		var value = state.symbol(id);
		// Only structures and domains become graph nodes; any other kind returns here without a
		// dependencies entry.
		if (!(value instanceof StructureSymbol) && !(value instanceof DomainSymbol)) return;
		var refs = new LinkedHashSet<SymbolId>();
		// The entry is stored before recursing so that a cycle back to this id stops at the
		// containsKey check.
		dependencies.put(id, refs);
		if (value instanceof StructureSymbol s) {
			// Effective members are collected here so they are available when the constructor
			// remaps them after copying.
			index.byId(id).ifPresent(inheritance::collectEffective);
			s.baseType().ifPresent(refs::add);
			for (var member : s.members()) {
				work.checkpoint();
				typeDependencies(state.declaredType(member), refs, new HashSet<>());
				if (state.symbol(member) instanceof AttributeSymbol a)
					a.derivations().forEach(e -> expressionDependencies(e, refs, new HashSet<>()));
			}
			// Every expression a constraint holds is scanned, via constraintExpressions, so
			// constraints that mention the placeholder mark their structure.
			s.constraints().forEach(c -> constraintExpressions(((ConstraintSymbol) state.symbol(c)).definition())
			.forEach(e -> expressionDependencies(e, refs, new HashSet<>())));
		} else if (value instanceof DomainSymbol d) {
			typeDependencies(d.typeId(), refs, new HashSet<>());
		}
		for (var target : List.copyOf(refs)) discover(target);
	}

	/**
	 * Adds to refs the structures and domains a type names, recursing into element and restriction
	 * types; seen stops type cycles, and a null id adds nothing.
	 */
	private void typeDependencies(TypeId id, Set<SymbolId> refs, Set<TypeId> seen) {
		if (id == null || !seen.add(id)) return;
		// Reaching LineCoord's declared type counts as depending on the placeholder itself, which
		// is what seeds the affected set.
		if (id.equals(placeholderType)) {
			refs.add(placeholder);
			return;
		}
		work.checkpoint();
		switch (state.type(id)) {
			case DomainReferenceType t -> refs.add(t.targetDomain());
			case StructureValueType t -> {
				t.target().ifPresent(refs::add);
				refs.addAll(t.restrictions());
			}
			case CollectionType t -> typeDependencies(t.elementType(), refs, seen);
			case ClassValueType t -> refs.addAll(t.restrictions());
			case ObjectArgumentType t -> {
				t.base().ifPresent(refs::add);
				refs.addAll(t.restrictions());
			}
			case ReferenceType t -> {
				t.target().ifPresent(refs::add);
				refs.addAll(t.restrictions());
			}
			case FormattedType t -> {
				t.structure().ifPresent(refs::add);
				t.baseDomain().ifPresent(refs::add);
				t.parts().forEach(p -> p.format().ifPresent(refs::add));
			}
			case GeometryType t -> {
				t.vertexDomain().ifPresent(refs::add);
				t.lineAttributes().ifPresent(refs::add);
			}
			case AttributePathType t -> t.restrictions().forEach(r -> typeDependencies(r, refs, seen));
			// Types that name no symbols contribute no dependencies.
			default -> {
			}
		}
	}

	/**
	 * Collects dependencies of an expression tree: each node's type, symbol-value targets,
	 * function-call argument paths and their bindings, and all children; seen guards against
	 * revisiting shared nodes.
	 */
	private void expressionDependencies(ExpressionId id, Set<SymbolId> refs, Set<ExpressionId> seen) {
		if (!seen.add(id)) return;
		work.checkpoint();
		var e = state.expression(id);
		typeDependencies(e.typeId(), refs, new HashSet<>());
		if (e instanceof SymbolValueExpression s) refs.add(s.target());
		if (e instanceof FunctionCallExpression call)
			for (var path : call.argumentPaths().values()) {
				typeDependencies(path.expectedType(), refs, new HashSet<>());
				path.binding().ifPresent(binding -> expressionDependencies(binding, refs, seen));
			}
		e.children().forEach(child -> expressionDependencies(child, refs, seen));
	}

	/**
	 * Builds the copy's header: remapped id, original kind, synthetic name, an origin recording
	 * contextualization of the original id, and the remaining metadata carried over.
	 */
	private SymbolHeader header(Symbol original) {
		var h = original.header();
		return new SymbolHeader(symbol(h.id()), h.kind(),
				DeclaredName.synthetic(
						h.origin() instanceof Origin.PredefinedOrigin && h.name().value().startsWith("INTERLIS.")
								? h.name().value().substring("INTERLIS.".length())
								: h.name().value()),
				Optional.of(h.owner().map(this::symbol).filter(symbols::containsValue).orElse(owner.id())),
				h.declarationOrder(), new Origin.DerivedOrigin(h.id(), DerivationKind.CONTEXTUALIZATION),
				Optional.empty(), h.languageVersion(), h.documentation(), h.metaAttributes(), h.modifiers(),
				h.oidRules());
	}

	/**
	 * Rebuilds one symbol with every id, type and expression remapped, defines it in the graph and
	 * binds its declared type, if the original had one, through type().
	 */
	private void copySymbol(Symbol original) {
		work.checkpoint();
		Symbol symbol = switch (original) {
			case StructureSymbol s -> {
				// The copy's base link is registered with the inheritance bindings as well as
				// stored in the new symbol.
				s.baseType().ifPresent(base -> inheritance.bindBase(symbol(s.id()), symbol(base)));
				yield new StructureSymbol(header(s), s.baseType().map(this::symbol),
						s.members().stream().map(this::symbol).toList(),
						s.constraints().stream().map(this::symbol).toList());
			}
			case DomainSymbol d -> new DomainSymbol(header(d), type(d.typeId()),
					d.baseDomain().map(this::symbol), d.generic());
			case AttributeSymbol a -> new AttributeSymbol(header(a), type(a.declaredType()), a.mandatory(),
					a.transientAttribute(), a.continuous(), a.subdivision(), a.overrides().map(this::symbol),
					a.derivations().stream().map(this::expression).toList());
			case ParameterSymbol p -> new ParameterSymbol(header(p), type(p.typeId()), p.mandatory(),
					p.overrides().map(this::symbol));
			case ConstraintSymbol c -> new ConstraintSymbol(header(c), constraint(c.definition()),
					c.target().map(this::symbol));
			default -> throw new IllegalStateException("unexpected segment member: " + original.kind());
		};
		state.defineSymbol(symbol);
		var declared = state.declaredType(original.id());
		if (declared != null) typeBindings.bindDeclaredType(symbol.id(), type(declared));
	}

	/**
	 * Returns a copy of a type only when it reaches a remapped symbol; otherwise the original id
	 * is shared, and that result is not memoized.
	 */
	private TypeId type(TypeId original) {
		if (types.containsKey(original)) return types.get(original);
		var refs = new HashSet<SymbolId>();
		typeDependencies(original, refs, new HashSet<>());
		if (refs.stream().noneMatch(symbols::containsKey)) return original;
		work.checkpoint();
		var id = typeBindings.nextTypeId();
		// The new id is memoized before the copy is built, so a recursive type that reaches itself
		// again resolves to this id instead of looping.
		types.put(original, id);
		var origin = state.type(original).origin();
		TypeDescriptor result = switch (state.type(original)) {
			case DomainReferenceType t -> new DomainReferenceType(id, origin, symbol(t.targetDomain()));
			case StructureValueType t -> new StructureValueType(id, origin, t.target().map(this::symbol),
					t.restrictions().stream().map(this::symbol).toList());
			case CollectionType t -> new CollectionType(id, origin, t.collectionKind(), t.cardinality(),
					type(t.elementType()));
			case ClassValueType t -> new ClassValueType(id, origin, t.structureValue(),
					t.restrictions().stream().map(this::symbol).toList());
			case ObjectArgumentType t -> new ObjectArgumentType(id, origin, t.base().map(this::symbol),
					t.restrictions().stream().map(this::symbol).toList(), t.objects());
			case ReferenceType t -> new ReferenceType(id, origin, t.target().map(this::symbol),
					t.restrictions().stream().map(this::symbol).toList(), t.external());
			case FormattedType t -> new FormattedType(id, origin, t.formatName(), t.predefined(),
					t.baseDomain().map(this::symbol), t.structure().map(this::symbol),
					t.parts().stream()
							.map(p -> new FormattedType.Part(p.attribute().map(this::symbol), p.width(),
									p.format().map(this::symbol), p.literal(), p.origin()))
							.toList(),
					t.minimum(), t.maximum());
			case GeometryType t -> new GeometryType(id, origin, t.geometryKind(), t.lineForms(),
					t.vertexDomain().map(this::symbol), t.lineAttributes().map(this::symbol), t.directed(),
					t.withoutOverlaps(), t.overlap());
			case AttributePathType t -> new AttributePathType(id, origin,
					t.owner()
							.map(o -> (AttributePathType.Owner) switch (o) {
								case AttributePathType.ClassAttribute a ->
									new AttributePathType.ClassAttribute(expression(a.path()));
								case AttributePathType.Viewable v -> new AttributePathType.Viewable(symbol(v.target()));
								case AttributePathType.Argument a -> a;
							}),
					t.restrictions().stream().map(this::type).toList());
			default -> throw new IllegalStateException("unhandled segment type: " + state.type(original).kind());
		};
		typeBindings.defineType(result);
		return id;
	}

	/**
	 * Copies an expression with a prefixed id; unlike types, every expression reached from a
	 * copied symbol is copied.
	 */
	private ExpressionId expression(ExpressionId original) {
		if (expressions.containsKey(original)) return expressions.get(original);
		work.checkpoint();
		var e = state.expression(original);
		var id = new ExpressionId(prefix + original.value());
		// Stored before children are copied, so a repeated visit returns this id rather than
		// copying again.
		expressions.put(original, id);
		var type = type(e.typeId());
		var typeState = e.typeState();
		var range = e.range();
		var children = e.children().stream().map(this::expression).toList();
		TypedExpression result = switch (e) {
			case LiteralExpression x -> new LiteralExpression(id, type, typeState, range, children, x.literalKind(),
					x.lexeme(), x.decimal(), x.textValue());
			case PathExpression x -> new PathExpression(id, type, typeState, range, children,
					new ObjectPath(x.path().steps().stream().map(this::step).toList()));
			case BinaryExpression x -> new BinaryExpression(id, type, typeState, range, children, x.operator(),
					expression(x.left()), expression(x.right()));
			case UnaryExpression x -> new UnaryExpression(id, type, typeState, range, children, x.operator(),
					expression(x.operand()));
			case DefinedExpression x ->
				new DefinedExpression(id, type, typeState, range, children, expression(x.operand()));
			// Each argument path keeps its steps and root argument but gets its expected type and
			// bound expression remapped.
			case FunctionCallExpression x -> new FunctionCallExpression(id, type, typeState, range, children,
					x.functionName(), x.targetFunction().map(this::symbol),
					x.argumentPaths().entrySet().stream()
							.collect(Collectors.toMap(Map.Entry::getKey,
									entry -> new FunctionCallExpression.ArgumentPath(entry.getValue().steps(),
											entry.getValue().rootArgument(), type(entry.getValue().expectedType()),
											entry.getValue().binding().map(this::expression)))));
			case SymbolValueExpression x ->
				new SymbolValueExpression(id, type, typeState, range, symbol(x.target()));
			case ConstantExpression x ->
				new ConstantExpression(id, type, typeState, range, children, x.constantName());
			case ObjectSetExpression x -> new ObjectSetExpression(id, type, typeState, range);
			case InspectionExpression x ->
				new InspectionExpression(id, type, typeState, range, x.view().map(this::symbol), symbol(x.source()),
						symbol(x.element()), expression(x.path()), x.restriction().map(this::expression), x.area());
			case UndefinedExpression x -> new UndefinedExpression(id, type, typeState, range, children);
			case ErrorExpression x -> new ErrorExpression(id, type, typeState, range, children, x.causes());
			default -> throw new MatchException(null, null);
		};
		expressionBindings.defineExpression(result);
		return id;
	}

	/**
	 * Rewrites the symbol and type references a path step holds; step kinds not listed are
	 * returned as they are.
	 */
	private PathStep step(PathStep step) {
		return switch (step) {
			case PathStep.AttributeStep s ->
				new PathStep.AttributeStep(s.name(), symbol(s.target()), s.range());
			case PathStep.RoleStep s -> new PathStep.RoleStep(s.name(), symbol(s.target()), s.range());
			case PathStep.IndexStep s ->
				new PathStep.IndexStep(s.index(), type(s.resultType()), s.range());
			case PathStep.ViewBaseStep s -> new PathStep.ViewBaseStep(symbol(s.base()), symbol(s.target()), s.range());
			case PathStep.InspectionStep s ->
				new PathStep.InspectionStep(s.kind(), symbol(s.view()), symbol(s.target()), s.range());
			case PathStep.AssociationAccessStep s -> new PathStep.AssociationAccessStep(s.name(),
					symbol(s.association()), symbol(s.sourceRole()), symbol(s.targetRole()), s.associationObject(),
					s.cardinality(), type(s.resultType()), s.range());
			case PathStep.AssociationSourceStep s -> new PathStep.AssociationSourceStep(s.name(),
					symbol(s.association()), symbol(s.sourceRole()), s.cardinality(), type(s.resultType()), s.range());
			default -> step;
		};
	}

	/**
	 * Lists the root expressions a constraint definition holds, where-clauses first, for
	 * dependency scanning; constraint() rebuilds the same fields with copied expressions.
	 */
	private static List<ExpressionId> constraintExpressions(ConstraintDefinition definition) {
		var result = new ArrayList<ExpressionId>();
		switch (definition) {
			case MandatoryConstraint c -> result.add(c.condition());
			case PlausibilityConstraint c -> result.add(c.condition());
			case DomainConstraint c -> result.add(c.condition());
			case SetConstraint c -> {
				c.where().ifPresent(result::add);
				result.add(c.condition());
			}
			case ExistenceConstraint c -> {
				result.add(c.source());
				c.targets().forEach(t -> result.add(t.path()));
			}
			case UniquenessConstraint c -> {
				c.where().ifPresent(result::add);
				result.addAll(c.keys());
				c.localKeys().forEach(k -> {
					result.add(k.prefix());
					result.addAll(k.fields());
				});
			}
			default -> throw new MatchException(null, null);
		}
		return result;
	}

	/**
	 * Rebuilds a constraint definition keeping names and options, with each expression and
	 * viewable replaced by its contextual counterpart.
	 */
	private ConstraintDefinition constraint(ConstraintDefinition definition) {
		return switch (definition) {
			case MandatoryConstraint c -> new MandatoryConstraint(c.name(), expression(c.condition()));
			case PlausibilityConstraint c -> new PlausibilityConstraint(c.name(), c.percentage(), c.direction(),
					expression(c.condition()));
			case DomainConstraint c -> new DomainConstraint(expression(c.condition()));
			case SetConstraint c ->
				new SetConstraint(c.name(), c.scope(), c.where().map(this::expression), expression(c.condition()));
			case ExistenceConstraint c -> new ExistenceConstraint(c.name(), expression(c.source()),
					c.targets().stream()
							.map(t -> new ExistenceConstraint.ExistenceTarget(symbol(t.viewable()),
									expression(t.path())))
							.toList());
			case UniquenessConstraint c -> new UniquenessConstraint(c.name(), c.basket(), c.where().map(this::expression),
					c.keys().stream().map(this::expression).toList(),
					c.localKeys().stream()
							.map(k -> new UniquenessConstraint.LocalUniqueness(expression(k.prefix()),
									k.fields().stream().map(this::expression).toList()))
							.toList());
			default -> throw new MatchException(null, null);
		};
	}
}
