/*
 * Builds the semantic symbol for a graphic declaration and its drawing rules, then later checks
 * that each rule assigns the signature parameters it needs. build resolves the base graphic and
 * the basis class or view, inheriting the basis when none is declared, and merges inherited and
 * local drawing rules by name. Each rule resolves its signature class, builds its clauses, and
 * type-checks every assigned value against the matching parameter. validateDependencies must run
 * after all graphics are built: it flattens each rule's inherited clauses into assignment contexts
 * and checks responsible classes, mandatory parameters and topic dependencies. The building set
 * and contexts map are the state shared across calls.
 */
package guru.interlis.compiler.internal;

import guru.interlis.model.ClassSymbol;
import guru.interlis.model.DrawingRuleSymbol;
import guru.interlis.model.EnumerationType;
import guru.interlis.model.EnumerationValue;
import guru.interlis.model.ExpressionId;
import guru.interlis.model.ExpressionTypeState;
import guru.interlis.model.GraphicSymbol;
import guru.interlis.model.MetaObjectSymbol;
import guru.interlis.model.MetaObjectType;
import guru.interlis.model.Modifier;
import guru.interlis.model.ParameterSymbol;
import guru.interlis.model.ReferenceUsage;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolHeader;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.TopicSymbol;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypedExpression;
import guru.interlis.model.internal.TypeCompatibility;
import guru.interlis.syntax.ExpressionSyntax;
import guru.interlis.syntax.GraphicDeclarationSyntax;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

final class GraphicBuilder {
    private final SemanticGraphRead.Symbols state; private final SemanticWork work; private final IndexedDeclarations index; private final SemanticDiagnostics diagnostics;
    private final NameBindings names; private final MetadataBindings metadata; private final InheritanceBindings inheritance;
    private final Supplier<ExpressionBindings> expressions;
    private final TypeBindings typeBindings; private final ReferenceBindings references; private final TopicBindings topics;
    private final Function<DeclInfo, SymbolHeader> symbolHeader; private final Function<DeclInfo, Symbol> ensureSymbol; private final Function<SymbolId, SymbolId> scopeRoot;
    /**
     * building holds graphics whose build is still running, so reaching one again through its base
     * chain is reported as a cycle; contexts maps a graphic or one of its drawing rules to the
     * graphic's bound basis.
     */
    private final Set<SymbolId> building=new HashSet<>(); private final Map<SymbolId,SymbolId> contexts=new HashMap<>();

    GraphicBuilder(SemanticGraphRead.Symbols state, SemanticWork work, IndexedDeclarations index, SemanticDiagnostics diagnostics, NameBindings names, MetadataBindings metadata,
            InheritanceBindings inheritance, Supplier<ExpressionBindings> expressions, TypeBindings typeBindings, ReferenceBindings references, TopicBindings topics,
            Function<DeclInfo, SymbolHeader> symbolHeader, Function<DeclInfo, Symbol> ensureSymbol, Function<SymbolId, SymbolId> scopeRoot) {
        this.state=state; this.work=work; this.index=index; this.diagnostics=diagnostics; this.names=names; this.metadata=metadata; this.inheritance=inheritance;
        this.expressions=expressions; this.typeBindings=typeBindings; this.references=references; this.topics=topics; this.symbolHeader=symbolHeader;
        this.ensureSymbol=ensureSymbol; this.scopeRoot=scopeRoot;
    }

    /**
     * Returns the basis recorded for a graphic or drawing rule during build, or the owner itself
     * when none was recorded, for example for a graphic whose basis failed to bind.
     */
    SymbolId context(SymbolId owner){ return contexts.getOrDefault(owner, owner); }

