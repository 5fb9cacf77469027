/*
 * Binds INTERLIS object path expressions: it walks the dotted segments of a path from a starting
 * scope and produces an ObjectPath of typed steps plus a result type, then registers the resulting
 * PathExpression. Two values carry state between segments. currentScope is the class, structure,
 * association or view whose members the next segment may name, and currentType is the type reached
 * so far. Each segment is bound as an inspection keyword, THIS, an association role or link
 * access, or a member (attribute, role, view base), and every branch updates both values. The
 * first failing segment records an error type and an UnresolvedStep or diagnostic, and the walk
 * stops there.
 */
package guru.interlis.compiler.internal;

import guru.interlis.compiler.SourceSet;
import guru.interlis.compiler.internal.antlr.AntlrSyntaxService;
import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticCode;
import guru.interlis.diagnostics.DiagnosticDraft;
import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.diagnostics.Phase;
import guru.interlis.diagnostics.Severity;
import guru.interlis.execution.CancellationToken;
import guru.interlis.model.Cardinality;
import guru.interlis.model.CardinalityUpper;
import guru.interlis.model.ClassSymbol;
import guru.interlis.model.CollectionKind;
import guru.interlis.model.CollectionType;
import guru.interlis.model.CoordinateType;
import guru.interlis.model.ErrorType;
import guru.interlis.model.ExpressionId;
import guru.interlis.model.ExpressionTypeState;
import guru.interlis.model.GeometryType;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.Modifier;
import guru.interlis.model.NumericRange;
import guru.interlis.model.NumericType;
import guru.interlis.model.ObjectArgumentType;
import guru.interlis.model.ObjectPath;
import guru.interlis.model.Origin;
import guru.interlis.model.PathExpression;
import guru.interlis.model.PathIndex;
import guru.interlis.model.PathStep;
import guru.interlis.model.ReferenceType;
import guru.interlis.model.ReferenceUsage;
import guru.interlis.model.RoleSymbol;
import guru.interlis.model.StructureSymbol;
import guru.interlis.model.StructureValueType;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeId;
import guru.interlis.model.TypedExpression;
import guru.interlis.model.ViewSymbol;
import guru.interlis.model.internal.TypeCompatibility;
import guru.interlis.source.SourceRange;
import guru.interlis.source.SourceText;
import guru.interlis.syntax.AssociationDeclarationSyntax;
import guru.interlis.syntax.ConstraintDeclarationSyntax;
import guru.interlis.syntax.ConstraintKind;
import guru.interlis.syntax.ExternalConstraintSyntax;
import guru.interlis.syntax.FragmentSnapshot;
import guru.interlis.syntax.NameSyntax;
import guru.interlis.syntax.PathExpressionSyntax;
import guru.interlis.syntax.SyntaxNode;
import guru.interlis.syntax.TopicSyntax;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * All collaborators are injected. Types, expressions and diagnostics defined while binding go into
 * those shared services rather than into fields of this class, so each call leaves its results in
 * the shared graph.
 */
final class ObjectPathBindings {
    private final SemanticGraphRead state;
    private final SemanticWork work;
    private final IndexedDeclarations index;
    private final SemanticDiagnostics diagnostics;
    private final NameResolver resolver;
    private final SourceSet sourceSet;
    private final CancellationToken cancellation;
    /**
     * Expression, view and type services are reached through suppliers and fetched with get() at
     * each use, never cached in a field.
     */
    private final Supplier<ExpressionBindings> expressions;
    private final Supplier<ViewBuilder> views;
    private final Supplier<TypeBindings> typeBindings;
    private final InheritanceBindings inheritance;
    private final ReferenceBindings references;
    private final StructureBindings structures;
    /**
     * Maps an expression owner to the symbol whose topic or model is the context in which path
     * targets are made contextual.
     */
    private final Function<SymbolId, SymbolId> graphicContext;
    /**
     * Materializes the semantic symbol for an indexed declaration; used before casting to
     * RoleSymbol or ViewSymbol.Base.
     */
    private final Function<DeclInfo, Symbol> ensureSymbol;
    ObjectPathBindings(SemanticGraphRead state, SemanticWork work, IndexedDeclarations index,
            SemanticDiagnostics diagnostics, NameResolver resolver, SourceSet sourceSet,
            CancellationToken cancellation, Supplier<ExpressionBindings> expressions, Supplier<ViewBuilder> views,
            Supplier<TypeBindings> typeBindings, InheritanceBindings inheritance, ReferenceBindings references,
            StructureBindings structures, Function<SymbolId, SymbolId> graphicContext,
            Function<DeclInfo, Symbol> ensureSymbol) {
        this.state = state;
        this.work = work;
        this.index = index;
        this.diagnostics = diagnostics;
        this.resolver = resolver;
        this.sourceSet = sourceSet;
        this.cancellation = cancellation;
        this.expressions = expressions;
        this.views = views;
        this.typeBindings = typeBindings;
        this.inheritance = inheritance;
        this.references = references;
        this.structures = structures;
        this.graphicContext = graphicContext;
        this.ensureSymbol = ensureSymbol;
    }

