/*
 * Turns the type syntax of domains, attributes and function parameters into type descriptors
 * stored in the shared semantic graph, and answers type questions over that graph: assignability,
 * extension, boolean and numeric tests, and display names. Domain, attribute and function-argument
 * types are resolved on demand and memoised, either in the graph's declared-type bindings or in
 * local maps. "Resolving" sets turn re-entry into an ErrorType carrying a cycle diagnostic.
 * buildType dispatches on the syntax kind and hands the specialised cases to collaborator
 * bindings. buildEffectiveTypes is meant to run once every declared type is bound, recording alias
 * chains.
 */
package guru.interlis.compiler.internal;

import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticCode;
import guru.interlis.diagnostics.DiagnosticDraft;
import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.diagnostics.Phase;
import guru.interlis.diagnostics.Severity;
import guru.interlis.model.AlignmentKind;
import guru.interlis.model.AlignmentType;
import guru.interlis.model.AssignmentContext;
import guru.interlis.model.AttributePathType;
import guru.interlis.model.AttributeSymbol;
import guru.interlis.model.BlackboxType;
import guru.interlis.model.BooleanType;
import guru.interlis.model.ClassValueType;
import guru.interlis.model.CollectionType;
import guru.interlis.model.CoordinateType;
import guru.interlis.model.DecimalLiteral;
import guru.interlis.model.DeclaredName;
import guru.interlis.model.Documentation;
import guru.interlis.model.DomainReferenceType;
import guru.interlis.model.DomainSymbol;
import guru.interlis.model.EffectiveType;
import guru.interlis.model.EnumArgumentType;
import guru.interlis.model.EnumerationType;
import guru.interlis.model.EnumerationValue;
import guru.interlis.model.ErrorType;
import guru.interlis.model.ExpressionId;
import guru.interlis.model.GenericType;
import guru.interlis.model.GeometryType;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.MetaAttributeSet;
import guru.interlis.model.MetaObjectType;
import guru.interlis.model.Modifier;
import guru.interlis.model.NumericDirection;
import guru.interlis.model.NumericRange;
import guru.interlis.model.NumericType;
import guru.interlis.model.ObjectArgumentType;
import guru.interlis.model.OidKind;
import guru.interlis.model.OidType;
import guru.interlis.model.Origin;
import guru.interlis.model.ReferenceType;
import guru.interlis.model.ReferenceUsage;
import guru.interlis.model.RelationDecision;
import guru.interlis.model.StructureValueType;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolHeader;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.SyntheticReason;
import guru.interlis.model.TextKind;
import guru.interlis.model.TextType;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeId;
import guru.interlis.model.TypeRelation;
import guru.interlis.model.internal.TypeCompatibility;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRange;
import guru.interlis.syntax.AlignmentTypeSyntax;
import guru.interlis.syntax.AttributeDeclarationSyntax;
import guru.interlis.syntax.AttributePathTypeSyntax;
import guru.interlis.syntax.BlackboxTypeSyntax;
import guru.interlis.syntax.BooleanTypeSyntax;
import guru.interlis.syntax.ClassValueTypeSyntax;
import guru.interlis.syntax.CollectionTypeSyntax;
import guru.interlis.syntax.CoordinateTypeSyntax;
import guru.interlis.syntax.DomainDeclarationSyntax;
import guru.interlis.syntax.DomainReferenceSyntax;
import guru.interlis.syntax.EnumArgumentTypeSyntax;
import guru.interlis.syntax.EnumTreeValueSyntax;
import guru.interlis.syntax.EnumerationTypeSyntax;
import guru.interlis.syntax.FormattedTypeSyntax;
import guru.interlis.syntax.FunctionDeclarationSyntax;
import guru.interlis.syntax.GenericTypeSyntax;
import guru.interlis.syntax.LineTypeSyntax;
import guru.interlis.syntax.MetaObjectTypeSyntax;
import guru.interlis.syntax.NameSyntax;
import guru.interlis.syntax.NumericTypeSyntax;
import guru.interlis.syntax.ObjectArgumentTypeSyntax;
import guru.interlis.syntax.OidTypeSyntax;
import guru.interlis.syntax.ReferenceTypeSyntax;
import guru.interlis.syntax.StructureValueTypeSyntax;
import guru.interlis.syntax.TemporalTypeSyntax;
import guru.interlis.syntax.TextTypeSyntax;
import guru.interlis.syntax.TypeSyntax;
import guru.interlis.syntax.UnsupportedTypeSyntax;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Holds no type data of its own beyond caches and cycle guards; every descriptor it creates is
 * written through state, so ids allocated here are shared with every other binding that reads the
 * graph.
 */
final class TypeBindings {
    /**
     * Collaborators are fixed at construction; expressions and declarations are Suppliers and are
     * asked for their instance on each use rather than once.
     */
    private final SemanticGraphRead.Types state; private final SemanticWork work; private final IndexedDeclarations index; private final SemanticDiagnostics diagnostics;
    private final UnitBindings units; private final NameBindings names; private final InheritanceBindings inheritance; private final LineForms lineForms;
    private final ObjectPathBindings paths; private final Supplier<ExpressionBindings> expressions; private final PredefinedTemporal temporal; private final StructureBindings structures;
    private final MetadataBindings metadata; private final ReferenceBindings references; private final FormattedTypeBindings formats; private final Supplier<DeclarationBindings> declarations; private final Consumer<DomainSymbol> definePredefinedDomain;
    /**
     * Ids of domains and attributes whose type is being computed right now; finding an id already
     * present means the declaration depends on itself.
     */
    private final Set<SymbolId> resolvingDomainTypes = new HashSet<>(), resolvingAttributeTypes = new HashSet<>();
    /**
     * Memo of built parameter types, keyed by function symbol and zero-based parameter position.
     */
    private final Map<AttributePathType.Argument,TypeId> functionArgumentTypes = new LinkedHashMap<>();
    /**
     * resolvingFunctionArguments guards parameter types against cycles. inferredDerivations keeps,
     * per INFERRED attribute, the expression ids its type was inferred from.
     */
    private final Set<AttributePathType.Argument> resolvingFunctionArguments = new HashSet<>(); private final Map<SymbolId,List<ExpressionId>> inferredDerivations = new LinkedHashMap<>();
    /**
     * One BooleanType per language version, created on first request by builtinBoolean.
     */
    private final Map<LanguageVersion,TypeId> booleanTypes = new EnumMap<>(LanguageVersion.class);

    TypeBindings(SemanticGraphRead.Types state, SemanticWork work, IndexedDeclarations index, SemanticDiagnostics diagnostics, UnitBindings units, NameBindings names, InheritanceBindings inheritance, LineForms lineForms, ObjectPathBindings paths, Supplier<ExpressionBindings> expressions, PredefinedTemporal temporal, StructureBindings structures, MetadataBindings metadata, ReferenceBindings references, FormattedTypeBindings formats, Supplier<DeclarationBindings> declarations, Consumer<DomainSymbol> definePredefinedDomain) {
        this.state = state; this.work = work; this.index = index; this.diagnostics = diagnostics; this.units = units; this.names = names; this.inheritance = inheritance; this.lineForms = lineForms; this.paths = paths; this.expressions = expressions; this.temporal = temporal; this.structures = structures; this.metadata = metadata; this.references = references; this.formats = formats; this.declarations = declarations; this.definePredefinedDomain = definePredefinedDomain;
    }