    GraphicSymbol build(DeclInfo decl){
        GraphicDeclarationSyntax syntax=(GraphicDeclarationSyntax)decl.syntax();
        // A second add fails only while this graphic's build is still on the call stack, because
        // ensureSymbol on a base can lead back here; an empty graphic is returned so the recursion
        // stops.
        if(!building.add(decl.id())){ diagnostics.emitRule(decl,"cyclic graphic inheritance","GRAPHIC_CYCLE"); return new GraphicSymbol(symbolHeader.apply(decl),Optional.empty(),Optional.empty(),List.of(),List.of(),List.of()); }
        Optional<SymbolId> base=syntax.baseGraphic().flatMap(n->names.bindTarget(decl,n,Set.of(SymbolKind.GRAPHIC),ReferenceUsage.BASE_TYPE,new ArrayList<>(),false));
        // ensureSymbol may build the parent graphic recursively, so its basis, selections and
        // effective rules are complete before they are read below.
        GraphicSymbol parent=base.map(id->(GraphicSymbol)ensureSymbol.apply(index.byId(id).orElseThrow())).orElse(null);
        Optional<SymbolId> basis=syntax.basis().flatMap(n->names.bindTarget(decl,n,Set.of(SymbolKind.CLASS,SymbolKind.VIEW),ReferenceUsage.TYPE_USE,new ArrayList<>(),false));
        // A graphic without its own basis takes the parent's basis, so only a root graphic with no
        // basis triggers the GRAPHIC_BASIS error.
        if(basis.isEmpty() && parent!=null) basis=parent.basis();
        if(basis.isEmpty()) diagnostics.emitRule(decl,"graphic requires a bound class or view basis","GRAPHIC_BASIS");
        if(parent!=null){
            if(parent.header().has(Modifier.FINAL)) diagnostics.emitRule(decl,"cannot extend FINAL graphic","GRAPHIC_FINAL");
            // ensureBases runs first so the base links that specializes follows through
            // state::baseOf exist for the declared basis.
            if(basis.isPresent() && parent.basis().isPresent()){ metadata.ensureBases(basis.get()); if(!TypeCompatibility.specializes(basis.get(),parent.basis().get(),state::baseOf)) diagnostics.emitRule(decl,"graphic basis must specialize inherited basis","GRAPHIC_BASIS"); }
        }
        if(syntax.endName().filter(n->!n.equals(decl.name())).isPresent()) diagnostics.emitRule(decl,"graphic END name mismatch","GRAPHIC_END_NAME");
        // The basis is built and recorded before the rules are processed, so context() already
        // returns it while rule expressions are bound.
        basis.ifPresent(b->{ index.byId(b).ifPresent(ensureSymbol::apply); contexts.put(decl.id(),b); });
        // Inherited selection conditions come first and local ones are appended; none are
        // replaced.
        List<ExpressionId> selections=new ArrayList<>(parent==null?List.of():parent.selections());
        for(ExpressionSyntax selection:syntax.selections()) selections.add(condition(decl,selection));
        // The map is keyed by rule name and keeps insertion order: with parent rules A and B and
        // local rules B and C, B's slot is overwritten in place, giving A, B', C.
        LinkedHashMap<String,SymbolId> effective=new LinkedHashMap<>(); if(parent!=null) for(SymbolId id:parent.effectiveRules()) effective.put(state.symbol(id).name().value(),id);
        List<SymbolId> local=new ArrayList<>(); Set<String> names=new HashSet<>();
        // A duplicate name is reported but still built, and it then sees the earlier local rule of
        // that name as its inherited rule.
        for(DeclInfo child:index.children(decl.id())){ work.checkpoint(); basis.ifPresent(b->contexts.put(child.id(),b)); if(!names.add(child.name())) diagnostics.emitRule(child,"duplicate drawing rule","GRAPHIC_RULE_NAME");
            // The rule is defined right away because a later rule of the same name reads it back
            // through state.symbol as its parent.
            DrawingRuleSymbol rule=rule(child,Optional.ofNullable(effective.get(child.name()))); state.defineSymbol(rule); local.add(rule.id()); effective.put(child.name(),rule.id()); }
        // Only non-abstract graphics are checked, with one diagnostic for each abstract rule left
        // in the effective set, whether it was inherited or local.
        if(!decl.modifiers().contains(Modifier.ABSTRACT)) for(SymbolId id:effective.values()){ DrawingRuleSymbol r=(DrawingRuleSymbol)state.symbol(id); if(r.header().has(Modifier.ABSTRACT)) diagnostics.emitRule(decl,"concrete graphic retains abstract drawing rule","GRAPHIC_ABSTRACT_RULE"); }
        GraphicSymbol result=new GraphicSymbol(symbolHeader.apply(decl),base,basis,selections,local,List.copyOf(effective.values()));
        // Removing the id lets later builds of the same declaration proceed without a false cycle;
        // the early cycle return leaves removal to the outer call.
        base.ifPresent(b->inheritance.bindBase(decl.id(),b)); building.remove(decl.id()); return result;
    }