    /**
     * Public entry for a plain value path: it starts at the owner's expression context with no
     * local prefix. Inside the body of a SET constraint it instead reports ILI-SEM-0008 and
     * returns a failed value expression without binding any segment.
     */
    ExpressionBindings.ExpressionResult pathExpression(ExpressionId id, PathExpressionSyntax syntax, SymbolId owner) {
        if (isSetCondition(owner, syntax.range())) {
            work.checkpoint();
            // The diagnostic is anchored at the first segment's name, so the path must have at
            // least one segment.
            NameSyntax name = syntax.segments().getFirst().name();
            DiagnosticId diagnostic = diagnostics.emit(DiagnosticDraft.of(
                    new DiagnosticCode("ILI-SEM-0008"), Severity.ERROR, Phase.TYPE_CHECKING,
                    "diagnostic.semantics.path").at(name.range())
                    .argument(new DiagnosticArgument.IdentifierArgument("segment", name.text()))
                    .argument(new DiagnosticArgument.TextArgument("reason",
                            "SET condition has no individual object context; object values belong in WHERE")));
            return expressions.get().failedValueExpression(id, syntax.range(), List.of(diagnostic));
        }
        return pathExpression(id, syntax, owner, expressions.get().expressionContext(owner), false);
    }
    /**
     * True only when the owner is a SET constraint, given either directly or through an
     * ExternalConstraintSyntax, and the range lies within its expression body. The check needs the
     * same source and revision and offset containment; for example a body at 100..150 contains a
     * path at 110..120. The owner must be indexed or orElseThrow fails.
     */
    private boolean isSetCondition(SymbolId owner, SourceRange range) {
        SyntaxNode declaration = index.byId(owner).orElseThrow().syntax();
        ConstraintDeclarationSyntax constraint = declaration instanceof ExternalConstraintSyntax external
                ? external.constraint()
                : declaration instanceof ConstraintDeclarationSyntax local ? local : null;
        if (constraint == null || constraint.constraintKind() != ConstraintKind.SET) return false;
        return constraint.expression().map(SyntaxNode::range).filter(body ->
                body.source().equals(range.source())
                        && body.revision().equals(range.revision())
                        && body.startOffset() <= range.startOffset()
                        && body.endOffset() >= range.endOffset()).isPresent();
    }

    /**
     * Overload that binds in VALUE context, where multi-valued collection attributes are not
     * walked into.
     */
    ExpressionBindings.ExpressionResult pathExpression(ExpressionId id, PathExpressionSyntax syntax, SymbolId owner,
            SymbolId start, boolean localPrefix) {
        return pathExpression(id, syntax, owner, start, localPrefix, PathContext.VALUE);
    }
    /**
     * Parses a path given as literal text in the source with a fresh ANTLR service and copies the
     * fragment's diagnostics into this compilation's diagnostics before returning it. The range's
     * source must be present in the source set.
     */
    FragmentSnapshot parsePathLiteral(SourceRange range, LanguageVersion language) {
        FragmentSnapshot fragment = new AntlrSyntaxService().parsePathLiteral(
                sourceSet.sources().get(range.source()), range, language, cancellation);
        diagnostics.importTypeFragmentDiagnostics(fragment.diagnostics());
        return fragment;
    }

    /**
     * Binds a path used as a function argument under a newly allocated expression id.
     * FUNCTION_PATH allows descending into multi-valued collection attributes.
     */
    ExpressionBindings.ExpressionResult valuePath(PathExpressionSyntax syntax, SymbolId owner, SymbolId start) {
        return pathExpression(expressions.get().nextExpressionId(), syntax, owner, start, false, PathContext.FUNCTION_PATH);
    }

    /**
     * Binds a view inspection path, which additionally allows stepping from a geometry attribute
     * into its geometry element.
     */
    ExpressionBindings.ExpressionResult inspectionPath(PathExpressionSyntax syntax, SymbolId owner,
            SymbolId start) {
        return pathExpression(expressions.get().nextExpressionId(), syntax, owner, start, false,
                PathContext.INSPECTION);
    }

