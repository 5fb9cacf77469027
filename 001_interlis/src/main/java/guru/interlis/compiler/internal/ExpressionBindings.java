/*
 * Turns parsed expression syntax into typed semantic expressions for the graph. Each build step
 * takes an expression id from the shared state and resolves names through the name, reference,
 * unit and function binders. It then creates a type descriptor through typeBindings, defines the
 * expression in the state and returns an ExpressionResult carrying id, type and error flag.
 * Composite expressions build their operands first, then fit them to their context: bare '#'
 * enumeration constants, unitless numeric constants, text literals and convertUnit calls are
 * retyped by replacing already defined expressions under the same id. Failures never abort a
 * build; they become ErrorType descriptors and ERROR-state expressions that parents pass upward.
 * Built-in INTERLIS functions get FunctionSymbols built on first use and cached per language
 * version.
 */
package guru.interlis.compiler.internal;

import guru.interlis.compiler.SourceSet;
import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.diagnostics.Severity;
import guru.interlis.model.AlignmentKind;
import guru.interlis.model.AlignmentType;
import guru.interlis.model.AssignmentContext;
import guru.interlis.model.AttributePathType;
import guru.interlis.model.AttributeSymbol;
import guru.interlis.model.BinaryExpression;
import guru.interlis.model.BinaryOperator;
import guru.interlis.model.BooleanType;
import guru.interlis.model.Cardinality;
import guru.interlis.model.ClassValueType;
import guru.interlis.model.CollectionKind;
import guru.interlis.model.CollectionType;
import guru.interlis.model.ComparisonOperator;
import guru.interlis.model.ConstantExpression;
import guru.interlis.model.DecimalLiteral;
import guru.interlis.model.DeclaredName;
import guru.interlis.model.DefinedExpression;
import guru.interlis.model.Documentation;
import guru.interlis.model.EnumArgumentType;
import guru.interlis.model.EnumerationType;
import guru.interlis.model.EnumerationValue;
import guru.interlis.model.ErrorExpression;
import guru.interlis.model.ErrorType;
import guru.interlis.model.ExpressionId;
import guru.interlis.model.ExpressionTypeState;
import guru.interlis.model.FormattedType;
import guru.interlis.model.FunctionCallExpression;
import guru.interlis.model.FunctionParameter;
import guru.interlis.model.FunctionSymbol;
import guru.interlis.model.GenericType;
import guru.interlis.model.GeometryKind;
import guru.interlis.model.GeometryType;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.LiteralExpression;
import guru.interlis.model.LiteralKind;
import guru.interlis.model.MetaAttributeSet;
import guru.interlis.model.NumericDirection;
import guru.interlis.model.NumericRange;
import guru.interlis.model.NumericType;
import guru.interlis.model.ObjectArgumentType;
import guru.interlis.model.ObjectSetExpression;
import guru.interlis.model.Origin;
import guru.interlis.model.ParameterSymbol;
import guru.interlis.model.ReferenceSegment;
import guru.interlis.model.ReferenceType;
import guru.interlis.model.ReferenceUsage;
import guru.interlis.model.RelationDecision;
import guru.interlis.model.StructureSymbol;
import guru.interlis.model.StructureValueType;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolHeader;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.SymbolValueExpression;
import guru.interlis.model.TextKind;
import guru.interlis.model.TextType;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeId;
import guru.interlis.model.TypedExpression;
import guru.interlis.model.UnaryExpression;
import guru.interlis.model.UnaryOperator;
import guru.interlis.model.UndefinedExpression;
import guru.interlis.model.internal.TypeCompatibility;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRange;
import guru.interlis.syntax.AttributeConstantExpressionSyntax;
import guru.interlis.syntax.BinaryExpressionSyntax;
import guru.interlis.syntax.BuiltinFunctionExpressionSyntax;
import guru.interlis.syntax.ClassConstantExpressionSyntax;
import guru.interlis.syntax.ConstantExpressionSyntax;
import guru.interlis.syntax.DefinedExpressionSyntax;
import guru.interlis.syntax.EnumerationConstantExpressionSyntax;
import guru.interlis.syntax.ExpressionSyntax;
import guru.interlis.syntax.FunctionCallExpressionSyntax;
import guru.interlis.syntax.GenericConstantExpressionSyntax;
import guru.interlis.syntax.InspectionExpressionSyntax;
import guru.interlis.syntax.LiteralExpressionSyntax;
import guru.interlis.syntax.NameSyntax;
import guru.interlis.syntax.ObjectSetExpressionSyntax;
import guru.interlis.syntax.ParameterExpressionSyntax;
import guru.interlis.syntax.ParenthesizedExpressionSyntax;
import guru.interlis.syntax.PathExpressionSyntax;
import guru.interlis.syntax.UnaryExpressionSyntax;
import guru.interlis.syntax.UndefinedExpressionSyntax;
import guru.interlis.syntax.UnsupportedExpressionSyntax;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Keeps no mutable state of its own; every expression and type it creates lives in the shared
 * graph state and typeBindings, so results of earlier builds can be replaced later by contextual
 * rebinding.
 */
final class ExpressionBindings {

	/**
	 * Shared expression graph: id allocation, defineExpression for new nodes, replaceExpression
	 * for retyping an existing id, and symbol and type lookup.
	 */
	private final SemanticGraphRead.Expressions state;
	/**
	 * checkpoint() is called once per iteration in every loop here whose length depends on the
	 * model size.
	 */
	private final SemanticWork work;
	/**
	 * Declaration index; most methods call byId(owner).orElseThrow(), so every owner passed in
	 * must already be indexed.
	 */
	private final IndexedDeclarations index;
	private final SemanticDiagnostics diagnostics;
	private final SourceSet sourceSet;
	private final ObjectPathBindings paths;
	/**
	 * Resolved through the supplier each time an inspection expression is built, not at
	 * construction.
	 */
	private final Supplier<ViewBuilder> views;
	private final TypeBindings typeBindings;
	private final LineForms lineForms;
	private final MetadataBindings metadata;
	private final NameBindings names;
	private final ReferenceBindings references;
	private final FunctionBindings functions;
	private final UnitBindings units;
	private final FormattedTypeBindings formats;
	/**
	 * Registers a predefined function symbol built by builtinDeclaration so later lookups by its
	 * id find it in the state.
	 */
	private final Consumer<FunctionSymbol> definePredefinedFunction;
	/**
	 * Given a constraint and its owner, yields the symbol the constraint's expressions are
	 * evaluated against; expressionContext applies it repeatedly.
	 */
	private final BiFunction<SymbolId, SymbolId, SymbolId> externalConstraintTarget;
	/**
	 * Final mapping applied by expressionContext after all constraint levels are unwrapped.
	 */
	private final Function<SymbolId, SymbolId> graphicContext;
	/**
	 * Builds or fetches the full Symbol for an indexed declaration; used where a typed parameter
	 * or function symbol is needed before its own build step has run.
	 */
	private final Function<DeclInfo, Symbol> ensureSymbol;

	ExpressionBindings(
			SemanticGraphRead.Expressions state,
			SemanticWork work,
			IndexedDeclarations index,
			SemanticDiagnostics diagnostics,
			SourceSet sourceSet,
			ObjectPathBindings paths,
			Supplier<ViewBuilder> views,
			TypeBindings typeBindings,
			LineForms lineForms,
			MetadataBindings metadata,
			NameBindings names,
			ReferenceBindings references,
			FunctionBindings functions,
			UnitBindings units,
			FormattedTypeBindings formats,
			Consumer<FunctionSymbol> definePredefinedFunction,
			BiFunction<SymbolId, SymbolId, SymbolId> externalConstraintTarget,
			Function<SymbolId, SymbolId> graphicContext,
			Function<DeclInfo, Symbol> ensureSymbol) {
		this.state = state;
		this.work = work;
		this.index = index;
		this.diagnostics = diagnostics;
		this.sourceSet = sourceSet;
		this.paths = paths;
		this.views = views;
		this.typeBindings = typeBindings;
		this.lineForms = lineForms;
		this.metadata = metadata;
		this.names = names;
		this.references = references;
		this.functions = functions;
		this.units = units;
		this.formats = formats;
		this.definePredefinedFunction = definePredefinedFunction;
		this.externalConstraintTarget = externalConstraintTarget;
		this.graphicContext = graphicContext;
		this.ensureSymbol = ensureSymbol;
	}