    /**
     * The id is returned even when binding failed, and the Boolean check is skipped on error so a
     * broken expression gets no second diagnostic.
     */
    private ExpressionId condition(DeclInfo decl, ExpressionSyntax syntax){ ExpressionBindings.ExpressionResult result=expressions.get().buildBooleanExpression(syntax,decl.id()); if(!result.error() && !typeBindings.isBoolean(result.typeId())) diagnostics.emitRule(decl,"graphic condition must be Boolean","GRAPHIC_CONDITION"); return result.id(); }

    private DrawingRuleSymbol rule(DeclInfo decl, Optional<SymbolId> inherited){
        GraphicDeclarationSyntax.Rule syntax=(GraphicDeclarationSyntax.Rule)decl.syntax(); DrawingRuleSymbol parent=inherited.map(id->(DrawingRuleSymbol)state.symbol(id)).orElse(null);
        // An override must both have an inherited rule of the same name and carry EXTENDED; either
        // one without the other is reported.
        if(inherited.isPresent()!=decl.modifiers().contains(Modifier.EXTENDED)) diagnostics.emitRule(decl,"drawing-rule override requires inherited rule and EXTENDED","GRAPHIC_RULE_OVERRIDE");
        if(parent!=null && parent.header().has(Modifier.FINAL)) diagnostics.emitRule(decl,"cannot override FINAL rule","GRAPHIC_RULE_FINAL");
        Optional<SymbolId> signature=syntax.signatureClass().flatMap(n->names.bindTarget(decl,n,Set.of(SymbolKind.CLASS),ReferenceUsage.TYPE_USE,new ArrayList<>(),false));
        // A rule that names no signature class inherits the overridden rule's class, so only
        // abstract rules may end up with none.
        if(signature.isEmpty() && parent!=null) signature=parent.signatureClass();
        if(signature.isEmpty() && !decl.modifiers().contains(Modifier.ABSTRACT)) diagnostics.emitRule(decl,"concrete drawing rule requires signature class","GRAPHIC_SIGNATURE");
        // ensureBuilt completes the signature class's base chain first, since specializes walks it
        // through baseOf; the INTERLIS.SIGN lookup is expected to succeed.
        signature.ifPresent(id->{ ensureBuilt(id); SymbolId sign=metadata.predefined(decl,"INTERLIS.SIGN",Set.of(SymbolKind.CLASS)).orElseThrow(); if(!TypeCompatibility.specializes(id,sign,state::baseOf)) diagnostics.emitRule(decl,"drawing rule requires a SIGN class","GRAPHIC_SIGNATURE"); if(parent!=null && parent.signatureClass().isPresent() && !TypeCompatibility.specializes(id,parent.signatureClass().get(),state::baseOf)) diagnostics.emitRule(decl,"drawing signature must specialize base signature","GRAPHIC_SIGNATURE"); });
        List<DrawingRuleSymbol.Clause> clauses=new ArrayList<>();
        for(GraphicDeclarationSyntax.Clause clause:syntax.clauses()){ work.checkpoint(); Optional<ExpressionId> condition=clause.condition().map(e->condition(decl,e)); List<DrawingRuleSymbol.Assignment> assignments=new ArrayList<>();
            // Parameters are looked up by name on the signature class, and the reference is
            // recorded even when unresolved so the use is still tracked.
            for(GraphicDeclarationSyntax.Assignment assignment:clause.assignments()){ Optional<SymbolId> parameter=signature.flatMap(sig->metadata.parameter(sig,assignment.parameter().text())); references.recordReference(decl,assignment.parameter(),parameter.orElse(null),ReferenceUsage.EXPRESSION);
                if(parameter.isEmpty()) diagnostics.emitRule(decl,"unknown signature parameter: "+assignment.parameter().text(),"GRAPHIC_PARAMETER");
                // The value is built even for an unknown parameter; with an empty parameter there
                // is no expected type, so its type checks are skipped.
                assignments.add(new DrawingRuleSymbol.Assignment(assignment.range(),parameter,value(decl,parameter,assignment.value()))); }
            clauses.add(new DrawingRuleSymbol.Clause(clause.range(),condition,assignments)); }
        return new DrawingRuleSymbol(symbolHeader.apply(decl),signature,inherited,clauses);
    }