    /**
     * Core binder. error stays false only if every segment binds. The method always defines a
     * PathExpression, in ERROR state on failure, and returns its id and final type. localPrefix
     * restricts every segment to attributes whose type is a structure, and it disables association
     * navigation.
     */
    ExpressionBindings.ExpressionResult pathExpression(ExpressionId id, PathExpressionSyntax syntax, SymbolId owner,
            SymbolId start, boolean localPrefix, PathContext pathContext) {
        boolean inspection = pathContext == PathContext.INSPECTION;
        List<PathStep> steps = new ArrayList<>();
        SymbolId currentScope = start;
        // Association and EXTENDED-class lookups below are evaluated relative to this topic or
        // model.
        SymbolId contextTopic = scopeRoot(graphicContext.apply(owner));
        // If the context topic or one of its bases EXTENDS the start class, the extension becomes
        // the starting scope so its added members are visible.
        currentScope = contextualObject(currentScope, contextTopic);
        TypeId currentType = null;
        boolean error = false;
        for (int i = 0; i < syntax.segments().size(); i++) {
            work.checkpoint();
            PathExpressionSyntax.Segment segment = syntax.segments().get(i);
            NameSyntax name = segment.name();
            String text = name.text();
            // Inspection keywords are bound against the view inspection that encloses the owner's
            // expression context.
            if (Set.of("PARENT", "THISAREA", "THATAREA").contains(text)) {
                ViewSymbol.Inspection inspected = views.get().inspection(expressions.get().expressionContext(owner));
                // PARENT is valid only for a non-area inspection, and THISAREA/THATAREA only for
                // an area inspection, because PARENT equality must differ from area(). The segment
                // may not carry an index or association syntax, and it must come first or follow
                // the inspected element or the expression context.
                boolean valid = inspected != null && text.equals("PARENT") != inspected.area()
                        && segment.index().isEmpty() && !segment.associationAccess()
                        && segment.associationQualifier().isEmpty() && (i == 0
                        || Objects.equals(currentScope, inspected.element())
                        || Objects.equals(currentScope, expressions.get().expressionContext(owner)));
                // An invalid keyword produces a rule diagnostic on the owner and an error type,
                // and it ends the walk.
                if (!valid) {
                    DiagnosticId diagnostic = diagnostics.emitRule(index.byId(
                            owner).orElseThrow(), "invalid inspection path context", "VIEW_INSPECTION_CONTEXT");
                    currentType = typeBindings.get().nextTypeId();
                    typeBindings.get().defineType(new ErrorType(currentType,
                            new Origin.DeclaredOrigin(name.range()), List.of(diagnostic)));
                    steps.add(new PathStep.UnresolvedStep(text, name.range()));
                    error = true;
                    break;
                }
                // A valid keyword moves the scope to the inspection's parent and types the step by
                // that object's kind through objectPathType.
                currentScope = inspected.parent();
                currentType = objectPathType(currentScope, name.range());
                steps.add(new PathStep.InspectionStep(PathStep.InspectionKind.valueOf(text),
                        expressions.get().expressionContext(owner), currentScope, name.range()));
                continue;
            }
            // THIS is accepted when it carries no index or association access and some object
            // context exists, either a scope or an object-argument type from an earlier step.
            // Otherwise the text is treated as an ordinary member name.
            if ("THIS".equals(text) && segment.index().isEmpty() && !segment.associationAccess()
                    && (currentScope != null || currentType != null && typeBindings.get().effectiveDescriptor(
                    currentType) instanceof ObjectArgumentType)) {
                steps.add(new PathStep.ThisStep(name.range()));
                // `THIS` reuses the current path context; as first segment it takes the
                // declared type of the starting scope.
                currentType = i == 0 ? state.declaredType(currentScope) : currentType;
                // The starting scope may have no declared type; its object kind then supplies a
                // fresh type.
                if (currentType == null) {
                    currentType = objectPathType(currentScope, name.range());
                }
                TypeDescriptor descriptor = typeBindings.get().effectiveDescriptor(currentType);
                // After THIS, only object-like types keep a member scope; for any other type the
                // scope is cleared, so a following member segment fails to resolve.
                if (!(descriptor instanceof ReferenceType)
                        && !(descriptor instanceof StructureValueType)
                        && !(descriptor instanceof ObjectArgumentType)) {
                    currentScope = null;
                }
                continue;
            }
            // incomingMany marks that earlier steps already yield several objects. It propagates
            // to role and association results and forbids indexing and value attributes later on.
            boolean incomingMany = currentType != null
                    && typeBindings.get().effectiveDescriptor(currentType) instanceof ObjectArgumentType set && set.objects();
            // Association syntax, either the access form or an explicit qualifier, skips plain
            // member lookup, so such segments are bound only by association navigation below.
            Optional<SymbolId> member = currentScope == null || segment.associationAccess()
                    || segment.associationQualifier().isPresent()
                    ? Optional.empty()
                    : findMember(currentScope, text);
            // On the first segment a view's projection base is implicitly traversed. The scope
            // moves to the projected target, and only a role of that target may be taken directly
            // from there.
            if (i == 0 && member.isEmpty()) {
                ViewSymbol.Base projection = views.get().projectionBase(currentScope);
                if (projection != null) {
                    currentScope = projection.target();
                    steps.add(new PathStep.ViewBaseStep(projection.id(), currentScope, name.range()));
                    if (!segment.associationAccess() && segment.associationQualifier().isEmpty()) {
                        member = findMember(currentScope, text).filter(candidate -> index.byId(candidate)
                                .map(d -> d.kind() == SymbolKind.ROLE).orElse(false));
                    }
                }
            }
            // Association lookup starts from the current scope, or from the classes an
            // object-argument type is restricted to; explicit restrictions win over a single base.
            List<SymbolId> objectScopes = currentScope == null ? List.of() : List.of(currentScope);
            if (currentType != null && typeBindings.get().effectiveDescriptor(currentType)
                    instanceof ObjectArgumentType objects) {
                if (!objects.restrictions().isEmpty()) objectScopes = objects.restrictions();
                else if (objects.base().isPresent()) objectScopes = List.of(objects.base().orElseThrow());
            }
            // Association navigation is tried only when no member matched and no index or local
            // prefix is present. The name is first matched as the far role, and if nothing matches
            // it is retried as the near role, which yields the link objects. Segments written with
            // association access skip the retry.
            if (!localPrefix && segment.index().isEmpty() && member.isEmpty() && !objectScopes.isEmpty()) {
                boolean outgoing = segment.associationQualifier().isPresent();
                List<RoleAccess> accesses = associationAccesses(objectScopes, contextTopic, name, i == 0, outgoing);
                if (!outgoing && !segment.associationAccess() && accesses.isEmpty()) {
                    accesses = associationAccesses(objectScopes, contextTopic, name, i == 0, true);
                }
                // A qualifier is resolved as an association, falling back to inherited base-topic
                // members, and it keeps only accesses through that association. An unresolved
                // qualifier filters out every access, so the segment then fails below.
                if (segment.associationQualifier().isPresent()) {
                    NameSyntax qualifier = segment.associationQualifier().orElseThrow();
                    NameResolver.Resolution resolution = resolver.resolve(owner, qualifier,
                            Set.of(SymbolKind.ASSOCIATION));
                    if (resolution.status() == NameResolver.Status.UNRESOLVED) {
                        Optional<SymbolId> inherited = inheritance.baseTopicMember(owner, qualifier.text(),
                                Set.of(SymbolKind.ASSOCIATION));
                        if (inherited.isPresent()) {
                            resolution = new NameResolver.Resolution(NameResolver.Status.BOUND, inherited, List.of());
                        }
                    }
                    references.recordResolution(index.byId(owner).orElseThrow(), qualifier,
                            resolution, ReferenceUsage.EXPRESSION);
                    if (resolution.target().isEmpty()) diagnostics.unresolved(qualifier);
                    SymbolId selected = resolution.target().orElse(null);
                    accesses = accesses.stream().filter(a -> a.association().equals(selected)).toList();
                }
                // A unique access binds the segment. Explicit association access or a near-role
                // match yields the association (link) objects; otherwise the scope is the common
                // base of the far role's targets. For example, a far role {0..*} makes the result
                // many even if the incoming path was single.
                if (accesses.size() == 1) {
                    RoleAccess access = accesses.getFirst();
                    boolean associationObject = segment.associationAccess() || access.target().isEmpty();
                    currentScope = associationObject ? access.association() : commonRoleScope(
                            access.target().orElseThrow(), contextTopic);
                    Cardinality cardinality = accessCardinality(access, associationObject);
                    boolean many = incomingMany || isMany(cardinality);
                    currentType = typeBindings.get().nextTypeId();
                    typeBindings.get().defineType(associationObject
                            ? new ObjectArgumentType(currentType, new Origin.DeclaredOrigin(segment.range()),
                            Optional.of(currentScope), List.of(), many)
                            : rolePathType(currentType, access.target().orElseThrow(), contextTopic,
                            segment.range(), many));
                    // A near-role access has no target role and is recorded as an
                    // association-source step.
                    if (access.target().isEmpty()) {
                        steps.add(new PathStep.AssociationSourceStep(text, access.association(),
                                access.source().id(), cardinality, currentType, segment.range()));
                    } else {
                        steps.add(new PathStep.AssociationAccessStep(text, access.association(),
                                access.source().id(), access.target().orElseThrow().id(), associationObject,
                                cardinality, currentType, segment.range()));
                    }
                    // The name is recorded as a reference to the matched role: the far role when
                    // present, otherwise the near role.
                    references.recordReference(index.byId(owner).orElseThrow(), name,
                            access.target().orElse(access.source()).id(), ReferenceUsage.EXPRESSION);
                    continue;
                }
                // Several accesses are ambiguous. The diagnostic lists them as
                // association:sourceRole, and the recorded resolution carries the distinct matched
                // role ids sorted by value, so the output is deterministic.
                if (accesses.size() > 1) {
                    DiagnosticId diagnostic = diagnostics.emit(DiagnosticDraft.of(
                            new DiagnosticCode("ILI-SEM-0002"), Severity.ERROR, Phase.BINDING,
                            "diagnostic.semantics.ambiguous").at(name.range())
                            .argument(new DiagnosticArgument.IdentifierArgument("name", text))
                            .argument(new DiagnosticArgument.IdentifierListArgument("candidates",
                                    accesses.stream().map(a -> a.association().value() + ":"
                                            + a.source().id().value()).toList())));
                    List<SymbolId> candidates = accesses.stream().map(a -> a.target().orElse(a.source()).id())
                            .distinct().sorted(Comparator.comparing(SymbolId::value)).toList();
                    references.recordResolution(index.byId(owner).orElseThrow(), name,
                            new NameResolver.Resolution(NameResolver.Status.AMBIGUOUS, Optional.empty(), candidates),
                            ReferenceUsage.EXPRESSION);
                    currentType = typeBindings.get().nextTypeId();
                    typeBindings.get().defineType(new ErrorType(currentType,
                            new Origin.DeclaredOrigin(segment.range()), List.of(diagnostic)));
                    steps.add(new PathStep.UnresolvedStep(text, segment.range()));
                    error = true;
                    break;
                }
            }
            // Nothing matched as member or association: report the name as unresolved and stop
            // with an error type. A view base whose own target is unresolved stops the same way,
            // under the diagnostic already reported for that target.
            Optional<DeclInfo> unresolvedBase = member.flatMap(index::byId).filter(decl ->
                    decl.kind() == SymbolKind.VIEW_BASE && !(ensureSymbol.apply(decl) instanceof ViewSymbol.Base));
            if (member.isEmpty() || unresolvedBase.isPresent()) {
                DiagnosticId diagnostic = diagnostics.unresolved(
                        unresolvedBase.map(decl -> (NameSyntax) decl.syntax()).orElse(name));
                steps.add(new PathStep.UnresolvedStep(text, name.range()));
                TypeId errorType = typeBindings.get().nextTypeId();
                typeBindings.get().defineType(new ErrorType(errorType, new Origin.DeclaredOrigin(name.range()),
                        List.of(diagnostic)));
                currentType = errorType;
                error = true;
                break;
            }
            // An unnamed view base is recorded as a reference to the object it projects rather
            // than to the base itself.
            Symbol referenceTarget = state.symbol(member.orElseThrow());
            references.recordReference(index.byId(owner).orElseThrow(), name,
                    referenceTarget instanceof ViewSymbol.Base basis && basis.nameRange().isEmpty()
                            ? basis.target() : member.orElseThrow(), ReferenceUsage.EXPRESSION);
            // Members absent from the index, such as predefined attributes or view members found
            // by findMember, are treated as attributes.
            SymbolKind kind = index.byId(member.get()).map(DeclInfo::kind).orElse(SymbolKind.ATTRIBUTE);
            // Indexes and local-prefix paths only apply to attributes, so a role or view base here
            // is a type mismatch.
            if ((localPrefix || segment.index().isPresent()) && kind != SymbolKind.ATTRIBUTE) {
                DiagnosticId diagnostic = diagnostics.emitTypeMismatch(expressions.get().ownerSource(owner), name.range(),
                        "role", "structure attribute");
                currentType = typeBindings.get().nextTypeId();
                typeBindings.get().defineType(new ErrorType(currentType, new Origin.DeclaredOrigin(name.range()),
                        List.of(diagnostic)));
                error = true;
                break;
            }
            // A named view base moves the scope to the object it is based on and types the step as
            // that object.
            if (kind == SymbolKind.VIEW_BASE) {
                ViewSymbol.Base base = (ViewSymbol.Base) ensureSymbol.apply(index.byId(member.get()).orElseThrow());
                steps.add(new PathStep.ViewBaseStep(base.id(), views.get().basisTarget(base), name.range()));
                currentScope = views.get().basisTarget(base);
                currentType = objectPathType(currentScope, name.range());
            } else if (kind == SymbolKind.ROLE) {
                steps.add(new PathStep.RoleStep(text, member.get(), name.range()));
                RoleSymbol role = (RoleSymbol) ensureSymbol.apply(index.byId(member.get()).orElseThrow());
                currentScope = commonRoleScope(role, contextTopic);
                currentType = typeBindings.get().nextTypeId();
                typeBindings.get().defineType(rolePathType(currentType, role, contextTopic, name.range(), incomingMany));
            } else {
                steps.add(new PathStep.AttributeStep(text, member.get(), name.range()));
                currentType = state.declaredType(member.get());
                if (currentType == null) {
                    currentType = typeBindings.get().attributeType(index.byId(member.get()).orElseThrow());
                }
                TypeDescriptor descriptor = currentType == null ? null : typeBindings.get().effectiveDescriptor(currentType);
                currentScope = null;
                // An index selects a LIST element or a coordinate axis. It is refused after a
                // multi-valued step because indexedType is then not called.
                if (segment.index().isPresent()) {
                    PathIndex selection = segment.index().orElseThrow();
                    TypeId selected = incomingMany ? null : indexedType(descriptor, selection, segment.range());
                    if (selected == null) {
                        DiagnosticId diagnostic = diagnostics.emitTypeMismatch(expressions.get().ownerSource(owner),
                                segment.range(), typeBindings.get().typeName(currentType),
                                "valid LIST position or coordinate axis");
                        currentType = typeBindings.get().nextTypeId();
                        typeBindings.get().defineType(new ErrorType(currentType,
                                new Origin.DeclaredOrigin(segment.range()), List.of(diagnostic)));
                        error = true;
                        break;
                    }
                    currentType = selected;
                    descriptor = typeBindings.get().effectiveDescriptor(currentType);
                    steps.add(new PathStep.IndexStep(selection, currentType, segment.range()));
                }
                // With a local prefix every attribute must lead into a structure, whose definition
                // becomes the next scope; anything else is a mismatch.
                if (localPrefix) {
                    currentScope = structures.target(descriptor);
                    if (currentScope == null) {
                        DiagnosticId diagnostic = diagnostics.emitTypeMismatch(expressions.get().ownerSource(owner),
                                name.range(), typeBindings.get().typeName(currentType), "structure attribute");
                        currentType = typeBindings.get().nextTypeId();
                        typeBindings.get().defineType(new ErrorType(currentType,
                                new Origin.DeclaredOrigin(name.range()), List.of(diagnostic)));
                        error = true;
                        break;
                    }
                } else if (descriptor instanceof CollectionType collection
                        && !incomingMany
                        && (pathContext != PathContext.VALUE || !isMany(collection.cardinality()))
                        && i + 1 < syntax.segments().size()) {
                    // A collection attribute is descended into only when further segments follow
                    // and the path is single-valued so far. In VALUE context the collection must
                    // also hold at most one element; for example a BAG {0..*} is not entered there
                    // but is entered in FUNCTION_PATH.
                    currentScope = structures.target(collection);
                } else if (descriptor instanceof ReferenceType reference){
                    // A reference attribute continues at the common base of its contextualized
                    // targets. After a multi-valued step the type becomes an object set: one root
                    // gives a base, several give restrictions.
                    List<SymbolId> roots = reference.targetRoots().stream()
                            .map(t -> contextualObject(t, contextTopic)).toList();
                    currentScope = commonObjectScope(roots);
                    currentType = typeBindings.get().nextTypeId();
                    if (incomingMany) {
                        typeBindings.get().defineType(new ObjectArgumentType(currentType,
                                new Origin.DeclaredOrigin(name.range()), roots.size() == 1
                                ? Optional.of(roots.getFirst()) : Optional.empty(),
                                roots.size() <= 1 ? List.of() : roots, true));
                    } else {
                        // A single-valued step keeps a reference type whose target and
                        // restrictions are made contextual to the path's topic.
                        typeBindings.get().defineType(new ReferenceType(currentType,
                                new Origin.DeclaredOrigin(name.range()),
                                reference.target().map(t -> contextualObject(t, contextTopic)),
                                reference.restrictions().stream().map(t -> contextualObject(t, contextTopic)).toList(),
                                reference.external()));
                    }
                } else if (inspection && descriptor instanceof GeometryType geometry
                        && i + 1 < syntax.segments().size()) {
                    // Only inspection paths step from a geometry attribute into its geometry
                    // element, and only when a further segment follows.
                    currentScope = views.get().geometryElement(index.byId(owner)
                            .orElseThrow(), geometry, false);
                } else if (!incomingMany && descriptor instanceof StructureValueType structure) {
                    currentScope = structures.target(structure);
                } else if (!incomingMany && descriptor instanceof ObjectArgumentType object) {
                    // An object-argument attribute continues at the common base of its
                    // restrictions, or of its base when no restrictions are given, all made
                    // contextual.
                    List<SymbolId> roots = object.restrictions().isEmpty()
                            ? object.base().stream().toList() : object.restrictions();
                    currentScope = commonObjectScope(roots.stream()
                            .map(t -> contextualObject(t, contextTopic)).toList());
                } else if (incomingMany) {
                    // After a multi-valued step, an attribute that is not a reference cannot be
                    // read as one value, so this is a mismatch.
                    DiagnosticId diagnostic = diagnostics.emitTypeMismatch(expressions.get().ownerSource(owner),
                            name.range(), "multiple attribute values", "single attribute value");
                    currentType = typeBindings.get().nextTypeId();
                    typeBindings.get().defineType(new ErrorType(currentType, new Origin.DeclaredOrigin(name.range()),
                            List.of(diagnostic)));
                    error = true;
                    break;
                }
            }
        }
        // No type was reached, for example when no segment is present or an attribute's type could
        // not be determined, so a generic PATH error type is used.
        if (currentType == null) {
            currentType = typeBindings.get().errorType(expressions.get().ownerSource(owner), syntax.range(), "PATH");
            error = true;
        }
        // A path with no recorded steps is stored as a single THIS step covering the whole syntax.
        ObjectPath path = new ObjectPath(steps.isEmpty() ? List.of(new PathStep.ThisStep(syntax.range())) : steps);
        TypedExpression expression = new PathExpression(id, currentType,
                error ? ExpressionTypeState.ERROR : ExpressionTypeState.RESOLVED, syntax.range(), List.of(), path);
        expressions.get().defineExpression(expression);
        return new ExpressionBindings.ExpressionResult(id, currentType, error);
    }