	/**
	 * Dispatches on the syntax subtype. The id is allocated before the switch, so every branch
	 * except the parenthesized one defines its expression under it; delegates such as paths and
	 * views receive it for that purpose.
	 */
	ExpressionResult buildExpression(ExpressionSyntax syntax, SymbolId owner) {
		ExpressionId id = state.nextExpressionId();
		return switch (syntax) {
			case LiteralExpressionSyntax literal -> literalExpression(id, literal, owner);
			case PathExpressionSyntax path -> paths.pathExpression(id, path, owner);
			case BinaryExpressionSyntax binary -> binaryExpression(id, binary, owner);
			case UnaryExpressionSyntax unary -> unaryExpression(id, unary, owner);
			case DefinedExpressionSyntax defined -> definedExpression(id, defined, owner);
			case ConstantExpressionSyntax constant -> constantExpression(id, constant, owner);
			case UndefinedExpressionSyntax undefined -> undefinedExpression(id, undefined, owner);
			// Parentheses leave no node of their own: the inner expression is built with its own
			// id and its result is returned as is.
			case ParenthesizedExpressionSyntax parenthesized -> buildExpression(parenthesized.inner(), owner);
			case FunctionCallExpressionSyntax call -> functionCallExpression(id, call, owner);
			case BuiltinFunctionExpressionSyntax builtin -> builtinFunctionExpression(id, builtin, owner);
			case EnumerationConstantExpressionSyntax constant -> enumerationConstantExpression(id, constant);
			case ClassConstantExpressionSyntax constant -> classConstantExpression(id, constant, owner);
			case ObjectSetExpressionSyntax set -> objectSetExpression(id, set, owner);
			case InspectionExpressionSyntax inspection -> views.get().factor(id, inspection, owner);
			case GenericConstantExpressionSyntax constant -> genericConstantExpression(id, constant, owner);
			case ParameterExpressionSyntax parameter -> parameterExpression(id, parameter, owner);
			case AttributeConstantExpressionSyntax constant -> attributeConstantExpression(id, constant, owner);
			// Unsupported constructs still produce an expression: a diagnostic, an error type for
			// the feature and an ErrorExpression citing that diagnostic, so parents see error=true
			// and skip further checks.
			case UnsupportedExpressionSyntax unsupported -> {
				DiagnosticId diagnostic = diagnostics.emitUnsupported(
						ownerSource(owner), unsupported.range(), unsupported.featureId(), unsupported.construct());
				TypeId error = typeBindings.errorType(
						ownerSource(owner), unsupported.range(), unsupported.featureId());
				ErrorExpression expression = new ErrorExpression(
						id, error, ExpressionTypeState.ERROR, unsupported.range(),
						List.of(), List.of(diagnostic));
				state.defineExpression(expression);
				yield new ExpressionResult(id, error, true);
			}
		};
	}

	/**
	 * Builds an object-set value, either from an explicit selection type or, for a bare ALL, from
	 * the enclosing object context.
	 */
	private ExpressionResult objectSetExpression(
			ExpressionId id, ObjectSetExpressionSyntax syntax, SymbolId owner) {
		TypeId type;
		if (syntax.selection().isPresent()) {
			// An explicit selection is built as an ordinary type owned by the owner; if it
			// resolves to an error type the expression becomes ERROR through the check below.
			type = typeBindings.buildType(syntax.selection().orElseThrow(), owner,
					ownerSource(owner));
		} else {
			// Constraint owners are unwrapped first, so ALL inside a constraint refers to the
			// object the constraint applies to.
			SymbolId context = expressionContext(owner);
			SymbolKind kind = index.byId(context)
					.map(DeclInfo::kind).orElse(null);
			type = typeBindings.nextTypeId();
			// Only class, association and view contexts qualify; the type gets the context as
			// base, no restrictions and the true flag, the same flag builtinResultType sets for
			// OBJECTS.
			if (kind == SymbolKind.CLASS
					|| kind == SymbolKind.ASSOCIATION
					|| kind == SymbolKind.VIEW) {
				typeBindings.defineType(new ObjectArgumentType(
						type, new Origin.DeclaredOrigin(syntax.range()),
						Optional.of(context), List.of(), true));
			} else {
				// Any other context, including an unindexed one (kind null), gets an error type in
				// place of the id allocated above.
				type = typeBindings.errorType(ownerSource(owner), syntax.range(),
						"ALL requires an object context");
			}
		}
		// Decided from the effective descriptor, so an error type reached through indirection also
		// marks the node ERROR.
		boolean error = typeBindings.effectiveDescriptor(type) instanceof ErrorType;
		state.defineExpression(new ObjectSetExpression(
				id, type, error ? ExpressionTypeState.ERROR : ExpressionTypeState.RESOLVED,
				syntax.range()));
		return new ExpressionResult(id, type, error);
	}

	/**
	 * Walks outward while the current symbol is a constraint: each step maps the constraint and
	 * its owner to the next context, so nested constraints unwrap one level per iteration. A
	 * constraint without an owner makes orElseThrow fail. The non-constraint result then passes
	 * through graphicContext.
	 */
	SymbolId expressionContext(SymbolId owner) {
		SymbolId context = owner;
		while (
				index.byId(context).map(DeclInfo::kind).orElse(null) == SymbolKind.CONSTRAINT) {
			work.checkpoint();
			context = externalConstraintTarget.apply(
					context, index.byId(context).orElseThrow().owner().orElseThrow());
		}
		return graphicContext.apply(context);
	}

	/**
	 * The generic type is named after the constant's name; the expression is always RESOLVED and
	 * carries that same name.
	 */
	private ExpressionResult genericConstantExpression(
			ExpressionId id, GenericConstantExpressionSyntax syntax, SymbolId owner) {
		TypeId type = typeBindings.nextTypeId();
		typeBindings.defineType(new GenericType(
				type, new Origin.DeclaredOrigin(syntax.range()), syntax.name()));
		state.defineExpression(new ConstantExpression(
				id, type, ExpressionTypeState.RESOLVED, syntax.range(), List.of(), syntax.name()));
		return new ExpressionResult(id, type, false);
	}

	/**
	 * Resolves a class-like target for a class constant, trying line-form predefined names, then
	 * metadata predefined names, then ordinary name binding, and wraps it in a ClassValueType.
	 */
	private ExpressionResult classConstantExpression(
			ExpressionId id, ClassConstantExpressionSyntax syntax, SymbolId owner) {
		List<DiagnosticId> errors = new ArrayList<>();
		DeclInfo declaration = index.byId(owner).orElseThrow();
		Set<SymbolKind> kinds = Set.of(SymbolKind.CLASS, SymbolKind.STRUCTURE,
				SymbolKind.ASSOCIATION, SymbolKind.VIEW);
		// All three lookups accept the same kinds: class, structure, association and view.
		Optional<SymbolId> target = lineForms.predefined(declaration, syntax.target().text(), kinds);
		if (target.isEmpty()) {
			target = metadata.predefined(declaration, syntax.target().text(), kinds);
		}
		// Ordinary binding adds its diagnostics to errors, which failedValueExpression attaches
		// when nothing is found; predefined hits produce no diagnostics.
		if (target.isEmpty()) {
			target = names.bindTarget(
					declaration, syntax.target(), kinds,
					ReferenceUsage.EXPRESSION, errors);
		} else {
			// Predefined hits bypass bindTarget, so their reference is recorded here explicitly.
			references.recordReference(declaration, syntax.target(), target.orElseThrow(),
					ReferenceUsage.EXPRESSION);
		}
		if (target.isEmpty()) {
			return failedValueExpression(id, syntax.range(), errors);
		}
		TypeId type = typeBindings.nextTypeId();
		// The structure flag is true if the built symbol is a StructureSymbol or, before it is
		// built, if the index declares it a STRUCTURE.
		boolean structure = state.symbol(target.orElseThrow()) instanceof StructureSymbol
				|| index.byId(target.orElseThrow())
				.map(d -> d.kind() == SymbolKind.STRUCTURE).orElse(false);
		typeBindings.defineType(new ClassValueType(type,
				new Origin.DeclaredOrigin(syntax.range()), structure, target.stream().toList()));
		state.defineExpression(new SymbolValueExpression(
				id, type, ExpressionTypeState.RESOLVED, syntax.range(), target.orElseThrow()));
		return new ExpressionResult(id, type, false);
	}

	/**
	 * Default entry: the attribute is looked up in the context derived from the owner, after
	 * constraint unwrapping.
	 */
	private ExpressionResult attributeConstantExpression(
			ExpressionId id, AttributeConstantExpressionSyntax syntax, SymbolId owner) {
		return attributeConstantExpression(id, syntax, owner, expressionContext(owner));
	}

	/**
	 * Variant for callers that already know the context to search; it allocates its own expression
	 * id.
	 */
	ExpressionResult contextualAttributeConstant(
			AttributeConstantExpressionSyntax syntax, SymbolId owner, SymbolId context) {
		return attributeConstantExpression(
				state.nextExpressionId(), syntax, owner, context);
	}

	/**
	 * Resolves an attribute constant to an attribute of an explicit viewable or of the supplied
	 * context and types it as an AttributePathType over the attribute's type.
	 */
	private ExpressionResult attributeConstantExpression(
			ExpressionId id, AttributeConstantExpressionSyntax syntax,
			SymbolId owner, SymbolId context) {
		DeclInfo declaration = index.byId(owner).orElseThrow();
		List<DiagnosticId> errors = new ArrayList<>();
		// With an explicit viewable name, a failed binding leaves viewable empty and its
		// diagnostics in errors; otherwise the context is used unchecked.
		Optional<SymbolId> viewable = syntax.viewable().isPresent()
				? names.bindTarget(declaration, syntax.viewable().orElseThrow(),
						Set.of(SymbolKind.CLASS, SymbolKind.STRUCTURE,
								SymbolKind.ASSOCIATION, SymbolKind.VIEW),
						ReferenceUsage.EXPRESSION, errors)
				: Optional.of(context);
		// Member lookup by plain text; a member counts only if the index calls it an ATTRIBUTE or
		// the built symbol is an AttributeSymbol.
		Optional<SymbolId> attribute = viewable.flatMap(
						target -> paths.findMember(target, syntax.attribute().text()))
				.filter(target -> index.byId(target).map(DeclInfo::kind).orElse(null) == SymbolKind.ATTRIBUTE
						|| state.symbol(target) instanceof AttributeSymbol);
		// The reference is recorded even when resolution failed, with a null target, so the
		// attribute name is tracked either way.
		references.recordReference(declaration, syntax.attribute(),
				attribute.orElse(null), ReferenceUsage.EXPRESSION);
		// The unresolved diagnostic joins any viewable-binding errors, so the error type lists
		// both causes.
		if (attribute.isEmpty()) {
			errors.add(diagnostics.unresolved(syntax.attribute()));
			return failedValueExpression(id, syntax.range(), errors);
		}
		// Prefers the attribute type derived from the indexed declaration; the cast fallback
		// covers attributes known only as built AttributeSymbols, which the filter above admits.
		TypeId attributeType = index.byId(attribute.orElseThrow())
				.map(typeBindings::attributeType)
				.orElseGet(() -> ((AttributeSymbol) state.symbol(
						attribute.orElseThrow())).declaredType());
		TypeId type = typeBindings.nextTypeId();
		// The path type records the viewable searched and the single attribute type reached.
		typeBindings.defineType(new AttributePathType(type,
				new Origin.DeclaredOrigin(syntax.range()),
				Optional.of(new AttributePathType.Viewable(viewable.orElseThrow())),
				List.of(attributeType)));
		state.defineExpression(new SymbolValueExpression(
				id, type, ExpressionTypeState.RESOLVED, syntax.range(), attribute.orElseThrow()));
		return new ExpressionResult(id, type, false);
	}