    /**
     * Builds the class and each ancestor through baseOf until the chain ends; the seen set stops
     * the walk if the base links form a loop.
     */
    private void ensureBuilt(SymbolId id){ Set<SymbolId> seen=new HashSet<>(); for(SymbolId it=id; it!=null && seen.add(it); it=state.baseOf(it)){ work.checkpoint(); index.byId(it).ifPresent(ensureSymbol::apply); } }

    /**
     * Walks from owner up its base chain, so a parameter redefined in a subclass shadows the
     * ancestor's of the same name through putIfAbsent, and subclass parameters come first.
     */
    private List<SymbolId> parameters(SymbolId owner){
        LinkedHashMap<String,SymbolId> result=new LinkedHashMap<>(); Set<SymbolId> seen=new HashSet<>();
        for(SymbolId it=owner; it!=null && seen.add(it); it=state.baseOf(it)){ work.checkpoint(); Symbol s=state.symbol(it); if(s instanceof ClassSymbol c) for(SymbolId member:c.members()) if(state.symbol(member) instanceof ParameterSymbol p) result.putIfAbsent(p.name().value(),member); }
        return List.copyOf(result.values());
    }

    /**
     * Recurses into the overridden rule before adding this rule's own clauses, so base clauses
     * come first: a base with c1 and an override with c2 yields c1, c2; seen stops loops.
     */
    private void clauses(DrawingRuleSymbol rule, List<DrawingRuleSymbol.Clause> result, Set<SymbolId> seen){ if(!seen.add(rule.id())) return; work.checkpoint(); rule.overrides().ifPresent(id->clauses((DrawingRuleSymbol)state.symbol(id),result,seen)); result.addAll(rule.clauses()); }

    // Unconditional assignments alone, with each conditional clause, and with an earlier Sign-assigning clause where the clause assigns no Sign.
    private Set<List<DrawingRuleSymbol.Assignment>> assignmentContexts(DrawingRuleSymbol rule){ List<DrawingRuleSymbol.Clause> clauses=new ArrayList<>(); clauses(rule,clauses,new HashSet<>()); Set<List<DrawingRuleSymbol.Assignment>> result=new LinkedHashSet<>(); result.add(assignmentContext(clauses,-1,-1)); for(int i=0;i<clauses.size();i++){ work.checkpoint(); if(clauses.get(i).condition().isEmpty()) continue; result.add(assignmentContext(clauses,i,-1)); if(hasSign(clauses.get(i))) continue; for(int j=0;j<i;j++){ work.checkpoint(); if(clauses.get(j).condition().isPresent() && hasSign(clauses.get(j))) result.add(assignmentContext(clauses,j,i)); } } return result; }