    /**
     * Returns the selected element type, or null for an invalid index. Positions are 1-based, so
     * zero and negative positions fail. A LIST with upper bound 0 fails, and a position above a
     * finite upper bound fails; for example position 4 of LIST {0..3} is null. A LIST index with
     * no position returns the element type.
     */
    private TypeId indexedType(TypeDescriptor type, PathIndex index, SourceRange range) {
        Optional<BigInteger> position = index.position();
        if (position.filter(p -> p.signum() <= 0).isPresent()) return null;
        if (type instanceof CollectionType collection && collection.collectionKind() == CollectionKind.LIST) {
            if (collection.cardinality().upper() instanceof CardinalityUpper.Finite maximum
                    && (maximum.value().signum() == 0
                    || position.filter(p -> p.compareTo(maximum.value()) > 0).isPresent())) return null;
            return collection.elementType();
        }
        // A single coordinate accepts positions 1..dimensions; for example position 2 of a 3-axis
        // coordinate yields a numeric type with the range of axes.get(1).
        if (type instanceof CoordinateType coordinate && !coordinate.multiCoordinate()
                && position.isPresent() && position.orElseThrow().compareTo(BigInteger.valueOf(
                coordinate.dimensions())) <= 0) {
            TypeId result = typeBindings.get().nextTypeId();
            typeBindings.get().defineType(new NumericType(result, new Origin.DeclaredOrigin(range),
                    coordinate.axes().get(position.orElseThrow().intValueExact() - 1)));
            return result;
        }
        return null;
    }