	/**
	 * Binds a parameter name to a PARAMETER declaration and gives the expression the parameter's
	 * declared type, building the parameter symbol on demand.
	 */
	private ExpressionResult parameterExpression(
			ExpressionId id, ParameterExpressionSyntax syntax, SymbolId owner) {
		List<DiagnosticId> errors = new ArrayList<>();
		Optional<SymbolId> target = names.bindTarget(index.byId(owner).orElseThrow(),
				syntax.parameter(), Set.of(SymbolKind.PARAMETER),
				ReferenceUsage.EXPRESSION, errors);
		if (target.isEmpty()) {
			return failedValueExpression(id, syntax.range(), errors);
		}
		ParameterSymbol parameter = (ParameterSymbol) ensureSymbol.apply(
				index.byId(target.orElseThrow()).orElseThrow());
		// A parameter whose declared type is an error type makes this expression ERROR without a
		// new diagnostic; the cause is already on that type.
		boolean error = typeBindings.effectiveDescriptor(
				parameter.typeId()) instanceof ErrorType;
		state.defineExpression(new SymbolValueExpression(
				id, parameter.typeId(),
				error ? ExpressionTypeState.ERROR : ExpressionTypeState.RESOLVED,
				syntax.range(), parameter.id()));
		return new ExpressionResult(id, parameter.typeId(), error);
	}

	/**
	 * Common failure result: a fresh ErrorType citing the given diagnostics, which may be empty,
	 * and an ErrorExpression under the caller's id.
	 */
	ExpressionResult failedValueExpression(
			ExpressionId id, SourceRange range, List<DiagnosticId> errors) {
		TypeId type = typeBindings.nextTypeId();
		typeBindings.defineType(new ErrorType(
				type, new Origin.DeclaredOrigin(range), errors));
		state.defineExpression(new ErrorExpression(
				id, type, ExpressionTypeState.ERROR, range, List.of(), errors));
		return new ExpressionResult(id, type, true);
	}

	/**
	 * Same as failedValueExpression but with a new expression id, for argument slots that have no
	 * syntax of their own.
	 */
	ExpressionResult failedFunctionArgument(SourceRange range, List<DiagnosticId> causes) {
		return failedValueExpression(state.nextExpressionId(), range, causes);
	}

	/**
	 * Fails a function argument because another argument it depends on is broken, reusing existing
	 * diagnostics as causes where possible.
	 */
	ExpressionResult blockedFunctionArgument(
			SourceRange range, ExpressionResult dependency, DeclInfo owner) {
		TypeDescriptor descriptor = typeBindings.effectiveDescriptor(
				dependency.typeId());
		SourceRange source = state.expression(dependency.id()).range();
		// An error-typed dependency supplies its own diagnostics. Otherwise every ERROR diagnostic
		// whose primary range overlaps the dependency's range in the same source and revision is
		// taken; the bounds are inclusive, so a diagnostic at 20..25 overlaps a dependency at
		// 10..20.
		List<DiagnosticId> causes = descriptor instanceof ErrorType error
				? error.diagnosticIds()
				: diagnostics.snapshot().stream()
						.filter(d -> d.severity() == Severity.ERROR
								&& d.primaryRange().filter(r -> r.source().equals(source.source())
										&& r.revision().equals(source.revision())
										&& r.startOffset() <= source.endOffset()
										&& r.endOffset() >= source.startOffset()).isPresent())
						.map(Diagnostic::id).toList();
		// When nothing can be blamed, a FUNCTION_ATTRIBUTE_DEPENDENCY rule diagnostic at the
		// argument range becomes the cause, so the failure always cites at least one diagnostic.
		if (causes.isEmpty()) {
			causes = List.of(diagnostics.emitRule(owner,
					"invalid actual attribute owner argument",
					"FUNCTION_ATTRIBUTE_DEPENDENCY", range));
		}
		return failedFunctionArgument(range, causes);
	}

	/**
	 * A '#' constant is typed as a non-tree EnumArgumentType placeholder and keeps its source text
	 * as name; contextualEnumConstant later rebinds it to a concrete enumeration.
	 */
	private ExpressionResult enumerationConstantExpression(
			ExpressionId id, EnumerationConstantExpressionSyntax syntax) {
		TypeId type = typeBindings.nextTypeId();
		typeBindings.defineType(new EnumArgumentType(
				type, new Origin.DeclaredOrigin(syntax.range()), false));
		state.defineExpression(new ConstantExpression(
				id, type, ExpressionTypeState.RESOLVED,
				syntax.range(), List.of(), syntax.text()));
		return new ExpressionResult(id, type, false);
	}

	/**
	 * Builds a call to a standard INTERLIS function named by the last segment of the call's name:
	 * arguments are built and checked against the signature, special rules refine the result type,
	 * and the function binder performs the final binding.
	 */
	private ExpressionResult builtinFunctionExpression(
			ExpressionId id, BuiltinFunctionExpressionSyntax syntax, SymbolId owner) {
		BuiltinFunctions.Signature signature = BuiltinFunctions.find(
				syntax.functionName().segments()
						.getLast().text()).orElse(null);
		DeclInfo declaration = index.byId(owner).orElseThrow();
		// A signature marked since ILI24 is available only when the owner's language is ILI24;
		// other signatures are available in every language.
		boolean available = signature != null
				&& (signature.since() != LanguageVersion.ILI24
					|| declaration.language() == LanguageVersion.ILI24);
		// Unknown or unavailable functions still have their arguments built, with no declaration
		// and the SIMPLE rule, so nested expressions and their diagnostics exist.
		List<ExpressionResult> arguments = new ArrayList<>(functions.arguments(
				available
						? builtinDeclaration(signature, declaration.language()) : null,
				syntax.arguments(), declaration,
				available ? signature.rule() : BuiltinFunctions.Rule.SIMPLE));
		boolean error = arguments.stream().anyMatch(ExpressionResult::error);
		TypeId type;
		// This condition is exactly the negation of available.
		if (signature == null || (signature.since() == LanguageVersion.ILI24
				&& declaration.language() != LanguageVersion.ILI24)) {
			DiagnosticId cause = diagnostics.emitRule(declaration,
					"Unknown standard function INTERLIS."
							+ syntax.functionName().segments()
									.getLast().text(),
					"BUILTIN_NAME");
			type = typeBindings.nextTypeId();
			typeBindings.defineType(new ErrorType(
					type, new Origin.DeclaredOrigin(syntax.range()), List.of(cause)));
			error = true;
		} else {
			// Each call gets a fresh result type from the signature, except BOOLEAN, which
			// builtinResultType shares per language.
			type = builtinResultType(signature.result(), declaration.language());
			// An arity mismatch is reported once; the loop below still checks the overlapping
			// positions.
			if (arguments.size() != signature.arguments().size()) {
				diagnostics.emitTypeMismatch(ownerSource(owner), syntax.range(),
						arguments.size() + " arguments",
						signature.arguments().size() + " arguments");
				error = true;
			}
			// Positions up to the shorter of the two lists only; surplus actual or formal
			// arguments are covered by the arity diagnostic.
			for (int i = 0; i < Math.min(arguments.size(), signature.arguments().size()); i++) {
				work.checkpoint();
				ExpressionResult actual = arguments.get(i);
				BuiltinFunctions.Value expected = signature.arguments().get(i);
				// The formal type comes from the cached predefined declaration, so an ATTRIBUTE
				// slot's formal is its AttributePathType, not a plain value type.
				TypeId formal = builtinDeclaration(signature, declaration.language())
						.parameters().get(i).typeId();
				// A '#' constant argument is bound to the formal type first; this can fail on its
				// own and turn the argument into an error.
				actual = contextualEnumConstant(actual, formal, owner, "ENUM_CONSTANT");
				arguments.set(i, actual);
				error |= actual.error();
				// No type check is done for arguments that already failed, for ATTRIBUTE slots, or
				// for an UNDEFINED second argument under the AREAS_ATTRIBUTE and AREAS_TEXT rules.
				if (!actual.error()
						&& expected != BuiltinFunctions.Value.ATTRIBUTE
						&& !(i == 1
								&& (signature.rule() == BuiltinFunctions.Rule.AREAS_ATTRIBUTE
										|| signature.rule() == BuiltinFunctions.Rule.AREAS_TEXT)
								&& state.expression(actual.id()) instanceof UndefinedExpression)
						&& !builtinArgumentMatches(
								actual.typeId(), expected, declaration.language())) {
					diagnostics.emitTypeMismatch(ownerSource(owner),
							syntax.arguments().get(i).range(),
							typeBindings.typeName(actual.typeId()), expected.name());
					error = true;
				}
			}
		}
		// For isEnumSubVal and inEnumRange, arguments must also belong to one enumeration;
		// enumArgumentsValid may replace '#' arguments in the list.
		if (!error && (signature.name().equals("isEnumSubVal")
				|| signature.name().equals("inEnumRange"))) {
			error = !enumArgumentsValid(arguments, signature, declaration, syntax.range());
		}
		// myClass redefines the result under the same type id: targets come from a reference's
		// target roots, an object argument's restrictions or else its base, or a structure's
		// roots; the structure flag is set for structure or undefined arguments.
		if (!error && syntax.functionName().segments()
				.getLast().text().equals("myClass")) {
			TypeDescriptor argument = typeBindings.effectiveDescriptor(
					arguments.getFirst().typeId());
			List<SymbolId> targets = argument instanceof ReferenceType reference
					? reference.targetRoots()
					: argument instanceof ObjectArgumentType objectArgument
					? objectArgument.restrictions().isEmpty()
					? objectArgument.base().stream().toList()
					: objectArgument.restrictions()
					: argument instanceof StructureValueType structure
					? structure.targetRoots()
					: List.of();
			typeBindings.replaceType(new ClassValueType(type,
					new Origin.DeclaredOrigin(syntax.range()),
					argument instanceof StructureValueType
							|| TypeCompatibility.isUndefined(argument), targets));
		}
		// convertUnit results are an unbounded numeric carrying the first argument's unit;
		// contextualValue later retypes the call to its expected type.
		if (!error && signature.rule() == BuiltinFunctions.Rule.CONVERT_UNIT) {
			TypeDescriptor from = typeBindings.effectiveDescriptor(
					arguments.getFirst().typeId());
			type = typeBindings.nextTypeId();
			typeBindings.defineType(new NumericType(type,
					new Origin.DeclaredOrigin(syntax.range()),
					new NumericRange(Optional.empty(), Optional.empty(), false,
							NumericDirection.NONE,
							from instanceof NumericType fromNumeric
									? fromNumeric.range().unit() : Optional.empty(),
							Optional.empty())));
		}
		// Binding runs only for calls with no error so far; failed calls keep the empty result and
		// so record no argument paths.
		FunctionBindings.Result bound = FunctionBindings.Result.empty();
		if (!error) {
			bound = functions.bind(
					builtinDeclaration(signature, declaration.language()), arguments,
					declaration, syntax.range(), signature.rule());
			error = bound.error();
		}
		// The reference to the predefined function is recorded whenever it is available, even if
		// its arguments failed.
		if (available) {
			references.recordReference(declaration, syntax.functionName(),
					builtinDeclaration(signature, declaration.language()).id(),
					ReferenceUsage.EXPRESSION);
		}
		state.defineExpression(new FunctionCallExpression(
				id, type, error ? ExpressionTypeState.ERROR : ExpressionTypeState.RESOLVED,
				syntax.range(), arguments.stream().map(ExpressionResult::id).toList(),
				"INTERLIS." + syntax.functionName().segments()
						.getLast().text(),
				Optional.ofNullable(available
						? builtinDeclaration(signature, declaration.language()).id() : null),
				bound.paths()));
		return new ExpressionResult(id, type, error);
	}