    /**
     * A clause counts as assigning Sign only when an assignment resolved to a parameter whose name
     * is exactly Sign.
     */
    private boolean hasSign(DrawingRuleSymbol.Clause clause){ for(DrawingRuleSymbol.Assignment assignment:clause.assignments()){ work.checkpoint(); if(assignment.parameter().map(state::symbol).filter(p->p.name().value().equals("Sign")).isPresent()) return true; } return false; }

    /**
     * Unconditional clauses are always applied, conditional ones only at index first or second (-1
     * selects none), and a later assignment to the same parameter name replaces an earlier one.
     * For example, with U(Sign=a) and C1(Sign=b, Size=1) and first=1, the context is Sign=b,
     * Size=1. Assignments with an unresolved parameter are dropped.
     */
    private List<DrawingRuleSymbol.Assignment> assignmentContext(List<DrawingRuleSymbol.Clause> clauses, int first, int second){ Map<String,DrawingRuleSymbol.Assignment> values=new LinkedHashMap<>(); for(int i=0;i<clauses.size();i++){ work.checkpoint(); DrawingRuleSymbol.Clause clause=clauses.get(i); if(clause.condition().isPresent() && i!=first && i!=second) continue; for(DrawingRuleSymbol.Assignment assignment:clause.assignments()){ work.checkpoint(); assignment.parameter().ifPresent(parameter->values.put(state.symbol(parameter).name().value(),assignment)); } } return List.copyOf(values.values()); }

    /**
     * Collects meta-object ids from a value, recursing through every ACCORDING case; expression
     * values and unresolved objects add nothing.
     */
    private void objects(DrawingRuleSymbol.Value value,Set<SymbolId> result){ work.checkpoint(); if(value instanceof DrawingRuleSymbol.MetaObjectValue object) object.object().ifPresent(result::add); else if(value instanceof DrawingRuleSymbol.AccordingValue according) for(DrawingRuleSymbol.EnumAssignment entry:according.cases()) objects(entry.value(),result); }

    private void responsibility(DeclInfo decl, DrawingRuleSymbol rule){
        // Abstract rules and rules without a signature class are skipped, since they need not
        // assign a full signature.
        if(rule.signatureClass().isEmpty() || rule.header().has(Modifier.ABSTRACT)) return;
        SymbolId declared=rule.signatureClass().orElseThrow(); Set<List<DrawingRuleSymbol.Assignment>> contexts=assignmentContexts(rule); Set<String> assigned=new HashSet<>();
        // assigned is the union over all contexts, so a parameter set in any clause counts as
        // assigned; every assignment here has a parameter because assignmentContext drops
        // unresolved ones.
        for(List<DrawingRuleSymbol.Assignment> context:contexts) for(DrawingRuleSymbol.Assignment assignment:context){ work.checkpoint(); assigned.add(state.symbol(assignment.parameter().orElseThrow()).name().value()); }
        // Sign must be assigned in at least one context; other mandatory parameters are checked
        // per responsible class in checkContext.
        if(!assigned.contains("Sign")) diagnostics.emitRule(decl,"missing signature parameter: Sign","GRAPHIC_PARAMETER_MISSING");
        for(List<DrawingRuleSymbol.Assignment> used:contexts) checkContext(decl,declared,used,assigned);
    }