    /**
     * Unbounded upper bounds and any upper bound above 1 count as many; {0..1} is single and
     * {1..2} is many.
     */
    boolean isMany(Cardinality cardinality) {
        return !(cardinality.upper() instanceof CardinalityUpper.Finite finite)
                || finite.value().compareTo(BigInteger.ONE) > 0;
    }

    /**
     * Cardinality of navigating an access. Associations that do not have exactly two roles give
     * 0..*. Otherwise the target is the given far role or the role other than the source, and its
     * cardinality is used. For link objects that cardinality is multiplied by the first
     * association cardinality declared along the base chain, defaulting to exactly 1. Every
     * association in that chain must have AssociationDeclarationSyntax, or the cast fails.
     */
    private Cardinality accessCardinality(RoleAccess access, boolean associationObject) {
        List<RoleSymbol> roles = inheritance.associationRoles(access.association());
        if (roles.size() != 2) return Cardinality.unboundedFrom(0L);
        RoleSymbol target = access.target().orElseGet(() -> roles.stream()
                .filter(r -> !r.id().equals(access.source().id())).findFirst().orElseThrow());
        Cardinality cardinality = target.cardinality();
        if (associationObject) {
            Cardinality links = Cardinality.exactly(1L);
            for (SymbolId base : inheritance.baseChain(access.association())) {
                AssociationDeclarationSyntax syntax = (AssociationDeclarationSyntax)
                        index.byId(base).orElseThrow().syntax();
                if (syntax.cardinality().isPresent()) { links = syntax.cardinality().orElseThrow(); break; }
            }
            cardinality = multiplyCardinality(cardinality, links);
        }
        return cardinality;
    }