    /**
     * Delegates to TypeCompatibility.extend and supplies the lookups it needs: descriptor by id,
     * base symbol of a symbol, the effective type of a domain, and unit extension from the unit
     * bindings.
     */
    TypeRelation extension(TypeDescriptor derived, TypeDescriptor base, LanguageVersion language) {
        return TypeCompatibility.extend(derived, base, language, this::effectiveDescriptor, state::baseOf, id -> effectiveDescriptor(state.declaredType(id)), units::extensionUnit);
    }

    /**
     * Returns the cached type when present. Otherwise it builds the declared type of parameter
     * index of the function and caches it, so every ATTRIBUTE OF @ path naming the same parameter
     * gets the same TypeId.
     */
    TypeId functionArgumentType(DeclInfo function, int index) {
        AttributePathType.Argument key=new AttributePathType.Argument(function.id(),index);
        TypeId existing=functionArgumentTypes.get(key); if(existing!=null)return existing;
        // Re-entry for the same key means the parameter type depends on itself. A fresh ErrorType
        // is returned but not cached, so the outer call still finishes, stores its own result and
        // clears the guard.
        if(!resolvingFunctionArguments.add(key)){TypeId type=nextTypeId();state.defineType(new ErrorType(type,function.origin(),List.of(diagnostics.emitRule(function,"cyclic attribute-path argument dependency","FUNCTION_ARGUMENT_CYCLE"))));return type;}
        // The declaration must be a function and index must be a valid parameter position; the
        // cast and the list access fail otherwise.
        FunctionDeclarationSyntax syntax=(FunctionDeclarationSyntax)function.syntax();
        TypeId type=buildType(syntax.parameters().get(index).type(),function.id(),function.sourceId());functionArgumentTypes.put(key,type);resolvingFunctionArguments.remove(key);return type;
    }

    /**
     * Resolves a domain's type, and first its bases, without recursion on the base chain. The
     * upward walk pushes one frame per untyped domain and stops at a typed domain, an unresolvable
     * base or a cycle. Frames are then finished from the top of the stack down, so a base is
     * always done before its extensions. Example: D extends C extends B, with B already typed,
     * pushes D then C, and finishes C before D.
     */
    TypeId domainType(DeclInfo declaration) {
        TypeId existing=state.declaredType(declaration.id()); if(existing!=null)return existing;
        ArrayDeque<DomainFrame> pending=new ArrayDeque<>();
        // walk up the base chain first, then finish the domains from the root down
        try{Optional<SymbolId> base;
        // The update step uses the base found in the same iteration. A base that has a type
        // already, or that is not a source declaration, ends the walk.
        for(DeclInfo current=declaration;current!=null&&state.declaredType(current.id())==null;current=base.flatMap(index::byId).orElse(null)){
            // A domain met again while it is still being resolved forms a cycle. Example: A
            // extends B extends A pushes A and B, then meets A again. A is bound to an ErrorType
            // here, and finishing A later accepts that binding because it has the same origin.
            work.checkpoint(); if(resolvingDomainTypes.contains(current.id())){TypeId cyclic=nextTypeId();state.defineType(new ErrorType(cyclic,current.origin(),List.of(diagnostics.emitRule(current,"cyclic domain type dependency","DOMAIN_TYPE_CYCLE"))));state.bindDeclaredType(current.id(),cyclic);break;}
            DeclInfo owner=current;
            DomainDeclarationSyntax syntax=(DomainDeclarationSyntax)owner.syntax();
            // The base name may only bind to a DOMAIN; name-binding errors go to a throwaway list,
            // so an unresolved base just gives an empty Optional here.
            base=syntax.baseDomain().flatMap(name->names.bindTarget(owner,name,Set.of(SymbolKind.DOMAIN),ReferenceUsage.BASE_TYPE,new ArrayList<>()));
            // Marking the domain as resolving and recording the base link both happen during the
            // walk, before any frame is finished.
            pending.push(new DomainFrame(owner,base)); resolvingDomainTypes.add(owner.id()); base.ifPresent(id->inheritance.bindBase(owner.id(),id));
        }
        while(!pending.isEmpty()){
            // The frame is popped only after it is finished, so if finishing throws, the finally
            // block still finds it on the stack and clears its guard.
            work.checkpoint(); DomainFrame frame=pending.peek(); finishDomainType(frame.declaration(),frame.base()); resolvingDomainTypes.remove(pending.pop().declaration().id());
        }
        // On the normal path the stack is already empty. After an exception it removes the guards
        // of the frames left unfinished, so a later call does not wrongly report a cycle.
        return state.declaredType(declaration.id());}finally{while(!pending.isEmpty())resolvingDomainTypes.remove(pending.pop().declaration().id());}
    }

    /**
     * One pending domain in domainType, together with the base id resolved during the upward walk.
     */
    private record DomainFrame(DeclInfo declaration,Optional<SymbolId> base) {}

    /**
     * Builds the domain's own type, merges in properties from the base, binds the type to the
     * declaration, then checks that it properly extends the base. The base must already be
     * finished, which domainType's order ensures.
     */
    private void finishDomainType(DeclInfo decl,Optional<SymbolId> base) {
        DomainDeclarationSyntax syntax=(DomainDeclarationSyntax)decl.syntax();
        if(base.filter(inheritance::isFinalDeclaration).isPresent())diagnostics.emitRule(decl,"cannot extend FINAL domain","DOMAIN_FINAL");
        TypeId type;
        // INHERITED with a base makes this domain an alias that points at the base domain. Without
        // a base, buildType turns INHERITED into an error.
        if(syntax.type() instanceof GenericTypeSyntax generic&&"INHERITED".equals(generic.name())&&base.isPresent()){type=nextTypeId();state.defineType(new DomainReferenceType(type,new Origin.DeclaredOrigin(syntax.type().range()),base.orElseThrow()));}
        else type=buildType(syntax.type(),decl.id(),decl.sourceId());
        // inherited is null when there is no base or the base has no declared type; the later
        // checks treat null as "nothing to compare".
        TypeDescriptor inherited=base.map(state::declaredType).map(this::effectiveDescriptor).orElse(null); inheritTypeProperties(type,syntax.type(),inherited,decl);
        // Line types always get their effective line form, even against a non-geometric base. Any
        // other type extending a geometry base must itself be geometric.
        if(syntax.type() instanceof LineTypeSyntax)lineForms.effective(type,inherited,decl);
        else if(inherited instanceof GeometryType&&!(effectiveDescriptor(type) instanceof GeometryType))diagnostics.emitRule(decl,"geometry base requires a geometric extension","GEOMETRY_EXTENSION");
        if(effectiveDescriptor(type) instanceof NumericType numeric&&inherited instanceof NumericType numericBase){
            TypeRelation relation=units.numericExtension(numeric,numericBase,decl.language());
            // The diagnostic code is chosen from the reason text: a reason starting with
            // "numeric-unit" or containing "unit-" is reported as NUMERIC_UNIT_EXTENSION, and any
            // other reason as NUMERIC_EXTENSION.
            if(relation.decision()==RelationDecision.DISALLOWED)diagnostics.emitRule(decl,"numeric type does not specialize its base: "+relation.reason(),relation.reason().startsWith("numeric-unit")||relation.reason().contains("unit-")?"NUMERIC_UNIT_EXTENSION":"NUMERIC_EXTENSION");
        }
        // A domain is bound only once. The one binding allowed to exist already is the cycle
        // ErrorType that domainType created for this same declaration; any other existing binding
        // is an internal error.
        TypeId assigned=state.declaredType(decl.id()); if(assigned==null)state.bindDeclaredType(decl.id(),type);else if(!(state.type(assigned) instanceof ErrorType error&&error.origin().equals(decl.origin())))throw new IllegalStateException("Domain type already bound: "+decl.id());
        // buildType leaves domain enumerations empty; here they are filled with the base's values
        // merged in and replaced under the same id. A named base whose type is still unknown is
        // reported first.
        if(syntax.type() instanceof EnumerationTypeSyntax enumeration){if(base.isPresent()&&inherited==null)diagnostics.emitRule(decl,"enumeration base must already be defined","ENUM_BASE");state.replaceType(effectiveEnumeration(type,enumeration,inherited,decl));}
        TypeDescriptor own=effectiveDescriptor(type);
        // The general extension check is skipped where a check of its own applies (numeric pairs,
        // geometry, OID bases) and where either side is already an error.
        if(inherited!=null&&!(inherited instanceof NumericType&&own instanceof NumericType)&&!(own instanceof GeometryType)&&!(inherited instanceof OidType)&&!(own instanceof ErrorType)&&!(inherited instanceof ErrorType)){
            TypeRelation relation=extension(own,inherited,decl.language());
            if(relation.decision()==RelationDecision.DISALLOWED)diagnostics.emitRule(decl,"domain does not specialize its base: "+relation.reason(),"TYPE_EXTENSION");
        }
        // An OID domain may only extend an OID base of kind ANY, and must itself be an OID type of
        // a concrete kind. A base named INTERLIS.NOOID, a concrete base kind, a non-OID derived
        // type or a derived ANY is reported.
        if(base.isPresent()&&effectiveDescriptor(state.declaredType(base.orElseThrow())) instanceof OidType oid)
            if(Optional.ofNullable(state.symbol(base.orElseThrow())).filter(baseSymbol->baseSymbol.name().value().equals("INTERLIS.NOOID")).isPresent()||oid.oidKind()!=OidKind.ANY||!(effectiveDescriptor(type) instanceof OidType derived)||derived.oidKind()==OidKind.ANY)
                diagnostics.emitRule(decl,"concrete OID domain cannot be extended","OID_EXTENSION");
    }