    private void checkContext(DeclInfo decl, SymbolId declared, List<DrawingRuleSymbol.Assignment> used, Set<String> assigned){
        Set<SymbolId> signs=new LinkedHashSet<>(); boolean signExpression=false;
        for(DrawingRuleSymbol.Assignment assignment:used){ work.checkpoint(); Symbol original=state.symbol(assignment.parameter().orElseThrow());
            // When the declared signature class redefines a parameter under the same name and
            // gives it a meta-object type, the value is checked again against that redefinition.
            metadata.parameter(declared,original.name().value()).filter(candidateId->!candidateId.equals(original.id())).map(state::symbol).map(ParameterSymbol.class::cast).filter(p->typeBindings.effectiveDescriptor(p.typeId()) instanceof MetaObjectType).ifPresent(p->checkValue(decl,p,assignment.value()));
            // Meta objects assigned to Sign are gathered, including those inside ACCORDING cases,
            // and signExpression notes whether Sign took a direct expression value.
            if(original.name().value().equals("Sign")){ objects(assignment.value(),signs); signExpression|=assignment.value() instanceof DrawingRuleSymbol.ExpressionValue; } }
        Set<SymbolId> responsibleClasses=new LinkedHashSet<>();
        // Each Sign object's class must be related to the declared signature class in either
        // direction; objects without a class are skipped, and mismatches add no responsible class.
        for(SymbolId object:signs){ work.checkpoint(); SymbolId actual=((MetaObjectSymbol)state.symbol(object)).objectClass().orElse(null); if(actual==null) continue; if(!specializes(actual,declared) && !specializes(declared,actual)){ diagnostics.emitRule(decl,"metadata object class does not match signature parameter","GRAPHIC_METAOBJECT_TYPE"); continue; }
            // The responsible class starts at the object's class and moves down to a parameter
            // owner lying between it and the declared class. For example, with declared C extends
            // B extends A, object class A and a parameter owned by B, B specializes A and C
            // specializes B, so B becomes responsible; an unrelated owner is reported.
            SymbolId responsible=actual; for(DrawingRuleSymbol.Assignment assignment:used){ work.checkpoint(); SymbolId owner=state.symbol(assignment.parameter().orElseThrow()).owner().orElseThrow(); if(specializes(responsible,owner)) continue; if(specializes(owner,responsible)&&specializes(declared,owner)) responsible=owner; else diagnostics.emitRule(decl,"signature parameter owner cannot determine a compatible responsible class","GRAPHIC_SIGNATURE_RESPONSIBILITY"); }
            responsibleClasses.add(responsible); }
        // A Sign given only by expression yields no object class, so the declared signature class
        // is taken as responsible.
        if(signs.isEmpty() && signExpression) responsibleClasses.add(declared);
        for(SymbolId className:responsibleClasses){ work.checkpoint();
            // Skips optional parameters other than Sign and anything assigned in some context; a
            // missing mandatory parameter, or a missing Sign, of the responsible class is
            // reported.
            for(SymbolId id:parameters(className)){ ParameterSymbol parameter=(ParameterSymbol)state.symbol(id); if(!parameter.mandatory()&&!parameter.name().value().equals("Sign")||assigned.contains(parameter.name().value()))continue; diagnostics.emitRule(decl,"missing signature parameter: "+parameter.name().value(),"GRAPHIC_PARAMETER_MISSING"); }
            // Each assignment is rechecked against the responsible class's parameter of the same
            // name when that is a different symbol. For non-Sign meta-object parameters without a
            // target class, each assigned object's class must specialize the responsible class.
            for(DrawingRuleSymbol.Assignment assignment:used){ work.checkpoint(); Symbol original=state.symbol(assignment.parameter().orElseThrow()); ParameterSymbol effective=metadata.parameter(className,original.name().value()).map(state::symbol).map(ParameterSymbol.class::cast).orElse((ParameterSymbol)original); if(!effective.id().equals(original.id())) checkValue(decl,effective,assignment.value()); if(!effective.name().value().equals("Sign") && typeBindings.effectiveDescriptor(effective.typeId()) instanceof MetaObjectType meta && meta.target().isEmpty()){ Set<SymbolId> targets=new LinkedHashSet<>(); objects(assignment.value(),targets); for(SymbolId object:targets){ work.checkpoint(); Optional<SymbolId> actual=((MetaObjectSymbol)state.symbol(object)).objectClass(); if(actual.isPresent() && !specializes(actual.orElseThrow(),className)) diagnostics.emitRule(decl,"metadata object class does not match signature parameter","GRAPHIC_METAOBJECT_TYPE"); } } }
        }
    }

    private boolean specializes(SymbolId actual,SymbolId base){ return TypeCompatibility.specializes(actual,base,state::baseOf); }