    /**
     * Multiplies bounds pairwise, and any unbounded side makes the upper bound unbounded; for
     * example {1..2} × {0..3} gives {0..6}, and {1..2} × {1..*} gives {1..*}.
     */
    private Cardinality multiplyCardinality(Cardinality left, Cardinality right) {
        CardinalityUpper upper = left.upper() instanceof CardinalityUpper.Finite l
                && right.upper() instanceof CardinalityUpper.Finite r
                ? new CardinalityUpper.Finite(l.value().multiply(r.value()))
                : CardinalityUpper.unbounded();
        return new Cardinality(left.lower().multiply(right.lower()), upper);
    }

    /**
     * Scans every indexed association for roles that lead from all fromTargets via the given name.
     * In outgoing mode the name is the near (source) role itself and the access has no target;
     * otherwise the name is the far role, reached from any other role. Associations outside the
     * visible topics are skipped, as are associations declared later in the same source than the
     * name.
     */
    private List<RoleAccess> associationAccesses(List<SymbolId> fromTargets, SymbolId contextTopic, NameSyntax name,
            boolean first, boolean outgoing) {
        List<RoleAccess> result = new ArrayList<>();
        for (DeclInfo association : index.all()) {
            work.checkpoint();
            if (association.kind() != SymbolKind.ASSOCIATION) continue;
            SymbolId topic = scopeRoot(association.id());
            if ((!topicAvailable(contextTopic, topic) && !fromTargets.stream()
                    .allMatch(from -> topicAvailable(scopeRoot(from), topic)))
                    || association.sourceId().equals(name.range().source())
                    && association.syntax().range().startOffset() > name.range().startOffset()) continue;
            List<RoleSymbol> roles = inheritance.associationRoles(association.id());
            for (RoleSymbol target : roles) {
                work.checkpoint();
                if (!outgoing && !target.name().value().equals(name.text())) continue;
                for (RoleSymbol source : roles) {
                    work.checkpoint();
                    if ((outgoing ? !source.id().equals(target.id()) : source.id().equals(target.id()))
                            || outgoing && !source.name().value().equals(name.text())
                            || !fromTargets.stream().allMatch(from -> inheritance.roleAccepts(source, from))
                            || first && (source.external() || !fromTargets.stream().allMatch(from -> {
                            boolean originalAccess = source.targetRoots().stream().anyMatch(t ->
                                    inheritance.targetSpecializes(from, t)
                                            && Objects.equals(scopeRoot(source.id()),
                                            scopeRoot(t)));
                            boolean extendedHere = Objects.equals(topic, scopeRoot(from))
                                    && index.byId(from).map(d ->
                                    d.modifiers().contains(Modifier.EXTENDED)).orElse(false);
                            return originalAccess || extendedHere;
                        }))) continue;
                    result.add(new RoleAccess(association.id(), source, outgoing ? Optional.empty() : Optional.of(target)));
                }
            }
        }
        // Prunes accesses overridden through association inheritance. An access is dropped when a
        // derived association's access hides it or comes from an EXTENDED association, or when it
        // is itself in a derived association that neither hides nor extends. The snapshot keeps
        // every comparison against the full list while result is modified.
        List<RoleAccess> candidates = List.copyOf(result);
        result.removeIf(candidate -> candidates.stream().anyMatch(other -> {
            if (candidate == other || candidate.association().equals(other.association())) return false;
            boolean derived = inheritance.baseChain(other.association()).contains(candidate.association());
            boolean base = inheritance.baseChain(candidate.association()).contains(other.association());
            boolean localExtension = index.byId(other.association()).orElseThrow()
                    .modifiers().contains(Modifier.EXTENDED);
            boolean candidateExtension = index.byId(candidate.association()).orElseThrow()
                    .modifiers().contains(Modifier.EXTENDED);
            return derived && (other.source().hiding() || localExtension)
                    || base && !candidate.source().hiding() && !candidateExtension;
        }));
        return result;
    }