    /**
     * Merges the base's values with the declared ones, keyed by dotted path, checks the
     * enumeration extension rules, and returns the values in depth-first tree order. Diagnostics
     * are reported but never stop the merge, so a descriptor is always returned.
     */
    private EnumerationType effectiveEnumeration(TypeId id,EnumerationTypeSyntax syntax,TypeDescriptor inherited,DeclInfo declaration) {
        EnumerationType base=inherited instanceof EnumerationType enumeration?enumeration:null;
        // The base must be a plain enumeration; an ALL OF (tree-values) type cannot serve as a
        // base.
        if(inherited!=null&&(base==null||base.treeValues()))diagnostics.emitRule(declaration,"enumeration definition requires an enumeration definition as base","ENUM_BASE");
        if(base!=null&&base.id().equals(id))diagnostics.emitRule(declaration,"cyclic enumeration inheritance","ENUM_BASE");
        if(base!=null&&base.circular())diagnostics.emitRule(declaration,"circular enumeration cannot be extended","ENUM_CIRCULAR");
        if(base!=null&&syntax.circular())diagnostics.emitRule(declaration,"enumeration extension cannot introduce circular ordering","ENUM_ORDER");
        // Inherited values go in first, keeping the base order, so they come before new siblings
        // in the result.
        Map<String,EnumerationValue>values=new LinkedHashMap<>(); if(base!=null)base.values().forEach(value->values.put(value.path(),value));
        // own holds the paths declared here, to catch duplicates. finals starts from the base's
        // FINAL subtrees only; this declaration's own FINAL markers are added after the loop, so
        // they never block values declared beside them.
        Set<String>own=new LinkedHashSet<>();Set<String>finals=new LinkedHashSet<>(base==null?Set.of():base.finalSubtrees());
        for(EnumerationTypeSyntax.EnumerationValueSyntax value:syntax.values()){
            work.checkpoint();
            // The parent is the path up to the last dot: "a.b.c" has parent "a.b", and a top-level
            // name has parent "".
            String path=value.path();String parent=path.contains(".")?path.substring(0,path.lastIndexOf('.')):"";
            if(value.qualified()&&(base==null||base.values().stream().noneMatch(v->v.path().equals(path))))diagnostics.emitRule(declaration,"qualified enum name must identify an inherited element","ENUM_PARENT");
            boolean duplicate=!own.add(path);if(duplicate)diagnostics.emitRule(declaration,"duplicate enumeration value "+path,"ENUM_VALUE_UNIQUE");
            // A path that already exists is kept as it was. Repeating it is accepted only when
            // this occurrence adds children, which is how an inherited subtree gets extended.
            if(values.containsKey(path)){if(!duplicate&&!value.hasChildren())diagnostics.emitRule(declaration,"extended enumeration repeats inherited value "+path,"ENUM_VALUE_UNIQUE");continue;}
            // A parent must be inherited or declared earlier in the list, since values are checked
            // in declaration order.
            if(!parent.isEmpty()&&!values.containsKey(parent))diagnostics.emitRule(declaration,"unknown enumeration parent "+parent,"ENUM_PARENT");
            if(finals.contains(parent))diagnostics.emitRule(declaration,"enumeration sibling list is FINAL: "+parent,"ENUM_FINAL");
            // Index 0 is a placeholder; appendEnumerationChildren assigns the real position.
            values.put(path,new EnumerationValue(path,0,Optional.of(value.range())));
        }
        finals.addAll(syntax.finalSubtrees());
        List<EnumerationValue>ordered=new ArrayList<>();appendEnumerationChildren("",values,ordered);
        // The result is ordered if this declaration is ordered or circular, or the base is
        // ordered; circularity comes only from this declaration. treeValues is false, and the base
        // id is kept.
        return new EnumerationType(id,new Origin.DeclaredOrigin(syntax.range()),ordered,syntax.ordered()||syntax.circular()||(base!=null&&base.ordered()),syntax.circular(),finals,Optional.ofNullable(base).map(EnumerationType::id),false);
    }

    /**
     * Appends values depth-first, each parent before its children, with siblings in map insertion
     * order. Each index is the value's position in the output. Example: insertion order a, b, a.x
     * gives a=0, a.x=1, b=2. A value whose parent is not in the map is never reached, so it is
     * left out.
     */
    private void appendEnumerationChildren(String parent,Map<String,EnumerationValue>values,List<EnumerationValue>result){
        for(EnumerationValue value:values.values()){
            work.checkpoint();
            String path=value.path(),candidate=path.contains(".")?path.substring(0,path.lastIndexOf('.')):"";
            if(candidate.equals(parent)){result.add(new EnumerationValue(path,result.size(),value.range()));appendEnumerationChildren(path,values,result);}
        }
    }

    /**
     * True if the domain or any domain on its base chain is marked MANDATORY, either by a source
     * modifier or by the mandatory flag of an existing DomainSymbol. seen stops the walk on a
     * cyclic base chain.
     */
    boolean mandatoryDomain(SymbolId domain){
        Set<SymbolId>seen=new HashSet<>();
        for(SymbolId current=domain;current!=null&&seen.add(current);current=state.baseOf(current)){
            work.checkpoint();
            if(index.byId(current).filter(declaration->declaration.modifiers().contains(Modifier.MANDATORY)).isPresent())return true;
            if(state.symbol(current)instanceof DomainSymbol d&&d.mandatory())return true;
        }
        return false;
    }