    /**
     * Dispatches on the kind of value: expressions are checked for MANDATORY and assignability,
     * meta objects against the parameter's target class, and ACCORDING values by recursing into
     * each case.
     */
    private void checkValue(DeclInfo decl, ParameterSymbol parameter, DrawingRuleSymbol.Value value){ work.checkpoint(); TypeDescriptor expected=typeBindings.effectiveDescriptor(parameter.typeId());
        if(value instanceof DrawingRuleSymbol.ExpressionValue expression){ TypedExpression actual=state.expression(expression.expression()); checkMandatoryValue(decl,parameter,actual); if(actual.typeState()!=ExpressionTypeState.ERROR && !expressions.get().valueAssignable(actual,expected.id())) diagnostics.emitRule(decl,"incompatible signature parameter assignment","GRAPHIC_PARAMETER_TYPE"); }
        else if(value instanceof DrawingRuleSymbol.MetaObjectValue object && expected instanceof MetaObjectType type){ Optional<SymbolId> actual=object.object().map(state::symbol).filter(MetaObjectSymbol.class::isInstance).map(MetaObjectSymbol.class::cast).flatMap(MetaObjectSymbol::objectClass); if(actual.isPresent()&&type.target().isPresent()&&!specializes(actual.orElseThrow(),type.target().orElseThrow())) diagnostics.emitRule(decl,"metadata object class does not match signature parameter","GRAPHIC_METAOBJECT_TYPE"); }
        else if(value instanceof DrawingRuleSymbol.AccordingValue according) for(DrawingRuleSymbol.EnumAssignment entry:according.cases()) checkValue(decl,parameter,entry.value());
    }

    /**
     * Reports a MANDATORY parameter given a value whose type is undefined, at the value's own
     * range; values already in error are skipped.
     */
    private void checkMandatoryValue(DeclInfo declaration,ParameterSymbol parameter,TypedExpression value){ if(parameter.mandatory()&&value.typeState()!=ExpressionTypeState.ERROR&&TypeCompatibility.isUndefined(typeBindings.effectiveDescriptor(value.typeId()))) diagnostics.emitRule(declaration,"MANDATORY signature parameter excludes undefined","GRAPHIC_PARAMETER_MANDATORY",value.range()); }