	/**
	 * Checks that the arguments of an enumeration function share one enumeration, taking the first
	 * argument with enumeration values as anchor. Returns true when no argument has such values.
	 * Undefined arguments are skipped, '#' constants are bound to the anchor in the list, and any
	 * other argument must be compatible with it; the first failure stops the check.
	 */
	private boolean enumArgumentsValid(
			List<ExpressionResult> arguments, BuiltinFunctions.Signature signature,
			DeclInfo owner, SourceRange range) {
		TypeDescriptor anchor = arguments.stream()
				.map(item -> typeBindings.effectiveDescriptor(item.typeId()))
				.filter(this::hasEnumValues).findFirst().orElse(null);
		if (anchor == null) {
			return true;
		}
		for (int i = 0; i < arguments.size(); i++) {
			work.checkpoint();
			ExpressionResult argument = arguments.get(i);
			TypeDescriptor actual = typeBindings.effectiveDescriptor(argument.typeId());
			if (TypeCompatibility.isUndefined(actual)) {
				continue;
			}
			if (unboundEnum(argument)) {
				TypeId context = anchor.id();
				// When a position expects ENUM_TREE but the anchor allows only leaves, the
				// constant is bound to a tree-valued copy of the anchor whose base is the anchor,
				// so inner nodes also pass enumContains.
				if (anchor instanceof EnumerationType enumeration
						&& !enumeration.treeValues()
						&& signature.arguments().get(i) == BuiltinFunctions.Value.ENUM_TREE) {
					context = typeBindings.nextTypeId();
					typeBindings.defineType(new EnumerationType(
							context, enumeration.origin(), enumeration.values(),
							enumeration.ordered(), enumeration.circular(),
							enumeration.finalSubtrees(), Optional.of(enumeration.id()),
							true));
				}
				ExpressionResult bound = contextualEnumConstant(
						argument, context, owner.id(), "ENUM_ARGUMENT");
				arguments.set(i, bound);
				// A failed binding has already emitted its ENUM_ARGUMENT diagnostic in
				// contextualEnumConstant.
				if (bound.error()) {
					return false;
				}
			} else if (!compatibleEnumTypes(anchor, actual)) {
				diagnostics.emitRule(owner, "enumeration function arguments must refer to compatible values of the same enumeration", "ENUM_ARGUMENT", range);
				return false;
			}
		}
		return true;
	}

	/**
	 * Booleans and alignments count as enumerations here because enumerationPaths gives them fixed
	 * value lists.
	 */
	private boolean hasEnumValues(TypeDescriptor descriptor) {
		return descriptor instanceof EnumerationType
				|| descriptor instanceof BooleanType
				|| descriptor instanceof AlignmentType;
	}

	/**
	 * Compatible when both are enumerations related through TypeCompatibility, both are booleans,
	 * or both are alignments of the same kind.
	 */
	private boolean compatibleEnumTypes(TypeDescriptor left, TypeDescriptor right) {
		return left instanceof EnumerationType leftEnum
				&& right instanceof EnumerationType rightEnum
				&& TypeCompatibility.relatedEnumerations(
						leftEnum, rightEnum, typeBindings::effectiveDescriptor)
				|| left instanceof BooleanType && right instanceof BooleanType
				|| left instanceof AlignmentType leftAlignment
						&& right instanceof AlignmentType rightAlignment
						&& leftAlignment.alignment() == rightAlignment.alignment();
	}

	/**
	 * The path must be a listed value, and for a non-tree enumeration it must also be a leaf. With
	 * values "a" and "a.b", "a" is rejected unless treeValues is set, while "a.b" is accepted
	 * either way.
	 */
	private boolean enumContains(TypeDescriptor descriptor, String path) {
		List<String> values = enumerationPaths(descriptor);
		return values.contains(path)
				&& (!(descriptor instanceof EnumerationType enumeration)
						|| enumeration.treeValues()
						|| values.stream().noneMatch(value -> value.startsWith(path + ".")));
	}

	/**
	 * Enumerations list their value paths; booleans and alignments use fixed lists, horizontal and
	 * vertical alignments having different ones; any other type has no values.
	 */
	private List<String> enumerationPaths(TypeDescriptor descriptor) {
		if (descriptor instanceof EnumerationType enumeration) {
			return enumeration.values().stream().map(EnumerationValue::path).toList();
		}
		if (descriptor instanceof BooleanType) {
			return List.of("false", "true");
		}
		if (descriptor instanceof AlignmentType alignment) {
			return alignment.alignment() == AlignmentKind.HORIZONTAL
					? List.of("Left", "Center", "Right")
					: List.of("Top", "Cap", "Half", "Base", "Bottom");
		}
		return List.of();
	}

	/**
	 * Returns the predefined FunctionSymbol for a signature under a language, building and
	 * registering it on first use. The id joins "predefined", the language and the qualified name,
	 * so each language version gets its own symbol and later calls find the cached one in the
	 * state.
	 */
	FunctionSymbol builtinDeclaration(BuiltinFunctions.Signature signature, LanguageVersion language) {
		SymbolId id = new SymbolId(
				"predefined:" + language + ":function:INTERLIS." + signature.name());
		if (state.symbol(id) instanceof FunctionSymbol function) {
			return function;
		}
		var parameters = new java.util.ArrayList<FunctionParameter>();
		List<String> names = BuiltinFunctions.parameterNames(signature.name());
		for (int i = 0; i < signature.arguments().size(); i++) {
			TypeId parameter;
			// An ATTRIBUTE parameter is an attribute path over the parameter before it: at i = 1
			// it refers to parameter 0 and is restricted to a BAG, at any other position to a
			// SURFACE.
			if (signature.arguments().get(i) == BuiltinFunctions.Value.ATTRIBUTE) {
				parameter = typeBindings.nextTypeId();
				TypeId restriction = builtinResultType(
						i == 1 ? BuiltinFunctions.Value.BAG : BuiltinFunctions.Value.SURFACE,
						language);
				typeBindings.defineType(new AttributePathType(parameter,
						new Origin.PredefinedOrigin(language, "INTERLIS." + signature.name()),
						Optional.of(new AttributePathType.Argument(id, i - 1)), List.of(restriction)));
			} else {
				parameter = builtinResultType(signature.arguments().get(i), language);
			}
			// Parameter names come from BuiltinFunctions by signature name and are looked up by
			// position, so that list must be at least as long as the signature's arguments.
			parameters.add(new FunctionParameter(names.get(i), parameter, false));
		}
		// The header is synthetic: generated name, predefined origin, the given language and empty
		// documentation and metadata.
		SymbolHeader header = new SymbolHeader(
				id, SymbolKind.FUNCTION, DeclaredName.synthetic(
				"INTERLIS." + signature.name()), Optional.empty(), 0,
				new Origin.PredefinedOrigin(language, "INTERLIS." + signature.name()),
				Optional.empty(), language,
				Documentation.empty(), MetaAttributeSet.empty(),
				java.util.Set.of(), List.of());
		FunctionSymbol predefined = new FunctionSymbol(
				header, parameters, builtinResultType(
				signature.result(), language), false, Documentation.empty());
		definePredefinedFunction.accept(predefined);
		return predefined;
	}