    /**
     * Follows the context topic's EXTENDS chain through the resolver. For example, with topic B
     * EXTENDS A, B sees A but A does not see B. Non-topics such as models match only themselves,
     * and the seen set stops cycles.
     */
    boolean topicAvailable(SymbolId context, SymbolId candidate) {
        Set<SymbolId> seen = new HashSet<>();
        SymbolId current = context;
        while (current != null && seen.add(current)) {
            work.checkpoint();
            if (current.equals(candidate)) return true;
            DeclInfo declaration = index.byId(current).orElse(null);
            if (declaration == null || !(declaration.syntax() instanceof TopicSyntax topic)
                    || topic.baseTopic().isEmpty()) return false;
            current = resolver.resolve(current, topic.baseTopic().orElseThrow(), Set.of(SymbolKind.TOPIC))
                    .target().orElse(null);
        }
        return false;
    }

    /**
     * Searches the topic and its bases, nearest first, for an EXTENDED class or association that
     * specializes target, and returns the first found, else target unchanged. A null target gives
     * null.
     */
    SymbolId contextualObject(SymbolId target, SymbolId topic) {
        if (target == null) return null;
        Set<SymbolId> seen = new HashSet<>();
        for (SymbolId context = topic; context != null && seen.add(context); context = state.baseOf(context)) {
            for (DeclInfo candidate : index.children(context)) {
                work.checkpoint();
                if ((candidate.kind() == SymbolKind.CLASS || candidate.kind() == SymbolKind.ASSOCIATION)
                        && candidate.modifiers().contains(Modifier.EXTENDED)
                        && TypeCompatibility.specializes(candidate.id(), target, state::baseOf)) return candidate.id();
            }
        }
        return target;
    }