    /**
     * Follows a chain of domain references from type and asks mandatoryDomain about each target,
     * so an alias of a mandatory domain counts as mandatory. A type that is not a domain reference
     * is never mandatory.
     */
    boolean mandatoryType(TypeId type){
        Set<TypeId>seen=new HashSet<>();
        while(type!=null&&seen.add(type)&&state.type(type)instanceof DomainReferenceType reference){
            if(mandatoryDomain(reference.targetDomain()))return true;
            type=state.declaredType(reference.targetDomain());
        }
        return false;
    }

    /**
     * Copies unset properties from the base type into the newly built type and replaces it in
     * place. This happens only when the syntax, the built type and the base are all the same kind:
     * numeric, coordinate or collection. A unit that fails validation after inheritance turns the
     * type into an ErrorType that carries those diagnostics.
     */
    private void inheritTypeProperties(TypeId id,TypeSyntax syntax,TypeDescriptor base,DeclInfo declaration){
        if(syntax instanceof NumericTypeSyntax own&&state.type(id) instanceof NumericType numeric&&base instanceof NumericType parent){
            NumericRange range=inheritRange(numeric.range(),parent.range(),own);ArrayList<DiagnosticId>errors=new ArrayList<>();units.validateNumericUnit(range,declaration,syntax.range(),errors);
            state.replaceType(errors.isEmpty()?new NumericType(id,numeric.origin(),range):new ErrorType(id,numeric.origin(),errors));
        }
        else if(syntax instanceof CoordinateTypeSyntax ownCoordinate&&state.type(id) instanceof CoordinateType coordinate&&base instanceof CoordinateType parentCoordinate){
            List<NumericRange>axes=new ArrayList<>(coordinate.axes());
            // Only the axes both types have inherit, position by position; extra own axes keep
            // their own range. The syntax axis at the same position supplies the "was it written"
            // flags.
            for(int i=0;i<Math.min(axes.size(),parentCoordinate.axes().size());i++)axes.set(i,inheritRange(axes.get(i),parentCoordinate.axes().get(i),ownCoordinate.axes().get(i)));
            ArrayList<DiagnosticId>errors=new ArrayList<>();
            for(int i=0;i<axes.size();i++)units.validateNumericUnit(axes.get(i),declaration,ownCoordinate.axes().get(i).range(),errors);
            // A reference system or rotation not given here falls back to the parent's.
            state.replaceType(errors.isEmpty()?new CoordinateType(id,coordinate.origin(),coordinate.dimensions(),axes,coordinate.multiCoordinate(),coordinate.referenceSystem().isPresent()?coordinate.referenceSystem():parentCoordinate.referenceSystem(),coordinate.rotation().isPresent()?coordinate.rotation():parentCoordinate.rotation()):new ErrorType(id,coordinate.origin(),errors));
        }
        else if(syntax instanceof CollectionTypeSyntax own&&state.type(id) instanceof CollectionType collection&&base instanceof CollectionType parent)
            inheritTypeProperties(collection.elementType(),own.elementType(),effectiveDescriptor(parent.elementType()),declaration);
    }

    /**
     * Bounds always come from the derived type. The range is circular if either side is.
     * Direction, unit and reference system come from the base whenever the derived syntax leaves
     * them out. Example: derived 0..10 with no unit over a base in [m] gives 0..10 with unit m.
     */
    private NumericRange inheritRange(NumericRange own,NumericRange base,NumericTypeSyntax syntax){
        return new NumericRange(own.minimum(),own.maximum(),own.circular()||base.circular(),syntax.direction()==NumericDirection.NONE?base.direction():own.direction(),syntax.unit().isEmpty()?base.unit():own.unit(),syntax.referenceSystem().isEmpty()?base.referenceSystem():own.referenceSystem());
    }

    /**
     * An expected mandatory type rejects an actual type that TypeCompatibility treats as
     * undefined. Everything else is decided by assignment in the NORMAL context, and only ALLOWED
     * counts as assignable.
     */
    boolean assignable(TypeId actual,TypeId expected) {
        if(mandatoryType(expected)&&TypeCompatibility.isUndefined(effectiveDescriptor(actual))) return false;
        return assignment(effectiveDescriptor(actual),effectiveDescriptor(expected),AssignmentContext.NORMAL).decision()==RelationDecision.ALLOWED;
    }

    /**
     * Wraps TypeCompatibility.assign with the same lookups that extension passes, plus the
     * caller's assignment context.
     */
    TypeRelation assignment(TypeDescriptor actual,TypeDescriptor expected,AssignmentContext context) {
        return TypeCompatibility.assign(actual,expected,this::effectiveDescriptor,state::baseOf,domain->effectiveDescriptor(state.declaredType(domain)),units::extensionUnit,context);
    }

    /**
     * Resolves an attribute's type once and binds it to the declaration. If the owner's base class
     * has a member of the same name that is an attribute, that member is first recorded as this
     * attribute's base. The type then comes from one of three forms: an INFERRED derivation,
     * INHERITED from the base attribute, or the declared syntax.
     */
    TypeId attributeType(DeclInfo decl){
        TypeId existing=state.declaredType(decl.id()); if(existing!=null)return existing;
        work.checkpoint();
        AttributeDeclarationSyntax syntax=(AttributeDeclarationSyntax)decl.syntax();
        // Re-entry means the attribute's type depends on itself, for example through an INHERITED
        // chain that loops. The ErrorType returned here is not bound.
        if(!resolvingAttributeTypes.add(decl.id())){
            TypeId type=nextTypeId();state.defineType(new ErrorType(type,decl.origin(),List.of(diagnostics.emitRule(decl,"cyclic inherited attribute type","INHERITANCE_CYCLE"))));return type;
        }
        try{decl.owner().flatMap(inheritance::objectInheritanceBase).flatMap(inherited->paths.findMember(inherited,decl.name()))
                .filter(inherited->state.symbol(inherited)instanceof AttributeSymbol||index.byId(inherited).filter(d->d.kind()==SymbolKind.ATTRIBUTE).isPresent())
                .ifPresent(inherited->inheritance.bindBase(decl.id(),inherited));
        // INFERRED needs an owner and at least one derivation. The first derivation is built in
        // the owner's scope, its id is kept in inferredDerivations, and its inferred type becomes
        // the attribute's type.
        TypeId type; if(syntax.type() instanceof GenericTypeSyntax inferred&&"INFERRED".equals(inferred.name())){
            SymbolId owner=decl.owner().orElseThrow();
            ExpressionBindings.ExpressionResult result=expressions.get().inferValue(expressions.get().buildExpression(syntax.derivations().getFirst(),owner),owner);
            inferredDerivations.put(decl.id(),List.of(result.id()));type=result.typeId();
        }
        else if(syntax.type()instanceof GenericTypeSyntax generic&&"INHERITED".equals(generic.name())){
            Optional<SymbolId>base=decl.owner().flatMap(inheritance::objectInheritanceBase).flatMap(owner->paths.findMember(owner,decl.name()));
            DeclInfo inherited=base.flatMap(index::byId).orElse(null);
            // The inherited attribute's TypeId is reused rather than rebuilt. A source declaration
            // is resolved recursively, while an existing AttributeSymbol supplies its declared
            // type.
            if(inherited!=null&&inherited.kind()==SymbolKind.ATTRIBUTE)type=attributeType(inherited);
            else if(base.map(state::symbol).orElse(null)instanceof AttributeSymbol attribute)type=attribute.declaredType();
            else{type=nextTypeId();state.defineType(new ErrorType(type,decl.origin(),List.of(diagnostics.emitRule(decl,"MANDATORY without a type requires an inherited attribute","ATTRIBUTE_INHERITED_TYPE"))));}
        }else{
            type=buildType(syntax.type(),decl.id(),decl.sourceId());TypeDescriptor inheritedGeometry=null;
            // EXTENDED attributes look up the same-named member of the owner's base in the same
            // way as INHERITED, then take over its unset numeric, coordinate or collection
            // properties.
            if(decl.modifiers().contains(Modifier.EXTENDED)){
                Optional<SymbolId>base=decl.owner().flatMap(inheritance::objectInheritanceBase).flatMap(owner->paths.findMember(owner,decl.name()));
                TypeId baseType=base.flatMap(index::byId).filter(d->d.kind()==SymbolKind.ATTRIBUTE).map(this::attributeType)
                        .orElseGet(()->base.map(state::symbol).filter(AttributeSymbol.class::isInstance).map(AttributeSymbol.class::cast).map(AttributeSymbol::declaredType).orElse(null));
                inheritTypeProperties(type,syntax.type(),effectiveDescriptor(baseType),decl);
                inheritedGeometry=effectiveDescriptor(baseType);
            }
            // The base type's descriptor, or null when the attribute is not EXTENDED, is what the
            // line form is checked against.
            if(syntax.type() instanceof LineTypeSyntax)lineForms.effective(type,inheritedGeometry,decl);
        }
        // The finally clause clears the cycle guard even when resolution throws.
        state.bindDeclaredType(decl.id(),type);return type;
        }finally{resolvingAttributeTypes.remove(decl.id());}
    }