	/**
	 * Maps a signature value kind to a newly defined type. BOOLEAN reuses the language's built-in
	 * boolean; every other kind gets a fresh id per call. Kinds without a case raise
	 * IllegalArgumentException.
	 */
	private TypeId builtinResultType(BuiltinFunctions.Value value, LanguageVersion language) {
		if (value == BuiltinFunctions.Value.BOOLEAN) {
			return typeBindings.builtinBoolean(language);
		}
		TypeId id = typeBindings.nextTypeId();
		Origin.PredefinedOrigin origin = new Origin.PredefinedOrigin(
				language, value.name());
		TypeDescriptor descriptor = switch (value) {
			case NUMERIC -> new NumericType(id, origin, NumericRange.unbounded());
			case CLASS_VALUE -> new ClassValueType(id, origin, true, List.of());
			// Geometry kinds are found by name, so these value names must match GeometryKind
			// constants exactly.
			case POLYLINE, MULTIPOLYLINE, SURFACE, MULTISURFACE -> new GeometryType(
					id, origin, GeometryKind.valueOf(value.name()), List.of(),
					Optional.empty(), Optional.empty(), false, false, Optional.empty());
			case ENUM, ENUM_TREE -> new EnumArgumentType(id, origin,
					value == BuiltinFunctions.Value.ENUM_TREE);
			case OBJECT -> new ObjectArgumentType(id, origin, Optional.empty(),
					List.of(), false);
			case OBJECTS -> new ObjectArgumentType(id, origin, Optional.empty(),
					List.of(), true);
			case ANYSTRUCTURE -> new StructureValueType(id, origin, Optional.empty(),
					List.of());
			// BAG is an unbounded bag with at least 0 elements, holding a fresh ANYSTRUCTURE type.
			case BAG -> new CollectionType(id, origin, CollectionKind.BAG,
					Cardinality.unboundedFrom(0L),
					builtinResultType(BuiltinFunctions.Value.ANYSTRUCTURE, language));
			case TEXT, MTEXT -> new TextType(id, origin,
					value == BuiltinFunctions.Value.TEXT
							? TextKind.TEXT : TextKind.MTEXT, OptionalInt.empty());
			default -> throw new IllegalArgumentException(
					"unsupported builtin result " + value);
		};
		typeBindings.defineType(descriptor);
		return id;
	}

	/**
	 * Accepts an argument when assigning it to a fresh type of the expected kind is ALLOWED in
	 * function-argument context; each check defines one new expected type.
	 */
	private boolean builtinArgumentMatches(
			TypeId actual, BuiltinFunctions.Value expected, LanguageVersion language) {
		return typeBindings.assignment(
				typeBindings.effectiveDescriptor(actual),
				typeBindings.effectiveDescriptor(builtinResultType(expected, language)),
				AssignmentContext.FUNCTION_ARGUMENT).decision()
				== RelationDecision.ALLOWED;
	}

	/**
	 * Builds a call to a declared function. If the name resolves to a predefined function the call
	 * is rerouted to the built-in path with the same id; otherwise the function is bound, its
	 * arguments are fitted and checked, and the function binder finishes.
	 */
	private ExpressionResult functionCallExpression(
			ExpressionId id, FunctionCallExpressionSyntax syntax, SymbolId owner) {
		NameResolver.Resolution selected = names.resolveName(
				index.byId(owner).orElseThrow(), syntax.functionName(),
				java.util.Set.of(SymbolKind.FUNCTION), true);
		if (selected.target().map(state::symbol)
				.filter(f -> f instanceof FunctionSymbol
						&& f.origin() instanceof Origin.PredefinedOrigin).isPresent()) {
			return builtinFunctionExpression(id, new BuiltinFunctionExpressionSyntax(
					syntax.id(), syntax.range(), syntax.functionName(),
					syntax.arguments()), owner);
		}
		List<DiagnosticId> bindingErrors = new ArrayList<>();
		// A second resolution through bindTarget collects diagnostics and records references; a
		// missing or non-function target leaves function null.
		Optional<SymbolId> target = names.bindTarget(
				index.byId(owner).orElseThrow(), syntax.functionName(),
				java.util.Set.of(SymbolKind.FUNCTION), ReferenceUsage.EXPRESSION, bindingErrors);
		FunctionSymbol function = target.flatMap(index::byId)
				.map(ensureSymbol::apply)
				.filter(FunctionSymbol.class::isInstance)
				.map(FunctionSymbol.class::cast).orElse(null);
		// Arguments are built even when the function is unknown; functions.arguments receives the
		// null function in that case.
		List<ExpressionResult> arguments = new ArrayList<>(functions.arguments(
				function, syntax.arguments(), index.byId(owner).orElseThrow(),
				BuiltinFunctions.Rule.SIMPLE));
		// Child ids taken now stay valid: contextual fitting below always returns the same
		// expression id, replacing the node in place.
		List<ExpressionId> children = arguments.stream()
				.map(ExpressionResult::id).toList();
		boolean error = arguments.stream().anyMatch(ExpressionResult::error);
		TypeId type;
		// An unresolved function yields an error type citing the binding diagnostics, which may be
		// empty.
		if (function == null) {
			work.checkpoint();
			type = typeBindings.nextTypeId();
			typeBindings.defineType(new ErrorType(
					type, new Origin.DeclaredOrigin(syntax.range()), bindingErrors));
			error = true;
		} else {
			type = function.returnType();
			if (arguments.size() != function.parameters().size()) {
				diagnostics.emitTypeMismatch(ownerSource(owner), syntax.range(),
						arguments.size() + " arguments",
						function.parameters().size() + " arguments");
				error = true;
			}
			for (int i = 0; i < Math.min(arguments.size(), function.parameters().size()); i++) {
				work.checkpoint();
				ExpressionResult actual = arguments.get(i);
				TypeId expected = function.parameters().get(i).typeId();
				// Each argument is fitted to its parameter type before checking, which may attach
				// units, bind '#' constants or retype formatted text literals.
				actual = contextualValue(actual, expected, owner);
				arguments.set(i, actual);
				// Attribute-path parameters are excluded from the assignment check; they are left
				// to the binder.
				if (!actual.error()
						&& !(typeBindings.effectiveDescriptor(
								expected) instanceof AttributePathType)
						&& typeBindings.assignment(
								typeBindings.effectiveDescriptor(actual.typeId()),
								typeBindings.effectiveDescriptor(expected),
								AssignmentContext.FUNCTION_ARGUMENT).decision()
								!= RelationDecision.ALLOWED) {
					diagnostics.emitTypeMismatch(ownerSource(owner),
							syntax.arguments().get(i).range(),
							typeBindings.typeName(actual.typeId()), typeBindings.typeName(expected));
					error = true;
				}
			}
		}
		if (!error) {
			error = functions.bind(function, arguments, index.byId(owner).orElseThrow(),
					syntax.range(), BuiltinFunctions.Rule.SIMPLE).error();
		}
		// After a successful binding the return type comes from functions.returnType, which also
		// sees the fitted arguments.
		if (!error) {
			type = functions.returnType(
					function, arguments, syntax.range());
		}
		state.defineExpression(new FunctionCallExpression(
				id, type, error ? ExpressionTypeState.ERROR : ExpressionTypeState.RESOLVED,
				syntax.range(), children, syntax.functionName().text(), target, Map.of()));
		return new ExpressionResult(id, type, error);
	}

	/**
	 * Types a literal: text literals get a decoded value and a text type, all others a numeric
	 * type from numericLiteralType.
	 */
	private ExpressionResult literalExpression(
			ExpressionId id, LiteralExpressionSyntax syntax, SymbolId owner) {
		TypeId type;
		TypedExpression expression;
		if (syntax.literalKind() == LiteralKind.TEXT) {
			String value = InterlisStrings.decode(syntax.lexeme()).text();
			type = typeBindings.nextTypeId();
			// Text containing a carriage return, line feed or tab is MTEXT, otherwise TEXT; the
			// length is the canonical length of the decoded value.
			typeBindings.defineType(new TextType(type, new Origin.DeclaredOrigin(syntax.range()),
					value.indexOf('\r') < 0 && value.indexOf('\n') < 0
							&& value.indexOf('\t') < 0 ? TextKind.TEXT
							: TextKind.MTEXT, OptionalInt.of(TextLengths.canonicalLength(value))));
			expression = new LiteralExpression(id, type, ExpressionTypeState.RESOLVED,
					syntax.range(), List.of(), syntax.literalKind(), syntax.lexeme(),
					Optional.empty(), Optional.of(value));
		} else {
			type = numericLiteralType(syntax.decimal(), syntax.unit(), syntax.range(), owner);
			expression = new LiteralExpression(id, type,
					typeBindings.effectiveDescriptor(type) instanceof ErrorType
							? ExpressionTypeState.ERROR : ExpressionTypeState.RESOLVED,
					syntax.range(), List.of(), syntax.literalKind(), syntax.lexeme(),
					syntax.decimal(), Optional.empty());
		}
		state.defineExpression(expression);
		return new ExpressionResult(id, type,
				typeBindings.effectiveDescriptor(type) instanceof ErrorType);
	}