    /**
     * Common base of a role's targets after each target is made contextual to the topic.
     */
    private SymbolId commonRoleScope(RoleSymbol role, SymbolId topic) {
        List<SymbolId> roots = role.targetRoots().stream()
                .map(t -> contextualObject(t, topic)).toList();
        return commonObjectScope(roots);
    }

    /**
     * Returns the most derived entry of the first root's base chain that every root specializes.
     * For example, for roots [B, C] both extending A, B is rejected for C and A is returned. Empty
     * roots, or roots with no common base, give null.
     */
    SymbolId commonObjectScope(List<SymbolId> roots) {
        if (roots.isEmpty()) return null;
        for (SymbolId candidate : inheritance.baseChain(roots.getFirst())) {
            if (roots.stream().allMatch(t -> inheritance.targetSpecializes(t, candidate))) return candidate;
        }
        return null;
    }

    /**
     * Builds the object-set type for a role. A single target becomes the base and several become
     * restrictions. If any target has no object base, the type stays unrestricted, with neither
     * base nor restrictions.
     */
    private ObjectArgumentType rolePathType(TypeId id, RoleSymbol role, SymbolId topic, SourceRange range,
            boolean many) {
        List<SymbolId> roots = role.targetRoots().stream().map(t -> contextualObject(t, topic)).toList();
        boolean any = roots.stream().anyMatch(t -> inheritance.objectBase(t).isEmpty());
        return new ObjectArgumentType(id, new Origin.DeclaredOrigin(range),
                !any && roots.size() == 1 ? Optional.of(roots.getFirst()) : Optional.empty(),
                !any && roots.size() != 1 ? roots : List.of(), many);
    }

    /**
     * Single-valued role type, made contextual to the topic or model that contains the owner.
     */
    TypeId roleValueType(RoleSymbol role, SymbolId owner, SourceRange range) {
        TypeId id = typeBindings.get().nextTypeId();
        typeBindings.get().defineType(rolePathType(id, role, scopeRoot(owner), range, false));
        return id;
    }

    /**
     * Chooses the type by the target's kind: no object base gives an unrestricted object argument,
     * an indexed structure gives a structure value, and anything else gives a non-external
     * reference.
     */
    TypeId objectPathType(SymbolId target, SourceRange range) {
        TypeId type = typeBindings.get().nextTypeId();
        if (inheritance.objectBase(target).isEmpty()) {
            typeBindings.get().defineType(new ObjectArgumentType(type, new Origin.DeclaredOrigin(range),
                    Optional.empty(), List.of(), false));
        } else if (index.byId(target).map(DeclInfo::kind).orElse(null) == SymbolKind.STRUCTURE) {
            typeBindings.get().defineType(new StructureValueType(type, new Origin.DeclaredOrigin(range),
                    Optional.of(target), List.of()));
        } else {
            typeBindings.get().defineType(new ReferenceType(type, new Origin.DeclaredOrigin(range),
                    Optional.of(target), List.of(), false));
        }
        return type;
    }

    /**
     * Walks the object inheritance chain from owner; the seen set stops cycles. At each level it
     * checks indexed attributes, roles and view bases, then attributes of predefined symbols, then
     * view members, and returns the first name match. A nearer declaration therefore shadows an
     * inherited one.
     */
    Optional<SymbolId> findMember(SymbolId owner, String name) {
        Set<SymbolId> seen = new HashSet<>();
        for (SymbolId current = owner; current != null && seen.add(current); current =
                inheritance.objectInheritanceBase(current).orElse(null)) {
            work.checkpoint();
            for (DeclInfo child : index.children(current)) {
                work.checkpoint();
                if ((child.kind() == SymbolKind.ATTRIBUTE || child.kind() == SymbolKind.ROLE
                        || child.kind() == SymbolKind.VIEW_BASE) && child.name().equals(name)) {
                    return Optional.of(child.id());
                }
            }
            Symbol predefinedOwner = state.symbol(current);
            if (predefinedOwner != null && predefinedOwner.origin() instanceof Origin.PredefinedOrigin) {
                List<SymbolId> members = predefinedOwner instanceof StructureSymbol s ? s.members()
                        : predefinedOwner instanceof ClassSymbol c ? c.members() : List.of();
                for (SymbolId member : members) {
                    if (state.symbol(member).kind() == SymbolKind.ATTRIBUTE
                            && state.symbol(member).name().value().equals(name)) return Optional.of(member);
                }
            }
            Optional<SymbolId> viewMember = views.get().member(current, name);
            if (viewMember.isPresent()) return viewMember;
        }
        return Optional.empty();
    }

    /**
     * Climbs owner links to the nearest enclosing topic or model. An unindexed symbol on the way,
     * or a chain without one, gives null.
     */
    SymbolId scopeRoot(SymbolId symbol) {
        Set<SymbolId> seen = new HashSet<>();
        for (SymbolId current = symbol; current != null && seen.add(current); ) {
            work.checkpoint();
            DeclInfo info = index.byId(current).orElse(null);
            if (info == null) return null;
            if (info.kind() == SymbolKind.TOPIC || info.kind() == SymbolKind.MODEL) return current;
            current = info.owner().orElse(null);
        }
        return null;
    }
    /**
     * One way to navigate an association: source is the role at which the start objects sit, and
     * an empty target means the link objects themselves are accessed.
     */
    private record RoleAccess(SymbolId association, RoleSymbol source, Optional<RoleSymbol> target) {}

    /**
     * Selects the binding rules: VALUE refuses to enter multi-valued collections, and INSPECTION
     * additionally allows entering geometry.
     */
    private enum PathContext {
        VALUE,
        INSPECTION,
        FUNCTION_PATH
    }
}