    /**
     * Creates on first use, once per language version, the predefined domains that have a fixed
     * simple type. Any other name returns empty. The symbol id is built from the language and the
     * name, so a second request with the same language finds the existing symbol and returns it.
     */
    Optional<SymbolId>builtinSimpleDomain(DeclInfo context,String name){
        if(!Set.of("INTERLIS.URI","INTERLIS.NAME","INTERLIS.BOOLEAN","INTERLIS.INTERLIS_1_DATE","INTERLIS.HALIGNMENT","INTERLIS.VALIGNMENT").contains(name))return Optional.empty();
        SymbolId symbol=new SymbolId("predefined:"+context.language()+":domain:"+name);if(state.hasSymbol(symbol))return Optional.of(symbol);
        Origin origin=new Origin.PredefinedOrigin(context.language(),name);TypeId type=nextTypeId();TypeDescriptor built=switch(name){
            // Lengths are maximum character counts: URI 1023, NAME 255, and INTERLIS_1_DATE is
            // TEXT*8. HALIGNMENT and VALIGNMENT become horizontal and vertical alignments.
            case "INTERLIS.URI"->new TextType(type,origin,TextKind.URI,OptionalInt.of(1023));case "INTERLIS.NAME"->new TextType(type,origin,TextKind.NAME,OptionalInt.of(255));
            case "INTERLIS.BOOLEAN"->new BooleanType(type,origin);case "INTERLIS.INTERLIS_1_DATE"->new TextType(type,origin,TextKind.TEXT,OptionalInt.of(8));
            default->new AlignmentType(type,origin,name.equals("INTERLIS.HALIGNMENT")?AlignmentKind.HORIZONTAL:AlignmentKind.VERTICAL);};
        state.defineType(built);state.bindDeclaredType(symbol,type);
        // The synthetic domain is FINAL and not mandatory, and it is handed to the callback, which
        // defines it as a symbol.
        definePredefinedDomain.accept(new DomainSymbol(new SymbolHeader(symbol,SymbolKind.DOMAIN,DeclaredName.synthetic(name),Optional.empty(),0,origin,Optional.empty(),context.language(),Documentation.empty(),MetaAttributeSet.empty(),Set.of(Modifier.FINAL),List.of()),type,Optional.empty(),false));
        return Optional.of(symbol);
    }