	/**
	 * Builds the numeric type for a literal or named constant with an optional unit. A named unit
	 * that does not bind, or binds to an abstract unit, yields an error type with a CONSTANT_UNIT
	 * diagnostic. Otherwise the range is the single value, so a literal 5 with unit m gets range 5
	 * to 5 in m; without a decimal the range is unbounded.
	 */
	private TypeId numericLiteralType(
			Optional<DecimalLiteral> decimal, Optional<NameSyntax> unitName,
			SourceRange sourceRange, SymbolId owner) {
		TypeId type = typeBindings.nextTypeId();
		Optional<SymbolId> unit = unitName.flatMap(name -> units.bindUnit(
				index.byId(owner).orElseThrow(), name));
		if (unitName.isPresent() && unit.isEmpty()) {
			DiagnosticId diagnostic = diagnostics.emitRule(
					index.byId(owner).orElseThrow(),
					"Numeric constant requires a known unit", "CONSTANT_UNIT",
					unitName.orElseThrow().range());
			typeBindings.defineType(new ErrorType(
					type, new Origin.DeclaredOrigin(sourceRange), List.of(diagnostic)));
			return type;
		}
		if (unit.isPresent() && units.extensionUnit(unit.orElseThrow()).abstractUnit()) {
			DiagnosticId diagnostic = diagnostics.emitRule(
					index.byId(owner).orElseThrow(),
					"Numeric constant requires a concrete unit", "CONSTANT_UNIT",
					unitName.orElseThrow().range());
			typeBindings.defineType(new ErrorType(
					type, new Origin.DeclaredOrigin(sourceRange), List.of(diagnostic)));
			return type;
		}
		NumericRange range = new NumericRange(
				decimal, decimal, false, NumericDirection.NONE, unit, Optional.empty());
		typeBindings.defineType(new NumericType(
				type, new Origin.DeclaredOrigin(sourceRange), range));
		return type;
	}

	/**
	 * Both operands are built before the operator is examined; the result type starts as the
	 * built-in boolean and changes only for arithmetic.
	 */
	private ExpressionResult binaryExpression(
			ExpressionId id, BinaryExpressionSyntax syntax, SymbolId owner) {
		ExpressionResult left = buildExpression(syntax.left(), owner);
		ExpressionResult right = buildExpression(syntax.right(), owner);
		TypeId result = typeBindings.builtinBoolean(
				index.byId(owner).orElseThrow().language());
		boolean error = left.error() || right.error();
		switch (syntax.operator()) {
			// Logical operators first bind '#true' or '#false' style constants to boolean, then
			// require both sides to be boolean.
			case AND, OR, IMPLIES -> {
				left = contextualEnumConstant(left, result, owner, "ENUM_CONSTANT");
				right = contextualEnumConstant(right, result, owner, "ENUM_CONSTANT");
				error |= left.error() || right.error();
				if (!error && (!typeBindings.isBoolean(left.typeId())
						|| !typeBindings.isBoolean(right.typeId()))) {
					diagnostics.emitTypeMismatch(ownerSource(owner), syntax.range(),
							typeBindings.typeName(left.typeId())
									+ "," + typeBindings.typeName(right.typeId()), "BOOLEAN");
					error = true;
				}
			}
			// EQ and NEQ compare for equality; the other four need ordering.
			case EQ, NEQ, LT, LTE, GT, GTE -> {
				ComparisonOperator comparison = syntax.operator() == BinaryOperator.EQ
						|| syntax.operator() == BinaryOperator.NEQ
						? ComparisonOperator.EQUALITY : ComparisonOperator.ORDERING;
				// '#true' and '#false' are read as booleans only when neither side has enumeration
				// values; otherwise they are left for binding against the other side's
				// enumeration.
				if (!hasEnumValues(typeBindings.effectiveDescriptor(left.typeId()))
						&& !hasEnumValues(typeBindings.effectiveDescriptor(right.typeId()))) {
					left = inferredBoolean(left, owner);
					right = inferredBoolean(right, owner);
				}
				// Order matters: left is fitted to right, then right to the updated left, so a
				// unitless literal takes the unit of the other side whichever side it is on.
				// contextualValue then binds '#' constants to the other operand's type.
				left = contextualNumericConstant(left, right.typeId());
				right = contextualNumericConstant(right, left.typeId());
				left = contextualValue(left, right.typeId(), owner);
				right = contextualValue(right, left.typeId(), owner);
				error |= left.error() || right.error();
				if (!error && !comparisonAllowed(left, right, comparison)) {
					diagnostics.emitTypeMismatch(ownerSource(owner), syntax.range(),
							typeBindings.typeName(left.typeId())
									+ "," + typeBindings.typeName(right.typeId()),
							"COMPARABLE " + comparison);
					error = true;
				}
			}
			// Arithmetic: after an operand error the result reuses the failing operand's type so
			// no new diagnostic is produced.
			case PLUS, MINUS, MUL, DIV -> {
				work.checkpoint();
				if (error) {
					result = left.error() ? left.typeId() : right.typeId();
					break;
				}
				if (typeBindings.isNumeric(left.typeId())
						&& typeBindings.isNumeric(right.typeId())) {
					// Only PLUS and MINUS pass units between operands; MUL and DIV keep each
					// side's own unit for the range inference.
					if (syntax.operator() == BinaryOperator.PLUS
							|| syntax.operator() == BinaryOperator.MINUS) {
						left = contextualNumericConstant(left, right.typeId());
						right = contextualNumericConstant(right, left.typeId());
					}
					TypeDescriptor leftType = typeBindings.effectiveDescriptor(left.typeId());
					TypeDescriptor rightType = typeBindings.effectiveDescriptor(right.typeId());
					// With two concrete numeric types the result range is derived from both ranges
					// and the operator.
					if (leftType instanceof NumericType leftNumeric
							&& rightType instanceof NumericType rightNumeric) {
						result = typeBindings.nextTypeId();
						typeBindings.defineType(new NumericType(result,
								new Origin.DeclaredOrigin(syntax.range()),
								NumericExpressionRanges.infer(
										syntax.operator(), leftNumeric.range(),
										rightNumeric.range(), work)));
						break;
					}
					// Otherwise isNumeric accepted a side whose descriptor is not NumericType, and
					// the result takes that side's type.
					result = leftType instanceof NumericType ? right.typeId() : left.typeId();
				} else {
					DiagnosticId diagnostic = diagnostics.emitTypeMismatch(ownerSource(owner), syntax.range(),
							typeBindings.typeName(left.typeId())
									+ "," + typeBindings.typeName(right.typeId()), "NUMERIC");
					result = typeBindings.nextTypeId();
					typeBindings.defineType(new ErrorType(
							result, new Origin.DeclaredOrigin(syntax.range()), List.of(diagnostic)));
					error = true;
				}
			}
		}
		TypedExpression expression = new BinaryExpression(id, result,
				error ? ExpressionTypeState.ERROR : ExpressionTypeState.RESOLVED,
				syntax.range(), List.of(left.id(), right.id()),
				syntax.operator(), left.id(), right.id());
		state.defineExpression(expression);
		return new ExpressionResult(id, result, error);
	}

	/**
	 * Unary expressions are always boolean-typed; only NOT checks its operand, after binding '#'
	 * constants to boolean.
	 */
	private ExpressionResult unaryExpression(
			ExpressionId id, UnaryExpressionSyntax syntax, SymbolId owner) {
		ExpressionResult operand = buildExpression(syntax.operand(), owner);
		TypeId type = typeBindings.builtinBoolean(
				index.byId(owner).orElseThrow().language());
		if (syntax.operator() == UnaryOperator.NOT) {
			operand = contextualEnumConstant(operand, type, owner, "ENUM_CONSTANT");
		}
		boolean error = operand.error();
		if (!error && syntax.operator() == UnaryOperator.NOT
				&& !typeBindings.isBoolean(operand.typeId())) {
			diagnostics.emitTypeMismatch(ownerSource(owner), syntax.range(),
					typeBindings.typeName(operand.typeId()), "BOOLEAN");
			error = true;
		}
		TypedExpression expression = new UnaryExpression(id, type,
				error ? ExpressionTypeState.ERROR : ExpressionTypeState.RESOLVED,
				syntax.range(), List.of(operand.id()), syntax.operator(), operand.id());
		state.defineExpression(expression);
		return new ExpressionResult(id, type, error);
	}

	/**
	 * DEFINED yields a boolean for any operand type; only an operand error makes it ERROR.
	 */
	private ExpressionResult definedExpression(
			ExpressionId id, DefinedExpressionSyntax syntax, SymbolId owner) {
		ExpressionResult operand = buildExpression(syntax.operand(), owner);
		TypeId type = typeBindings.builtinBoolean(
				index.byId(owner).orElseThrow().language());
		TypedExpression expression = new DefinedExpression(id, type,
				operand.error() ? ExpressionTypeState.ERROR : ExpressionTypeState.RESOLVED,
				syntax.range(), List.of(operand.id()), operand.id());
		state.defineExpression(expression);
		return new ExpressionResult(id, type, operand.error());
	}

	/**
	 * Named constants such as PI get an unbounded numeric type with their optional unit, through
	 * the same unit checks as literals.
	 */
	private ExpressionResult constantExpression(
			ExpressionId id, ConstantExpressionSyntax syntax, SymbolId owner) {
		TypeId type = numericLiteralType(Optional.empty(), syntax.unit(), syntax.range(), owner);
		TypedExpression expression = new ConstantExpression(id, type,
				typeBindings.effectiveDescriptor(type) instanceof ErrorType
						? ExpressionTypeState.ERROR : ExpressionTypeState.RESOLVED,
				syntax.range(), List.of(), syntax.constantName());
		state.defineExpression(expression);
		return new ExpressionResult(id, type,
				typeBindings.effectiveDescriptor(type) instanceof ErrorType);
	}