    private DrawingRuleSymbol.Value value(DeclInfo decl, Optional<SymbolId> parameter, GraphicDeclarationSyntax.Value syntax){
        // expected is null when the parameter did not resolve, which turns off every type check
        // below while the value is still built.
        TypeDescriptor expected=parameter.map(state::symbol).map(ParameterSymbol.class::cast).map(p->typeBindings.effectiveDescriptor(p.typeId())).orElse(null);
        // A meta object assigned to a non-meta-object parameter is reported; otherwise its class
        // must specialize the parameter's target, and the check is skipped when either class is
        // absent.
        if(syntax instanceof GraphicDeclarationSyntax.MetaObjectValue m){ Optional<SymbolId> target=metadata.objectReference(decl,m.object()); if(expected!=null&&!(expected instanceof MetaObjectType)) diagnostics.emitRule(decl,"metadata object assigned to an ordinary parameter","GRAPHIC_PARAMETER_TYPE"); if(expected instanceof MetaObjectType type){ Optional<SymbolId> required=type.target(); Optional<SymbolId> actual=target.map(state::symbol).filter(MetaObjectSymbol.class::isInstance).map(MetaObjectSymbol.class::cast).flatMap(MetaObjectSymbol::objectClass); if(actual.isPresent()&&required.isPresent()&&!TypeCompatibility.specializes(actual.get(),required.get(),state::baseOf)) diagnostics.emitRule(decl,"metadata object class does not match signature parameter","GRAPHIC_METAOBJECT_TYPE"); } return new DrawingRuleSymbol.MetaObjectValue(target); }
        // The expression is first adapted to the expected type through contextualValue, and the
        // MANDATORY and assignability checks run only when binding raised no error.
        if(syntax instanceof GraphicDeclarationSyntax.ExpressionValue e){ ExpressionBindings.ExpressionResult expression=expressions.get().buildExpression(e.expression(),decl.id()); if(expected!=null) expression=expressions.get().contextualValue(expression,expected.id(),decl.id()); if(!expression.error()&&parameter.isPresent()) checkMandatoryValue(decl,(ParameterSymbol)state.symbol(parameter.orElseThrow()),state.expression(expression.id())); if(expected!=null && !expression.error() && !typeBindings.assignable(expression.typeId(),expected.id())) diagnostics.emitRule(decl,"incompatible signature parameter assignment","GRAPHIC_PARAMETER_TYPE"); return new DrawingRuleSymbol.ExpressionValue(expression.id()); }
        GraphicDeclarationSyntax.AccordingValue according=(GraphicDeclarationSyntax.AccordingValue)syntax; ExpressionBindings.ExpressionResult selector=expressions.get().buildExpression(according.selector(),decl.id()); TypeDescriptor type=typeBindings.effectiveDescriptor(selector.typeId());
        // The selector is built without an expected type; when it is not an enumeration, cases are
        // still built but their node names go unchecked.
        if(!(type instanceof EnumerationType)) diagnostics.emitRule(decl,"ACCORDING requires an enumeration attribute","GRAPHIC_ENUM_SELECTOR");
        List<DrawingRuleSymbol.EnumAssignment> cases=new ArrayList<>();
        // The first name must be an enumeration value path; a range also needs an ordered
        // enumeration, a known last value with the same parent and no earlier position. For
        // example, a.x..a.z passes while a.x..b.y fails. Case values are built with the same
        // parameter even when invalid.
        for(GraphicDeclarationSyntax.EnumAssignment entry:according.cases()){ if(type instanceof EnumerationType enumeration){ List<String> paths=enumeration.values().stream().map(EnumerationValue::path).toList(); boolean valid=paths.contains(entry.first()); if(entry.last().isPresent()){ String last=entry.last().get(); valid&=enumeration.ordered()&&paths.contains(last)&&parent(entry.first()).equals(parent(last))&&paths.indexOf(entry.first())<=paths.indexOf(last); } if(!valid) diagnostics.emitRule(decl,"invalid enumeration node or ordered sibling range","GRAPHIC_ENUM_RANGE"); } cases.add(new DrawingRuleSymbol.EnumAssignment(entry.range(),entry.first(),entry.last(),value(decl,parameter,entry.value()))); }
        return new DrawingRuleSymbol.AccordingValue(selector.id(),cases);
    }

    /**
     * Returns the path before the last dot, so "a.b.c" gives "a.b" and "a" gives an empty string.
     */
    private String parent(String path){ int dot=path.lastIndexOf('.'); return dot<0?"":path.substring(0,dot); }

    void validateDependencies(){
        // Only graphics with a bound basis are checked. When both the graphic and its basis sit
        // under topics, the graphic's topic must be a subtype of, or depend on, the basis topic.
        for(Symbol symbol:state.symbolsInBuildOrder()) if(symbol instanceof GraphicSymbol graphic&&graphic.basis().isPresent()){ DeclInfo decl=index.byId(graphic.id()).orElseThrow(); for(SymbolId id:graphic.rules()) responsibility(index.byId(id).orElseThrow(),(DrawingRuleSymbol)state.symbol(id)); SymbolId source=scopeRoot.apply(graphic.id()),target=scopeRoot.apply(graphic.basis().get()); if(state.symbol(source) instanceof TopicSymbol && state.symbol(target) instanceof TopicSymbol && !topics.isTopicSubtype(source,target) && !topics.topicDependencies(source).contains(target)) diagnostics.emitRule(decl,"graphic basis topic requires DEPENDS ON","GRAPHIC_TOPIC_DEPENDENCY"); }
    }
}