    /**
     * Allocates the type id before looking at the syntax, so nested types built inside a branch
     * get later ids than their container. Every branch yields a descriptor with that id, which is
     * stored once at the end. context must be an indexed declaration; most branches look it up
     * with orElseThrow.
     */
    TypeId buildType(TypeSyntax syntax,SymbolId context,SourceId source) {
        work.checkpoint();
        Objects.requireNonNull(syntax,"syntax");
        TypeId id=nextTypeId();TypeDescriptor type=switch(syntax){
            // A maximum length of 0 is an error. When no length is written, NAME defaults to 255
            // and URI to 1023, and any other kind stays unbounded.
            case TextTypeSyntax text->{if(text.maxLength().isPresent()&&text.maxLength().getAsInt()==0)yield new ErrorType(id,new Origin.DeclaredOrigin(text.range()),List.of(diagnostics.emitRule(index.byId(context).orElseThrow(),"declared text maximum length must be positive","TEXT_LENGTH",text.range())));
                yield new TextType(id,new Origin.DeclaredOrigin(text.range()),text.textKind(),text.maxLength().isPresent()?text.maxLength():switch(text.textKind()){case NAME->OptionalInt.of(255);case URI->OptionalInt.of(1023);default->OptionalInt.empty();});}
            case BooleanTypeSyntax bool->new BooleanType(id,new Origin.DeclaredOrigin(bool.range()));
            case TemporalTypeSyntax temporal_->{
                // Date and time types become references to the predefined XMLDate, XMLTime and
                // XMLDateTime domains; the lookup must succeed.
                SymbolId d=temporal.find(index.byId(context).orElseThrow(),"INTERLIS."+switch(temporal_.temporalKind()){case DATE->"XMLDate";case TIMEOFDAY->"XMLTime";case DATETIME->"XMLDateTime";},Set.of(SymbolKind.DOMAIN)).orElseThrow();
                yield new DomainReferenceType(id,new Origin.DeclaredOrigin(temporal_.range()),d);}
            // Any declared value type is built first. For UUID OIDs the carrier is a TEXT*36 type
            // in every case, so the value type built here is not the one kept.
            case OidTypeSyntax oid->{Optional<TypeId>carrier=oid.valueType().map(t->buildType(t,context,source));if(oid.oidKind()==OidKind.UUID){TypeId text=nextTypeId();state.defineType(new TextType(text,new Origin.DeclaredOrigin(oid.range()),TextKind.TEXT,OptionalInt.of(36)));carrier=Optional.of(text);}
                yield new OidType(id,new Origin.DeclaredOrigin(oid.range()),oid.oidKind(),carrier);}
            case BlackboxTypeSyntax blackbox->new BlackboxType(id,new Origin.DeclaredOrigin(blackbox.range()),blackbox.blackboxKind());
            case AlignmentTypeSyntax alignment->new AlignmentType(id,new Origin.DeclaredOrigin(alignment.range()),alignment.alignment());
            // ALL OF resolves its target domain and forces that domain's type. It then copies the
            // values of a plain enumeration into a new type marked as tree values, recording the
            // domain's type as its base. Any other target gives ENUM_TREE_TARGET.
            case EnumTreeValueSyntax enumTree->{List<DiagnosticId>errors=new ArrayList<>();Optional<SymbolId>domain=names.bindTarget(index.byId(context).orElseThrow(),enumTree.target(),Set.of(SymbolKind.DOMAIN),ReferenceUsage.TYPE_USE,errors);
                if(domain.isEmpty())yield new ErrorType(id,new Origin.DeclaredOrigin(enumTree.range()),errors);
                index.byId(domain.orElseThrow()).ifPresent(this::domainType);TypeDescriptor base=effectiveDescriptor(state.declaredType(domain.orElseThrow()));
                yield base instanceof EnumerationType enumeration&&!enumeration.treeValues()?new EnumerationType(id,new Origin.DeclaredOrigin(enumTree.range()),enumeration.values(),enumeration.ordered(),enumeration.circular(),enumeration.finalSubtrees(),Optional.of(enumeration.id()),true):new ErrorType(id,new Origin.DeclaredOrigin(enumTree.range()),List.of(diagnostics.emitRule(index.byId(context).orElseThrow(),"ALL OF requires an enumeration domain","ENUM_TREE_TARGET",enumTree.range())));}
            case EnumArgumentTypeSyntax argument->new EnumArgumentType(id,new Origin.DeclaredOrigin(argument.range()),argument.treeValues());
            case StructureValueTypeSyntax structure->structures.bind(id,structure,index.byId(context).orElseThrow());
            // INHERITED is only valid where the domain and attribute paths handle it first;
            // reaching here is an error. Any other generic name is kept as a GenericType.
            case GenericTypeSyntax generic->"INHERITED".equals(generic.name())?new ErrorType(id,new Origin.DeclaredOrigin(generic.range()),List.of(diagnostics.emitRule(index.byId(context).orElseThrow(),"a type can only be omitted on an inherited attribute","INHERITED_TYPE_CONTEXT"))):new GenericType(id,new Origin.DeclaredOrigin(generic.range()),generic.name());
            case AttributePathTypeSyntax path->{Optional<AttributePathType.Owner>owner=Optional.empty();
                if(path.argument().isPresent()){
                    DeclInfo declaration=index.byId(context).orElseThrow();
                    // For ATTRIBUTE OF @name, the name is matched against the enclosing function's
                    // parameters; position stays -1 when there is no such parameter or the context
                    // is not a function.
                    String name=path.argument().orElseThrow().text();int position=-1;
                    if(declaration.syntax() instanceof FunctionDeclarationSyntax function)for(int i=0;i<function.parameters().size();i++)if(function.parameters().get(i).name().equals(name)){position=i;break;}
                    if(position<0)yield new ErrorType(id,new Origin.DeclaredOrigin(path.range()),List.of(diagnostics.emitRule(declaration,"ATTRIBUTE OF @ requires an argument of this function","ATTRIBUTE_ARGUMENT")));
                    // The parameter's own type must describe objects, structures, classes or an
                    // attribute path; errors in it pass without a second diagnostic.
                    TypeDescriptor argumentType=effectiveDescriptor(functionArgumentType(declaration,position));
                    if(!(argumentType instanceof ObjectArgumentType)&&!(argumentType instanceof StructureValueType)&&!(argumentType instanceof ClassValueType)&&!(argumentType instanceof AttributePathType)&&!(argumentType instanceof ErrorType))
                        diagnostics.emitRule(declaration,"ATTRIBUTE OF @ argument must describe objects, classes or an attribute path","ATTRIBUTE_ARGUMENT_TYPE");
                    owner=Optional.of(new AttributePathType.Argument(context,position));
                }
                // An owner class expression is built in the scope of the declaration's owner, or
                // in the context itself when there is none. When present, it takes the place of
                // the argument owner in the result.
                Optional<ExpressionBindings.ExpressionResult>ownerClass=path.ownerClass().map(e->expressions.get().buildExpression(e,index.byId(context).orElseThrow().owner().orElse(context)));
                List<TypeId>restrictions=path.restrictions().stream().map(t->buildType(t,context,source)).toList();
                if(ownerClass.isPresent()&&!(effectiveDescriptor(ownerClass.orElseThrow().typeId()) instanceof ClassValueType))diagnostics.emitRule(index.byId(context).orElseThrow(),"ATTRIBUTE OF requires a class-valued attribute path","ATTRIBUTE_PATH_TYPE");
                yield new AttributePathType(id,new Origin.DeclaredOrigin(path.range()),ownerClass.isPresent()?Optional.of(new AttributePathType.ClassAttribute(ownerClass.orElseThrow().id())):owner,restrictions);}
            // Structure-valued class types may name classes or structures; other class types may
            // name classes, associations or views.
            case ClassValueTypeSyntax classValue->{List<DiagnosticId>errors=new ArrayList<>();List<SymbolId>restrictions=new ArrayList<>();Set<SymbolKind>kinds=classValue.structureValue()?Set.of(SymbolKind.CLASS,SymbolKind.STRUCTURE):Set.of(SymbolKind.CLASS,SymbolKind.ASSOCIATION,SymbolKind.VIEW);
                // Each bound restriction is added after its inheritance chain is walked with a
                // checkpoint per step; the visited set stops the walk on a cycle.
                for(NameSyntax name:classValue.restrictions())names.bindTarget(index.byId(context).orElseThrow(),name,kinds,ReferenceUsage.TYPE_USE,errors).ifPresent(restrictionTarget->{Set<SymbolId>visited=new HashSet<>();for(SymbolId current=restrictionTarget;current!=null&&visited.add(current);current=inheritance.objectInheritanceBase(current).orElse(null))work.checkpoint();restrictions.add(restrictionTarget);});
                yield errors.isEmpty()?new ClassValueType(id,new Origin.DeclaredOrigin(classValue.range()),classValue.structureValue(),restrictions):new ErrorType(id,new Origin.DeclaredOrigin(classValue.range()),errors);}
            case ObjectArgumentTypeSyntax object->buildObjectArgumentType(id,object,context);
            // A predefined metadata class is looked up first and recorded as a reference; only
            // when there is none is the name bound as an ordinary CLASS.
            case MetaObjectTypeSyntax meta->{DeclInfo declaration=index.byId(context).orElseThrow();Optional<SymbolId>target=meta.target().flatMap(t->{
                Optional<SymbolId>predefined=metadata.predefined(declaration,t.text(),Set.of(SymbolKind.CLASS));
                if(predefined.isPresent())references.recordReference(declaration,t,predefined.get(),ReferenceUsage.TYPE_USE);
                return predefined.isPresent()?predefined:names.bindTarget(declaration,t,Set.of(SymbolKind.CLASS),ReferenceUsage.TYPE_USE,new ArrayList<>());
            });
                // The target must specialise INTERLIS.METAOBJECT; ensureBases runs first, so base
                // links exist before the check.
                target.ifPresent(idTarget->{metadata.ensureBases(idTarget);SymbolId root=metadata.predefined(declaration,"INTERLIS.METAOBJECT",Set.of(SymbolKind.CLASS)).orElseThrow();if(!TypeCompatibility.specializes(idTarget,root,state::baseOf))diagnostics.emitRule(declaration,"METAOBJECT OF requires a metadata class","PARAMETER_METAOBJECT_TARGET");});yield new MetaObjectType(id,new Origin.DeclaredOrigin(meta.range()),target);}
            case LineTypeSyntax line->lineForms.buildType(id,line,index.byId(context).orElseThrow());
            case FormattedTypeSyntax formatted->formats.buildFormattedType(id,formatted,context);
            // Errors in the numeric syntax itself end the build early. Otherwise the range is
            // built, its unit is validated, and any error collected along the way gives an
            // ErrorType.
            case NumericTypeSyntax numeric->{ArrayList<DiagnosticId>invalid=new ArrayList<>(units.numericErrors(numeric,index.byId(context).orElseThrow()));if(!invalid.isEmpty())yield new ErrorType(id,new Origin.DeclaredOrigin(numeric.range()),invalid);
                NumericRange range=metadata.numeric(numeric,index.byId(context).orElseThrow(),invalid);units.validateNumericUnit(range,index.byId(context).orElseThrow(),numeric.range(),invalid);
                yield invalid.isEmpty()?new NumericType(id,new Origin.DeclaredOrigin(numeric.range()),range):new ErrorType(id,new Origin.DeclaredOrigin(numeric.range()),invalid);}
            case EnumerationTypeSyntax enumeration->{DeclInfo declaration=index.byId(context).orElseThrow();TypeDescriptor inherited=null;
                // An EXTENDED enumeration attribute merges with the type of the same-named
                // attribute in the owner's base; when there is no base attribute, it is checked as
                // a new enumeration.
                if(declaration.kind()==SymbolKind.ATTRIBUTE&&declaration.modifiers().contains(Modifier.EXTENDED)){SymbolId owner=declaration.owner().orElse(null);AttributeSymbol baseAttribute=owner==null?null:inheritance.findBaseAttribute(state.baseOf(owner),declaration.name());if(baseAttribute!=null)inherited=effectiveDescriptor(baseAttribute.declaredType());}
                // A domain enumeration gets an empty placeholder with no base. finishDomainType
                // replaces it under the same id once the base domain is known.
                yield declaration.kind()==SymbolKind.DOMAIN?new EnumerationType(id,new Origin.DeclaredOrigin(enumeration.range()),List.of(),enumeration.ordered(),enumeration.circular(),enumeration.finalSubtrees(),Optional.empty(),false):effectiveEnumeration(id,enumeration,inherited,declaration);}
            case DomainReferenceSyntax reference->{DeclInfo declaration=index.byId(context).orElseThrow();ArrayList<DiagnosticId>errors=new ArrayList<>();Optional<SymbolId>target=names.bindTarget(declaration,reference.name(),Set.of(SymbolKind.DOMAIN,SymbolKind.STRUCTURE),ReferenceUsage.TYPE_USE,errors);
                // The name may bind to a domain or a structure. Its kind comes from the source
                // declaration when there is one, otherwise from the existing symbol.
                if(target.isEmpty())yield new ErrorType(id,new Origin.DeclaredOrigin(reference.range()),errors);SymbolId selected=target.orElseThrow();Optional<DeclInfo>sourceDeclaration=index.byId(selected);SymbolKind kind=sourceDeclaration.map(DeclInfo::kind).orElseGet(()->state.symbol(selected).kind());
                // A structure name gives a structure value type; a domain name forces the domain's
                // type first, so the reference can be followed.
                if(kind==SymbolKind.STRUCTURE)yield new StructureValueType(id,new Origin.DeclaredOrigin(reference.range()),Optional.of(selected),List.of());sourceDeclaration.ifPresent(this::domainType);yield new DomainReferenceType(id,new Origin.DeclaredOrigin(reference.range()),selected);}
            case ReferenceTypeSyntax reference->{DeclInfo declaration=index.byId(context).orElseThrow();
                // ANYCLASS leaves the primary target empty. Restrictions are then not checked
                // against a target, but still bound.
                Optional<SymbolId>target=reference.target().text().equals("ANYCLASS")?Optional.empty():Optional.of(declarations.get().bindObjectTarget(declaration,reference.target(),ReferenceUsage.TYPE_USE));
                List<SymbolId>restrictions=reference.restrictions().stream().map(restrictionName->declarations.get().bindObjectTarget(declaration,restrictionName,ReferenceUsage.TYPE_USE)).toList();
                for(SymbolId restriction:restrictions){work.checkpoint();if(target.isPresent()&&!inheritance.targetSpecializes(restriction,target.orElseThrow()))diagnostics.emitRule(declaration,"reference restriction must specialize its primary target","REFERENCE_TARGET_RESTRICTION");}
                yield new ReferenceType(id,new Origin.DeclaredOrigin(reference.range()),target,restrictions,reference.external());}
            // Under INTERLIS 2.3 a collection element must be a structure value, unless it is
            // already an error.
            case CollectionTypeSyntax collection->{TypeId element=buildType(collection.elementType(),context,source);if(index.byId(context).orElseThrow().language()==LanguageVersion.ILI23&&!(effectiveDescriptor(element) instanceof StructureValueType)&&!(effectiveDescriptor(element) instanceof ErrorType))diagnostics.emitRule(index.byId(context).orElseThrow(),"INTERLIS 2.3 collections require structure elements","COLLECTION_ELEMENT_VERSION");
                yield new CollectionType(id,new Origin.DeclaredOrigin(collection.range()),collection.collectionKind(),collection.cardinality(),element);}
            // Each axis is checked like a numeric type; any axis error makes the whole coordinate
            // an ErrorType.
            case CoordinateTypeSyntax coordinate->{List<DiagnosticId>invalid=new ArrayList<>();for(NumericTypeSyntax axis:coordinate.axes())invalid.addAll(units.numericErrors(axis,index.byId(context).orElseThrow()));if(!invalid.isEmpty())yield new ErrorType(id,new Origin.DeclaredOrigin(coordinate.range()),invalid);
                ArrayList<NumericRange>axes=new ArrayList<>();for(NumericTypeSyntax axis:coordinate.axes()){NumericRange range=metadata.numeric(axis,index.byId(context).orElseThrow(),invalid);units.validateNumericUnit(range,index.byId(context).orElseThrow(),axis.range(),invalid);axes.add(range);}
                yield invalid.isEmpty()?new CoordinateType(id,new Origin.DeclaredOrigin(coordinate.range()),coordinate.dimensions(),axes,coordinate.multiCoordinate(),coordinate.referenceSystem(),coordinate.rotation()):new ErrorType(id,new Origin.DeclaredOrigin(coordinate.range()),invalid);}
            case UnsupportedTypeSyntax unsupported->{
                // Only a missing attribute or function return type is blamed on syntax errors; any
                // other unsupported construct gets its own unsupported diagnostic.
                if(!unsupported.featureId().equals("MISSING_ATTRIBUTE_TYPE")&&!unsupported.featureId().equals("MISSING_FUNCTION_RETURN_TYPE")){
                    DiagnosticId diagnostic=diagnostics.emitUnsupported(source,unsupported.range(),unsupported.featureId(),unsupported.construct());
                    yield new ErrorType(id,new Origin.DeclaredOrigin(unsupported.range()),List.of(diagnostic));
                }
                // a missing type is blamed on the closest syntax error in the same source revision
                DiagnosticId cause=null;int distance=Integer.MAX_VALUE;
                // Distance runs from a syntax error's start to the end of the missing range, and
                // only errors in the same source and revision count. Example: the range ends at
                // 120 and errors start at 118 and 130, giving distances 2 and 10, so the first is
                // chosen. Ties keep the earlier error.
                for(Diagnostic diagnostic:diagnostics.syntaxErrors()){work.checkpoint();SourceRange range=diagnostic.primaryRange().orElse(null);if(range==null||!range.source().equals(unsupported.range().source())||!range.revision().equals(unsupported.range().revision()))continue;int candidate=Math.abs(range.startOffset()-unsupported.range().endOffset());if(candidate<distance){distance=candidate;cause=diagnostic.id();}}
                // With no syntax error nearby, a new SOURCE_MISSING_TYPE diagnostic becomes the
                // cause.
                if(cause==null)cause=diagnostics.emitRule(index.byId(context).orElseThrow(),"attribute type is missing","SOURCE_MISSING_TYPE",unsupported.range());
                yield new ErrorType(id,new Origin.DeclaredOrigin(unsupported.range()),List.of(cause));
            }
        };state.defineType(type);return id;
    }