	/**
	 * UNDEFINED is a generic type named "UNDEFINED" with predefined origin for the owner's
	 * language; the expression is always RESOLVED.
	 */
	private ExpressionResult undefinedExpression(
			ExpressionId id, UndefinedExpressionSyntax syntax, SymbolId owner) {
		TypeId type = typeBindings.nextTypeId();
		typeBindings.defineType(new GenericType(type,
				new Origin.PredefinedOrigin(
						index.byId(owner).orElseThrow().language(), "UNDEFINED"), "UNDEFINED"));
		TypedExpression expression = new UndefinedExpression(id, type,
				ExpressionTypeState.RESOLVED, syntax.range(), List.of());
		state.defineExpression(expression);
		return new ExpressionResult(id, type, false);
	}

	private ExpressionResult errorExpression(
			SourceId source, SourceRange range, String feature) {
		ExpressionId id = state.nextExpressionId();
		TypeId type = typeBindings.errorType(source, range, feature);
		DiagnosticId diagnostic = diagnostics.emitUnsupported(source, range, feature, feature);
		TypedExpression expression = new ErrorExpression(id, type, ExpressionTypeState.ERROR,
				range, List.of(), List.of(diagnostic));
		state.defineExpression(expression);
		return new ExpressionResult(id, type, true);
	}

	/**
	 * When one side is formatted and the other is a text literal with a value, that value must
	 * parse under the format; every other pairing passes.
	 */
	private boolean formattedTextValid(ExpressionResult left, ExpressionResult right) {
		TypeDescriptor leftDescriptor = typeBindings.effectiveDescriptor(left.typeId());
		TypeDescriptor rightDescriptor = typeBindings.effectiveDescriptor(right.typeId());
		FormattedType formatted;
		ExpressionId textId;
		if (leftDescriptor instanceof FormattedType leftFormatted) {
			formatted = leftFormatted;
			textId = right.id();
		} else if (rightDescriptor instanceof FormattedType rightFormatted) {
			formatted = rightFormatted;
			textId = left.id();
		} else {
			return true;
		}
		TypedExpression expression = state.expression(textId);
		if (expression instanceof LiteralExpression literal
				&& !literal.textValue().isEmpty()) {
			String value = literal.textValue().orElseThrow();
			return formats.formattedValues().parse(formatted, value, true).isPresent();
		}
		return true;
	}

	/**
	 * An unbound enumeration constant has no error, still carries the EnumArgumentType placeholder
	 * and is a constant whose name starts with '#'; after binding its type changes, so this
	 * becomes false.
	 */
	private boolean unboundEnum(ExpressionResult value) {
		return !value.error()
				&& typeBindings.effectiveDescriptor(value.typeId()) instanceof EnumArgumentType
				&& state.expression(value.id()) instanceof ConstantExpression constant
				&& constant.constantName().startsWith("#");
	}

	/**
	 * Builds an expression that must be boolean, binding a bare '#' constant to the owner's
	 * built-in boolean.
	 */
	ExpressionResult buildBooleanExpression(ExpressionSyntax syntax, SymbolId owner) {
		return contextualEnumConstant(
				buildExpression(syntax, owner),
				booleanType(owner), owner, "ENUM_CONSTANT");
	}

	/**
	 * Binds only the constants #true and #false to boolean; any other value is returned unchanged.
	 */
	private ExpressionResult inferredBoolean(ExpressionResult value, SymbolId owner) {
		if (unboundEnum(value)
				&& state.expression(value.id()) instanceof ConstantExpression constant
				&& (constant.constantName().equals("#true")
						|| constant.constantName().equals("#false"))) {
			return contextualEnumConstant(
					value, booleanType(owner), owner, "ENUM_CONSTANT");
		}
		return value;
	}

	/**
	 * Forces a value without context into a concrete type: booleans are inferred, and a '#'
	 * constant still unbound afterwards becomes a type mismatch.
	 */
	ExpressionResult inferValue(ExpressionResult value, SymbolId owner) {
		ExpressionResult inferred = inferredBoolean(value, owner);
		if (!unboundEnum(inferred)) {
			return inferred;
		}
		ConstantExpression constant = (ConstantExpression) state.expression(
				inferred.id());
		return failedEnumConstant(constant, diagnostics.emitTypeMismatch(
				ownerSource(owner), constant.range(), constant.constantName(),
				"a concrete enumeration type"));
	}

	private TypeId booleanType(SymbolId owner) {
		return typeBindings.builtinBoolean(
				index.byId(owner).orElseThrow().language());
	}

	/**
	 * Fits an already built value to an expected type: attaches the expected unit to unitless
	 * numeric constants, retypes convertUnit calls, binds '#' constants and retypes text literals
	 * to formatted types. Errors pass through unchanged, and every branch keeps the value's
	 * expression id.
	 */
	ExpressionResult contextualValue(
			ExpressionResult value, TypeId expected, SymbolId owner) {
		if (value.error()) {
			return value;
		}
		value = contextualNumericConstant(value, expected);
		if (state.expression(value.id()) instanceof FunctionCallExpression call
				&& isUnitConversion(call)
				&& typeBindings.effectiveDescriptor(
						expected) instanceof NumericType numeric) {
			// A plain numeric expectation without unit or bounds does not constrain the
			// conversion, so the call keeps its own type.
			if (numeric.range().unit().isEmpty()
					&& numeric.range().minimum().isEmpty()
					&& numeric.range().maximum().isEmpty()) {
				return value;
			}
			TypeId type = expected;
			boolean error = !conversionCompatible(call, numeric);
			if (error) {
				DiagnosticId diagnostic = diagnostics.emitRule(
						index.byId(owner).orElseThrow(),
						"convertUnit source and destination need a common conversion unit",
						"CONVERT_UNIT", call.range());
				type = typeBindings.nextTypeId();
				typeBindings.defineType(new ErrorType(
						type, new Origin.DeclaredOrigin(call.range()), List.of(diagnostic)));
			}
			// The call is replaced under its id with the expected type, or with an error type when
			// source and destination units have no common conversion.
			state.replaceExpression(new FunctionCallExpression(
					call.id(), type,
					error ? ExpressionTypeState.ERROR : call.typeState(),
					call.range(), call.children(), call.functionName(),
					call.targetFunction(), call.argumentPaths()));
			return new ExpressionResult(call.id(), type, error);
		}
		ExpressionResult result = contextualEnumConstant(
				value, expected, owner, "ENUM_CONSTANT");
		// A text literal that parses under the expected format is retyped to the formatted type; a
		// literal that does not parse keeps its text type for the caller's check.
		if (state.expression(result.id()) instanceof LiteralExpression literal
				&& literal.textValue().isPresent()
				&& typeBindings.effectiveDescriptor(
						expected) instanceof FormattedType formatted
				&& formats.formattedValues().parse(
						formatted, literal.textValue().orElseThrow(), true)
						.isPresent()) {
			state.replaceExpression(new LiteralExpression(
					literal.id(), expected, literal.typeState(), literal.range(),
					literal.children(), literal.literalKind(), literal.lexeme(),
					literal.decimal(), literal.textValue()));
			return new ExpressionResult(result.id(), expected, false);
		}
		return result;
	}

	/**
	 * Gives a unitless number literal, or the constants PI and LNBASE, the unit of an expected
	 * numeric type. Nothing changes when the expected type has no unit or the value already has
	 * one. The new type copies the value's range and swaps in the unit, so literal 3 against an
	 * m-typed side becomes 3 to 3 in m; the node is replaced under the same id.
	 */
	private ExpressionResult contextualNumericConstant(
			ExpressionResult value, TypeId expected) {
		if (value.error()
				|| !(typeBindings.effectiveDescriptor(
						expected) instanceof NumericType target)) {
			return value;
		}
		if (target.range().unit().isEmpty()
				|| !(typeBindings.effectiveDescriptor(
						value.typeId()) instanceof NumericType source)
				|| source.range().unit().isPresent()) {
			return value;
		}
		TypedExpression expression = state.expression(value.id());
		if (expression instanceof LiteralExpression literal
				&& literal.literalKind() == LiteralKind.NUMBER
				|| expression instanceof ConstantExpression constant
					&& (constant.constantName().equals("PI")
						|| constant.constantName().equals("LNBASE"))) {
			TypeId type = typeBindings.nextTypeId();
			NumericRange range = source.range();
			typeBindings.defineType(new NumericType(
					type, source.origin(), new NumericRange(range.minimum(), range.maximum(),
					range.circular(), range.direction(), target.range().unit(),
					range.referenceSystem())));
			if (expression instanceof LiteralExpression numberLiteral) {
				state.replaceExpression(new LiteralExpression(
						numberLiteral.id(), type, numberLiteral.typeState(),
						numberLiteral.range(), numberLiteral.children(),
						numberLiteral.literalKind(), numberLiteral.lexeme(),
						numberLiteral.decimal(), numberLiteral.textValue()));
			} else {
				ConstantExpression namedConstant = (ConstantExpression) expression;
				state.replaceExpression(new ConstantExpression(
						namedConstant.id(), type, namedConstant.typeState(),
						namedConstant.range(), namedConstant.children(),
						namedConstant.constantName()));
			}
			return new ExpressionResult(value.id(), type, false);
		}
		return value;
	}

	/**
	 * Recognizes convertUnit by its function symbol's predefined origin key, not by the name
	 * written at the call site.
	 */
	private boolean isUnitConversion(FunctionCallExpression call) {
		return call.targetFunction()
				.flatMap(id -> java.util.Optional.ofNullable(state.symbol(id)))
				.filter(FunctionSymbol.class::isInstance)
				.map(Symbol::origin)
				.filter(Origin.PredefinedOrigin.class::isInstance)
				.map(Origin.PredefinedOrigin.class::cast)
				.map(origin -> origin.key().equals("INTERLIS.convertUnit"))
				.orElse(false);
	}