    /**
     * Binds the optional base and each restriction as object targets, and requires every
     * restriction to specialise the base through the base chain. Binding failures and
     * specialisation errors are collected, and any of them turns the whole type into an ErrorType.
     */
    private TypeDescriptor buildObjectArgumentType(TypeId id,ObjectArgumentTypeSyntax syntax,SymbolId context){
        DeclInfo owner=index.byId(context).orElseThrow();List<DiagnosticId>errors=new ArrayList<>();List<SymbolId>restrictions=new ArrayList<>();
        Optional<SymbolId>base=syntax.base().flatMap(name->declarations.get().bindObjectTarget(owner,name,errors));
        for(NameSyntax name:syntax.restrictions()){
            work.checkpoint();Optional<SymbolId>restriction=declarations.get().bindObjectTarget(owner,name,errors);restriction.ifPresent(restrictions::add);
            if(base.isPresent()&&restriction.isPresent()&&!TypeCompatibility.specializes(restriction.get(),base.get(),state::baseOf))
                errors.add(diagnostics.emit(DiagnosticDraft.of(new DiagnosticCode("ILI-SEM-0005"),Severity.ERROR,Phase.TYPE_CHECKING,"diagnostic.semantics.type").at(name.range()).argument(new DiagnosticArgument.TypeNameArgument("actual",name.text())).argument(new DiagnosticArgument.TypeNameArgument("expected","specialization of "+syntax.base().orElseThrow().text()))));
        }
        Origin origin=new Origin.DeclaredOrigin(syntax.range());
        return errors.isEmpty()?new ObjectArgumentType(id,origin,base,restrictions,syntax.objects()):new ErrorType(id,origin,errors);
    }