	/**
	 * Compares the first argument's unit with the target's. An undefined argument passes; two
	 * unitless sides pass, but only one unit present fails; otherwise the unit relation must be
	 * ALLOWED.
	 */
	private boolean conversionCompatible(
			FunctionCallExpression call, NumericType target) {
		TypeDescriptor descriptor = typeBindings.effectiveDescriptor(state.expression(
				call.children().getFirst()).typeId());
		if (TypeCompatibility.isUndefined(descriptor)) {
			return true;
		}
		NumericType from = (NumericType) descriptor;
		Optional<SymbolId> sourceUnit = from.range().unit();
		Optional<SymbolId> targetUnit = target.range().unit();
		if (sourceUnit.isEmpty() || targetUnit.isEmpty()) {
			return sourceUnit.isEmpty() && targetUnit.isEmpty();
		}
		return TypeCompatibility.unitRelation(
				sourceUnit.orElseThrow(), targetUnit.orElseThrow(), units::extensionUnit)
				.map(relation -> relation.decision() == RelationDecision.ALLOWED)
				.orElse(false);
	}

	/**
	 * Checks assignability without changing any state, mirroring contextualValue's special cases:
	 * convertUnit calls use the unit rule, '#' constants need membership in an enumeration-valued
	 * target, and text literals must parse under a formatted target. Everything else falls back to
	 * the general assignability rule.
	 */
	boolean valueAssignable(TypedExpression value, TypeId expected) {
		TypeDescriptor descriptor = typeBindings.effectiveDescriptor(expected);
		if (value instanceof FunctionCallExpression call
				&& (isUnitConversion(call)
					&& descriptor instanceof NumericType numeric)) {
			return conversionCompatible(call, numeric);
		}
		if (value instanceof ConstantExpression constant
				&& constant.constantName().startsWith("#")) {
			TypeDescriptor actual = typeBindings.effectiveDescriptor(value.typeId());
			if (hasEnumValues(descriptor)) {
				// A '#' constant is accepted if still unbound or already of a compatible
				// enumeration, and its path (without the '#') is a valid value of the target.
				return (actual instanceof EnumArgumentType
								|| compatibleEnumTypes(actual, descriptor))
						&& enumContains(descriptor, constant.constantName().substring(1));
			}
		}
		if (value instanceof LiteralExpression literal
				&& literal.textValue().isPresent()
				&& descriptor instanceof FormattedType formatted) {
			return formats.formattedValues().parse(
					formatted, literal.textValue().orElseThrow(), true).isPresent();
		}
		return typeBindings.assignable(value.typeId(), expected);
	}

	/**
	 * Binds an unbound '#' constant to an enumeration-valued context type. An invalid path fails
	 * with a rule diagnostic under ENUM_ARGUMENT or a type mismatch otherwise. A valid one is
	 * retyped in place, and for declared enumerations each dotted segment is recorded as a
	 * reference. Values that are not unbound constants, or contexts without values, pass through.
	 */
	private ExpressionResult contextualEnumConstant(
			ExpressionResult value, TypeId context, SymbolId owner, String rule) {
		TypeDescriptor expected = typeBindings.effectiveDescriptor(context);
		if (unboundEnum(value) && hasEnumValues(expected)) {
			ConstantExpression actual = (ConstantExpression) state.expression(value.id());
			String path = actual.constantName().substring(1);
			if (!enumContains(expected, path)) {
				DiagnosticId cause = rule.equals("ENUM_ARGUMENT")
						? diagnostics.emitRule(index.byId(owner).orElseThrow(),
								"Value is not a member of the expected enumeration: "
										+ actual.constantName(), rule, actual.range())
						: diagnostics.emitTypeMismatch(ownerSource(owner), actual.range(),
								actual.constantName(), typeBindings.typeName(context));
				return failedEnumConstant(actual, cause);
			}
			state.replaceExpression(new ConstantExpression(
					actual.id(), context, actual.typeState(), actual.range(),
					actual.children(), actual.constantName()));
			if (expected instanceof EnumerationType enumeration) {
				var segments = new ArrayList<ReferenceSegment>();
				// Segment offsets start one past the '#'. For "#a.b" at offset 10, segment a spans
				// 11..12 and b spans 13..14, each step adding the part length plus one for the
				// dot.
				int start = actual.range().startOffset() + 1;
				String prefix = "";
				for (String part : path.split("\\.")) {
					// Each segment resolves the cumulative prefix, because enumMember matches
					// element names against the full dotted path.
					prefix = prefix.isEmpty() ? part : prefix + "." + part;
					SymbolId target = enumMember(enumeration, prefix);
					SourceRange range = new SourceRange(
							actual.range().source(), actual.range().revision(),
							start, start + part.length());
					segments.add(new ReferenceSegment(
							part, range, Optional.ofNullable(target)));
					start += part.length() + 1;
				}
				// The whole reference spans from after the '#' to the end, targeting the last
				// segment's element, which may be null.
				SymbolId target = segments.getLast().target().orElse(null);
				SourceRange range = new SourceRange(
						actual.range().source(), actual.range().revision(),
						actual.range().startOffset() + 1, actual.range().endOffset());
				references.recordEnumReference(owner, range, segments, target);
			}
			return new ExpressionResult(value.id(), context, value.error());
		}
		return value;
	}

	/**
	 * Replaces the constant under its id with an ERROR-state copy whose error type cites the given
	 * cause.
	 */
	private ExpressionResult failedEnumConstant(
			ConstantExpression constant, DiagnosticId cause) {
		TypeId error = typeBindings.nextTypeId();
		typeBindings.defineType(new ErrorType(
				error, new Origin.DeclaredOrigin(constant.range()), List.of(cause)));
		state.replaceExpression(new ConstantExpression(
				constant.id(), error, ExpressionTypeState.ERROR,
				constant.range(), constant.children(), constant.constantName()));
		return new ExpressionResult(constant.id(), error, true);
	}

	/**
	 * Finds the enumeration element declaration for a dotted path. It scans all declared types for
	 * one whose effective descriptor, after unwrapping collections, is this enumeration, then
	 * checks that declaration's ENUM_ELEMENT children. It then repeats for the enumeration's base
	 * types; the seen set ends cyclic base chains. Returns null when nothing matches.
	 */
	private SymbolId enumMember(EnumerationType type, String path) {
		var query = type;
		Set<TypeId> seen = new HashSet<>();
		while (query != null && seen.add(query.id())) {
			for (var entry : state.declaredTypesInBuildOrder()) {
				work.checkpoint();
				TypeDescriptor candidate = typeBindings.effectiveDescriptor(entry.getValue());
				while (candidate instanceof CollectionType collection) {
					candidate = typeBindings.effectiveDescriptor(collection.elementType());
				}
				if (candidate != null && candidate.id().equals(query.id())) {
					for (DeclInfo child : index.children(entry.getKey())) {
						if (child.kind() == SymbolKind.ENUM_ELEMENT && child.name().equals(path)) {
							return child.id();
						}
					}
				}
			}
			TypeDescriptor base = query.baseType()
					.map(typeBindings::effectiveDescriptor).orElse(null);
			query = base instanceof EnumerationType baseEnum ? baseEnum : null;
		}
		return null;
	}

	/**
	 * Comparison rules: formatted text literals are validated first, then a text literal facing a
	 * formatted side is treated as that formatted type, so the comparison is judged format against
	 * format.
	 */
	private boolean comparisonAllowed(
			ExpressionResult left, ExpressionResult right, ComparisonOperator operator) {
		if (!formattedTextValid(left, right)) {
			return false;
		}
		TypeDescriptor a = typeBindings.effectiveDescriptor(left.typeId());
		TypeDescriptor b = typeBindings.effectiveDescriptor(right.typeId());
		if (a instanceof FormattedType
				&& state.expression(right.id()) instanceof LiteralExpression rightLiteral
				&& rightLiteral.literalKind() == LiteralKind.TEXT) {
			b = a;
		}
		if (b instanceof FormattedType
				&& state.expression(left.id()) instanceof LiteralExpression leftLiteral
				&& leftLiteral.literalKind() == LiteralKind.TEXT) {
			a = b;
		}
		return TypeCompatibility.compare(
				a, b, operator, typeBindings::effectiveDescriptor,
				id -> typeBindings.effectiveDescriptor(state.declaredType(id))).decision()
				== RelationDecision.ALLOWED;
	}

	private Optional<DecimalLiteral> decimal(String lexeme) {
		try {
			return Optional.of(DecimalLiteral.parse(lexeme));
		} catch (RuntimeException e) {
			return Optional.empty();
		}
	}

	/**
	 * Uses the source of the owner's model declaration and, when none is found, the first source
	 * in the source set.
	 */
	SourceId ownerSource(SymbolId owner) {
		return index.modelOfSymbol(owner).flatMap(index::byId)
				.map(DeclInfo::sourceId).orElseGet(() -> sourceSet.sources().keySet()
						.iterator().next());
	}

	/**
	 * Id and type of a built expression; error marks that the expression or something beneath it
	 * failed and its diagnostics are already emitted.
	 */
	record ExpressionResult(ExpressionId id, TypeId typeId, boolean error) {}

	/**
	 * Lets other binders define expressions in the same shared state this class uses.
	 */
	void defineExpression(TypedExpression expression) {
		state.defineExpression(expression);
	}

	ExpressionId nextExpressionId() {
		return state.nextExpressionId();
	}
}