    /**
     * Creates a standalone ErrorType for a construct that has no type syntax, with a synthetic
     * MISSING_TYPE origin and an unsupported-feature diagnostic that names the feature.
     */
    TypeId errorType(SourceId source,SourceRange range,String feature) {
        TypeId id=nextTypeId();DiagnosticId diagnostic=diagnostics.emitUnsupported(source,range,feature,feature);
        state.defineType(new ErrorType(id,new Origin.SyntheticOrigin(SyntheticReason.MISSING_TYPE,Optional.of(range)),List.of(diagnostic)));return id;
    }

    TypeId builtinBoolean(LanguageVersion language) {
        // Every request for the same language returns the same TypeId.
        return booleanTypes.computeIfAbsent(language,version->{TypeId id=nextTypeId();state.defineType(new BooleanType(id,new Origin.PredefinedOrigin(version,"BOOLEAN")));return id;});
    }
    TypeId nextTypeId(){return state.nextTypeId();}

    /**
     * Types that TypeCompatibility treats as undefined also count as boolean, so they pass this
     * test.
     */
    boolean isBoolean(TypeId typeId) {
        TypeDescriptor type = effectiveDescriptor(typeId);
        return type instanceof BooleanType || TypeCompatibility.isUndefined(type);
    }

    /**
     * As with isBoolean, undefined types pass as numeric.
     */
    boolean isNumeric(TypeId typeId) {
        TypeDescriptor type = effectiveDescriptor(typeId);
        return type instanceof NumericType || TypeCompatibility.isUndefined(type);
    }

    /**
     * Follows domain reference aliases to the descriptor they name. It stops at the first
     * non-reference, at a domain with no bound type (returning that reference), or at an id seen
     * before (a cycle), where the reference reached is returned.
     */
    TypeDescriptor effectiveDescriptor(TypeId typeId) {
        TypeDescriptor descriptor = state.type(typeId);
        Set<TypeId> seen = new HashSet<>();
        while (descriptor instanceof DomainReferenceType reference && seen.add(descriptor.id())) {
            work.checkpoint();
            TypeId target = state.declaredType(reference.targetDomain());
            if (target == null) {
                return descriptor;
            }
            descriptor = state.type(target);
        }
        return descriptor;
    }

    /**
     * Short display name: ENUMVAL or ENUMTREEVAL for enum arguments, the text kind with its length
     * for text (for example NAME*255), otherwise the descriptor kind, or UNKNOWN when there is no
     * descriptor.
     */
    String typeName(TypeId id) {
        TypeDescriptor descriptor = effectiveDescriptor(id);
        if (descriptor instanceof EnumArgumentType argument) {
            return argument.treeValues() ? "ENUMTREEVAL" : "ENUMVAL";
        }
        if (descriptor instanceof TextType text) {
            return text.textKind().name() + (text.maxLength().isPresent() ? "*" + text.maxLength().getAsInt() : "");
        }
        return descriptor == null ? "UNKNOWN" : descriptor.kind().name();
    }

    /**
     * Numeric types are shown by their bounds and unit. Example: a minimum of 0 with no maximum
     * and unit m gives "0..* [m]". With neither bound the name is "NUMERIC". Every other type uses
     * typeName.
     */
    String assignmentTypeName(TypeId id) {
        if (effectiveDescriptor(id) instanceof NumericType numeric) {
            NumericRange range = numeric.range();
            String bounds = range.minimum().isEmpty() && range.maximum().isEmpty()
                    ? "NUMERIC"
                    : range.minimum().map(DecimalLiteral::lexeme).orElse("*") + ".."
                            + range.maximum().map(DecimalLiteral::lexeme).orElse("*");
            return bounds + range.unit().map(units::extensionUnit).map(unit -> " [" + unit.name().value() + "]").orElse("");
        }
        return typeName(id);
    }

    void buildEffectiveTypes(){
        // Stores an EffectiveType for every declared binding, in the graph's build order.
        for(Map.Entry<SymbolId,TypeId> entry:state.declaredTypesInBuildOrder()){work.checkpoint();state.setEffectiveType(entry.getKey(),effectiveType(entry.getValue()));}
    }

    /**
     * Follows aliases through each target's DomainSymbol and records every target domain in
     * aliasPath. Example: A references B, B references C, and C is numeric: aliasPath is [B, C]
     * and the resolved id is C's type. A target without a DomainSymbol is still recorded but ends
     * the walk at the reference.
     */
    private EffectiveType effectiveType(TypeId declared){
        List<SymbolId>aliasPath=new ArrayList<>();TypeId current=declared;Set<TypeId>seen=new HashSet<>();
        while(true){
            work.checkpoint();TypeDescriptor descriptor=state.type(current);
            if(descriptor instanceof DomainReferenceType reference&&seen.add(current)){aliasPath.add(reference.targetDomain());Symbol symbol=state.symbol(reference.targetDomain());if(symbol instanceof DomainSymbol domain){current=domain.typeId();continue;}}
            return new EffectiveType(declared,current,aliasPath);
        }
    }
    /**
     * Null for declarations whose type was not INFERRED or has not been resolved yet.
     */
    List<ExpressionId>inferredDerivations(SymbolId declaration){
        return inferredDerivations.get(declaration);
    }
    /**
     * Thin pass-throughs to the graph, for callers that write types through this binding.
     */
    void defineType(TypeDescriptor type){state.defineType(type);}
    void replaceType(TypeDescriptor type){state.replaceType(type);}

    void bindDeclaredType(SymbolId symbol,TypeId type){state.bindDeclaredType(symbol,type);}
    /**
     * Delegates straight to the graph's counter.
     */
    int nextTypeSequence(){return state.nextTypeSequence();}
}
