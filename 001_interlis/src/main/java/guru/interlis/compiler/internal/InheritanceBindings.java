/*
 * Resolves inheritance for INTERLIS declarations, checks the rules that depend on it, and builds
 * each class's, structure's and association's ordered list of effective members. Object bases come
 * from explicit EXTENDS names or, for EXTENDED declarations, from a same-named member of a base
 * topic, and are recorded in the shared graph state. Effective members are then collected by
 * walking each base chain from the root down, so later levels override earlier slots. The
 * validation passes read those stored bases and symbols, so they assume binding has already run.
 * Base chains are cycle-tolerant throughout: repeats end a walk, and cycles are reported instead
 * of looping.
 */
package guru.interlis.compiler.internal;

import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticCode;
import guru.interlis.diagnostics.DiagnosticDraft;
import guru.interlis.diagnostics.Phase;
import guru.interlis.diagnostics.Severity;
import guru.interlis.model.AssociationSymbol;
import guru.interlis.model.AttributeSymbol;
import guru.interlis.model.CardinalityUpper;
import guru.interlis.model.ClassSymbol;
import guru.interlis.model.DomainReferenceType;
import guru.interlis.model.EffectiveMember;
import guru.interlis.model.EffectiveMemberOrigin;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.Modifier;
import guru.interlis.model.Origin;
import guru.interlis.model.ReferenceUsage;
import guru.interlis.model.RelationDecision;
import guru.interlis.model.RoleAggregation;
import guru.interlis.model.RoleSymbol;
import guru.interlis.model.StructureSymbol;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolHeader;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.TopicSymbol;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeRelation;
import guru.interlis.model.internal.TypeCompatibility;
import guru.interlis.syntax.AssociationDeclarationSyntax;
import guru.interlis.syntax.AttributeConstantExpressionSyntax;
import guru.interlis.syntax.AttributeDeclarationSyntax;
import guru.interlis.syntax.ClassConstantExpressionSyntax;
import guru.interlis.syntax.ClassDeclarationSyntax;
import guru.interlis.syntax.ConstantExpressionSyntax;
import guru.interlis.syntax.EnumerationConstantExpressionSyntax;
import guru.interlis.syntax.ExpressionSyntax;
import guru.interlis.syntax.LiteralExpressionSyntax;
import guru.interlis.syntax.NameSyntax;
import guru.interlis.syntax.ParenthesizedExpressionSyntax;
import guru.interlis.syntax.RoleDeclarationSyntax;
import guru.interlis.syntax.StructureDeclarationSyntax;
import guru.interlis.syntax.TopicSyntax;
import guru.interlis.syntax.UndefinedExpressionSyntax;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Binds same-name base-topic members, object/domain inheritance and effective members. */
final class InheritanceBindings {
    private final SemanticGraphRead.Inheritance state; private final SemanticWork work; private final IndexedDeclarations index; private final SemanticDiagnostics diagnostics; private final NameBindings names; private final Supplier<TypeBindings> typeBindings; private final TopicBindings topics; private final Supplier<MetadataBindings> metadata;
    private final Consumer<AttributeSymbol> replaceOverride; private final Function<SymbolId,SymbolId> scopeRoot; private final Function<DeclInfo,Symbol> ensureSymbol;
    /**
     * Ids whose explicit or EXTENDED base has already been resolved. A later or re-entrant call
     * for the same id returns whatever base is stored by then and emits no diagnostics a second
     * time.
     */
    private final Set<SymbolId> resolvedObjectBases=new HashSet<>();
    /**
     * Declarations already visited by collectEffective, so each one's effective members are built
     * and stored only once, even when reached through several parents.
     */
    private final Set<SymbolId> effectiveProcessed=new HashSet<>();
    /**
     * Type and metadata bindings are held as suppliers and fetched at each use, not when this
     * object is built.
     */
    InheritanceBindings(SemanticGraphRead.Inheritance state,SemanticWork work,IndexedDeclarations index,SemanticDiagnostics diagnostics,NameBindings names,Supplier<TypeBindings>typeBindings,TopicBindings topics,Supplier<MetadataBindings>metadata,Consumer<AttributeSymbol>replace,Function<SymbolId,SymbolId>root,Function<DeclInfo,Symbol>ensure){this.state=state;this.work=work;this.index=index;this.diagnostics=diagnostics;this.names=names;this.typeBindings=typeBindings;this.topics=topics;this.metadata=metadata;replaceOverride=replace;scopeRoot=root;ensureSymbol=ensure;}

    /**
     * Walks up the base-topic chain from the topic enclosing owner. At each step it resolves the
     * topic's base and scans that base topic's direct children for the name with an allowed kind.
     * The nearest base topic wins. Example: if owner sits in topic C, C extends B, and B extends
     * A, then B is searched before A. It returns empty once a topic has no base, the base name
     * does not resolve, the scope root is not a topic, or a topic repeats.
     */
    Optional<SymbolId> baseTopicMember(SymbolId owner,String name,Set<SymbolKind> allowed){
        SymbolId topic=scopeRoot.apply(owner); Set<SymbolId> seen=new HashSet<>(); while(topic!=null&&seen.add(topic)){ work.checkpoint();
            DeclInfo decl=index.byId(topic).orElse(null); if(decl==null||!(decl.syntax() instanceof TopicSyntax ts)){return Optional.empty();}
            if(ts.baseTopic().isEmpty()) return Optional.empty();
            Optional<SymbolId> base=names.tryResolve(decl,ts.baseTopic().orElseThrow(),Set.of(SymbolKind.TOPIC));
            if(base.isEmpty()) return Optional.empty();
            for(DeclInfo child:index.children(base.orElseThrow())){ work.checkpoint();
                if(allowed.contains(child.kind())&&child.name().equals(name)) return Optional.of(child.id());
            }
            topic=base.orElseThrow();
        } return Optional.empty();
    }

    /**
     * Checks EXTENDED class rules per topic. These use the base already bound for each class and
     * the scope-root topic of each class.
     */
    void validateClassExtensions(){
        Set<SymbolId> extendedBases=new LinkedHashSet<>(); Map<SymbolId,List<SymbolId>> directSubclasses=new LinkedHashMap<>();
        for(Symbol s:state.symbolsInBuildOrder()){ work.checkpoint(); if(s instanceof ClassSymbol c&&!c.baseType().isEmpty()){ SymbolId base=c.baseType().orElseThrow(); directSubclasses.computeIfAbsent(base,key->new ArrayList<>()).add(c.id()); Symbol baseSymbol=state.symbol(base); if(baseSymbol!=null&&baseSymbol.header().modifiers().contains(Modifier.EXTENDED)) extendedBases.add(base);} }
        Map<String,SymbolId> localExtendedByNameAndTopic=new LinkedHashMap<>();
        // Keys are the topic id and the simple class name, joined with a colon. If a topic holds
        // two EXTENDED classes with one name, the later one in build order replaces the earlier.
        for(Symbol s:state.symbolsInBuildOrder()){ work.checkpoint(); if(s instanceof ClassSymbol c&&c.header().modifiers().contains(Modifier.EXTENDED)){ SymbolId topic=scopeRoot.apply(c.id()); if(topic!=null) localExtendedByNameAndTopic.put(topic+":"+c.name().value(),c.id()); } }
        // A class whose base shares its name with a local EXTENDED class in the same topic must
        // extend that class itself, or be it. Example: in topic T2 with EXTENDED class Parcel, a
        // class extending the base topic's Parcel is reported. A match in a topic with no base
        // topic is reported as well.
        for(Symbol s:state.symbolsInBuildOrder()){ work.checkpoint(); if(s instanceof ClassSymbol c&&!c.baseType().isEmpty()){ SymbolId base=c.baseType().orElseThrow(); Symbol baseSymbol=state.symbol(base); SymbolId topic=scopeRoot.apply(c.id()); if(baseSymbol==null||topic==null) continue; SymbolId localExtended=localExtendedByNameAndTopic.get(topic+":"+baseSymbol.name().value()); if(localExtended!=null&&!localExtended.equals(base)&&!localExtended.equals(c.id())) index.byId(c.id()).ifPresent(d->diagnostics.emitRule(d,"subclass must extend the local EXTENDED class","EXTENDED_BASE_CLASS")); else if(localExtended!=null&&state.symbol(topic) instanceof TopicSymbol localTopic&&localTopic.baseTopic().isEmpty()) index.byId(c.id()).ifPresent(d->diagnostics.emitRule(d,"EXTENDED class may only be extended in a derived topic","EXTENDED_BASE_CLASS")); } }
        // For an EXTENDED class in a derived topic, it looks for a same-named class in the direct
        // base topic that another class there already specializes. That is, some sibling in the
        // base topic has it as its bound base, which makes the EXTENDED declaration conflict with
        // it.
        for(Symbol s:state.symbolsInBuildOrder()){ work.checkpoint(); if(s instanceof ClassSymbol c&&c.header().modifiers().contains(Modifier.EXTENDED)){ SymbolId topic=scopeRoot.apply(c.id()); if(state.symbol(topic) instanceof TopicSymbol t&&!t.baseTopic().isEmpty()){ SymbolId baseTopic=t.baseTopic().orElseThrow(); for(DeclInfo baseChild:index.children(baseTopic)){ work.checkpoint(); boolean known=index.children(baseTopic).stream().filter(d->d.kind()==SymbolKind.CLASS).anyMatch(d->state.baseOf(d.id())!=null&&state.baseOf(d.id()).equals(baseChild.id())); if(baseChild.kind()==SymbolKind.CLASS&&baseChild.name().equals(c.name().value())&&known) index.byId(c.id()).ifPresent(d->diagnostics.emitRule(d,"EXTENDED class conflicts with a specialized base class","EXTENDED_CLASS_CONFLICT")); } } } }
    }

    /**
     * Only attribute members whose own declaration carries EXTENDED are checked, and only against
     * the nearest same-named attribute up the owner's base chain. The type check is skipped when
     * either effective descriptor is null, so unresolved types give no override diagnostic here.
     */
    void validateAttributeOverrides(){
        for(Symbol owner:state.symbolsInBuildOrder()){work.checkpoint(); if(!(owner instanceof ClassSymbol)&&!(owner instanceof StructureSymbol)&&!(owner instanceof AssociationSymbol))continue; SymbolId base=state.baseOf(owner.id()); if(base==null)continue; List<SymbolId> members=owner instanceof ClassSymbol c?c.members():owner instanceof StructureSymbol s?s.members():((AssociationSymbol)owner).attributes(); for(SymbolId memberId:members){work.checkpoint(); Symbol member=state.symbol(memberId); if(!(member instanceof AttributeSymbol derived))continue; DeclInfo decl=index.byId(memberId).orElse(null); if(decl==null||!decl.modifiers().contains(Modifier.EXTENDED))continue; AttributeSymbol baseAttribute=findBaseAttribute(base,decl.name()); if(baseAttribute==null)continue; validateAttributeOverrideProperties(decl,derived,baseAttribute); TypeDescriptor baseType=typeBindings.get().effectiveDescriptor(baseAttribute.declaredType()); TypeDescriptor derivedType=typeBindings.get().effectiveDescriptor(derived.declaredType()); if(baseType==null||derivedType==null)continue; String error=overrideProblem(baseType,derivedType,decl.language()); if(error!=null) diagnostics.emitRule(decl,error,"ATTRIBUTE_OVERRIDE_TYPE");}}
    }

    /**
     * Three independent checks, each emitting its own diagnostic. MANDATORY may be added but not
     * dropped. TRANSIENT must match exactly. When both types are domain references, the derived
     * domain must be the base domain or extend it.
     */
    void validateAttributeOverrideProperties(DeclInfo decl,AttributeSymbol derived,AttributeSymbol base){
        if(base.mandatory()&&!derived.mandatory()) diagnostics.emitRule(decl,"extended attribute may not remove MANDATORY","ATTRIBUTE_OVERRIDE_MANDATORY");
        if(base.transientAttribute()!=derived.transientAttribute()) diagnostics.emitRule(decl,"extended attribute changes TRANSIENT mode","ATTRIBUTE_OVERRIDE_TRANSIENT");
        if(state.type(base.declaredType()) instanceof DomainReferenceType b&&state.type(derived.declaredType()) instanceof DomainReferenceType d&&!domainExtends(d.targetDomain(),b.targetDomain())) diagnostics.emitRule(decl,"extended attribute changes domain","ATTRIBUTE_OVERRIDE_TYPE");
    }

    /**
     * Searches the owner and then each ancestor, nearest first, returning the first attribute with
     * the name. For associations it looks only at their attributes, and other owners contribute
     * nothing. It returns null when no level has the name or the chain repeats before a match.
     */
    AttributeSymbol findBaseAttribute(SymbolId base,String name){
        Set<SymbolId> seen=new HashSet<>(); for(SymbolId current=base;current!=null&&seen.add(current);current=state.baseOf(current)){work.checkpoint(); Symbol owner=state.symbol(current); List<SymbolId> members=owner instanceof ClassSymbol c?c.members():owner instanceof StructureSymbol s?s.members():owner instanceof AssociationSymbol a?a.attributes():List.of(); for(SymbolId id:members){work.checkpoint(); Symbol s=state.symbol(id); if(s instanceof AttributeSymbol a&&a.name().value().equals(name)) return a;}}
        return null;
    }
    /**
     * Reflexive: true when derived equals base or base occurs anywhere on derived's bound base
     * chain. Example: with D2 extending D1 and D1 extending D0, both (D2, D0) and (D0, D0) give
     * true, while (D0, D2) gives false.
     */
    boolean domainExtends(SymbolId derived,SymbolId base){Set<SymbolId> seen=new LinkedHashSet<>();for(SymbolId current=derived;current!=null&&seen.add(current);current=state.baseOf(current)){work.checkpoint(); if(current.equals(base))return true;}return false;}
    /**
     * Note the argument order: the relation asks whether derived is an allowed extension of base.
     * The relation's reason text becomes the diagnostic message whenever the decision is anything
     * but ALLOWED.
     */
    private String overrideProblem(TypeDescriptor base,TypeDescriptor derived,LanguageVersion language){ TypeRelation relation=typeBindings.get().extension(derived,base,language); return relation.decision()==RelationDecision.ALLOWED?null:relation.reason(); }

    /**
     * First pass: for each association, every attribute that reuses one of its own role names
     * emits a separate diagnostic on the association.
     */
    void validateAssociationRules(){
        for(Symbol symbol:state.symbolsInBuildOrder())
        {work.checkpoint(); if(!(symbol instanceof AssociationSymbol association))
            continue; Set<String> roleNames=new LinkedHashSet<>();
            for(SymbolId role:association.roles()){work.checkpoint(); Symbol roleSymbol=state.symbol(role); if(roleSymbol!=null)roleNames.add(roleSymbol.name().value());}
            for(SymbolId attribute:association.attributes()){work.checkpoint(); Symbol attributeSymbol=state.symbol(attribute);
                if(attributeSymbol!=null&&roleNames.contains(attributeSymbol.name().value()))
                    index.byId(association.id()).ifPresent(decl->diagnostics.emitRule(decl,"role and attribute share a name in the association","ROLE_ATTRIBUTE_CONFLICT"));
            }}
        // Maps a target class id to the role names visible from it, meaning the opposite roles of
        // two-role associations that point at that class.
        Map<SymbolId,Map<String,DeclInfo>> roleNamespace=new LinkedHashMap<>();
        // The role-count and aggregation checks use effective roles, which include inherited ones.
        // A HIDING role conflicts with a same-named non-hiding role of an association that is not
        // on its own base line but shares some ancestor with it, when one role's target
        // specializes the other's. Composition cardinality is checked only when given explicitly
        // and must be exactly 1..1. Only directly declared roles feed the namespace: with roles a
        // to ClassA and b to ClassB, b is registered under ClassA and a under ClassB.
        for(AssociationSymbol association:state.symbolsInBuildOrder().stream().filter(AssociationSymbol.class::isInstance).map(AssociationSymbol.class::cast).toList()){work.checkpoint(); DeclInfo decl=index.byId(association.id()).orElse(null); if(decl==null)continue; AssociationDeclarationSyntax syntax=(AssociationDeclarationSyntax)decl.syntax(); List<RoleSymbol> roleList=associationRoles(association.id()); if(roleList.size()<2)diagnostics.emitRule(decl,"association requires at least two effective roles","ASSOCIATION_ROLES"); for(RoleSymbol role:roleList){if(role.targetRoots().stream().anyMatch(target->targetSpecializes(association.id(),target)&&index.byId(target).map(DeclInfo::kind).orElse(null)==SymbolKind.ASSOCIATION))diagnostics.emitRule(decl,"association may not specialize a role target","ASSOCIATION_TARGET_BASE");} for(RoleSymbol hiding:roleList){if(!hiding.hiding())continue; for(Symbol other:state.symbolsInBuildOrder()){work.checkpoint(); if(other instanceof AssociationSymbol sibling&&!baseChain(association.id()).contains(sibling.id())&&!baseChain(sibling.id()).contains(association.id())&&!baseChain(association.id()).stream().noneMatch(baseChain(sibling.id())::contains))for(RoleSymbol role:associationRoles(sibling.id()))if(!role.hiding()&&role.name().equals(hiding.name())&&role.targetRoots().stream().anyMatch(r->hiding.targetRoots().stream().anyMatch(h->targetSpecializes(r,h)||targetSpecializes(h,r))))diagnostics.emitRule(decl,"HIDING conflicts with a non-hiding sibling role","ROLE_HIDING_CONFLICT");}} long aggregationCount=roleList.stream().filter(role->role.aggregation()!=RoleAggregation.NONE).count(); if(aggregationCount>1)diagnostics.emitRule(decl,"only one aggregation role is allowed","MULTIPLE_AGGREGATION"); if(roleList.size()!=2&&roleList.stream().anyMatch(role->role.aggregation()==RoleAggregation.AGGREGATION))diagnostics.emitRule(decl,"aggregation requires exactly two effective roles","AGGREGATION_ARITY"); boolean abstractAssociation=syntax.modifiers().contains(Modifier.ABSTRACT); for(RoleDeclarationSyntax role:syntax.roles()){work.checkpoint(); if(role.modifiers().contains(Modifier.ABSTRACT)&&!abstractAssociation) diagnostics.emitRule(index.children(decl.id()).stream().filter(c->c.kind()==SymbolKind.ROLE&&c.name().equals(role.name())).findFirst().orElse(decl),"abstract role requires an abstract association","ABSTRACT_ROLE"); if(role.aggregation()==RoleAggregation.COMPOSITION&&role.explicitCardinality()){boolean valid=role.cardinality().lower().equals(BigInteger.ONE)&&role.cardinality().upper() instanceof CardinalityUpper.Finite f&&f.value().equals(BigInteger.ONE); if(!valid)diagnostics.emitRule(index.children(decl.id()).stream().filter(c->c.kind()==SymbolKind.ROLE&&c.name().equals(role.name())).findFirst().orElse(decl),"composition role cardinality must be 1","COMPOSITION_CARDINALITY");}} List<RoleSymbol> roles=association.roles().stream().map(state::symbol).filter(RoleSymbol.class::isInstance).map(RoleSymbol.class::cast).toList(); if(roles.size()==2){roles.get(0).targetRoots().forEach(target->addRoleNamespace(roleNamespace,target,roles.get(1)));roles.get(1).targetRoots().forEach(target->addRoleNamespace(roleNamespace,target,roles.get(0)));}}
        // For every class, attributes from its whole chain are gathered, the nearest declaration
        // of each name winning. They are then compared with the role namespaces of every class on
        // the chain. An inherited attribute is exempt when its owning class and the role's
        // association share a source and the association starts later in it.
        for(ClassSymbol cls:state.symbolsInBuildOrder().stream().filter(ClassSymbol.class::isInstance).map(ClassSymbol.class::cast).toList()){work.checkpoint(); Set<SymbolId> classChain=new LinkedHashSet<>(); for(SymbolId current=cls.id();current!=null&&classChain.add(current);current=state.baseOf(current))work.checkpoint(); Map<String,DeclInfo> attributes=new LinkedHashMap<>(); for(SymbolId classId:classChain)for(DeclInfo member:index.children(classId)){work.checkpoint();if(member.kind()==SymbolKind.ATTRIBUTE)attributes.putIfAbsent(member.name(),member);} for(SymbolId classId:classChain){work.checkpoint(); Map<String,DeclInfo> names=roleNamespace.get(classId);if(names==null)continue; for(DeclInfo attribute:attributes.values()){work.checkpoint(); DeclInfo role=names.get(attribute.name()); if(role==null)continue; DeclInfo roleDecl=role.owner().flatMap(index::byId).orElse(null); DeclInfo attributeDecl=attribute.owner().flatMap(index::byId).orElse(null); if(!attribute.owner().filter(owner->owner.equals(classId)).isPresent()&&roleDecl!=null&&attributeDecl!=null&&roleDecl.sourceId().equals(attributeDecl.sourceId())&&roleDecl.syntax().range().startOffset()>attributeDecl.syntax().range().startOffset())continue; diagnostics.emitRule(attribute,"attribute name conflicts with role name","ATTRIBUTE_ROLE_CONFLICT");}}}
    }
    /**
     * The first role registered under a target keeps the name. A second, different role with that
     * name is reported, unless their topics differ and share a base topic, or their owning
     * associations' base chains overlap. Both roles must have an owner, since orElseThrow fails
     * otherwise.
     */
    private void addRoleNamespace(Map<SymbolId,Map<String,DeclInfo>> namespace,SymbolId target,RoleSymbol role){DeclInfo decl=index.byId(role.id()).orElse(null); if(decl==null)return; Map<String,DeclInfo> names=namespace.computeIfAbsent(target,key->new LinkedHashMap<>()); DeclInfo previous=names.putIfAbsent(decl.name(),decl); if(previous!=null&&!previous.id().equals(decl.id())){SymbolId first=scopeRoot.apply(role.id()),second=scopeRoot.apply(previous.id()); boolean sharedBase=first!=null&&second!=null&&!first.equals(second)&&topics.shareBaseTopic(first,second); SymbolId owner=role.header().owner().orElseThrow(); SymbolId previousOwner=previous.owner().orElseThrow(); boolean sameFamily=baseChain(owner).stream().anyMatch(baseChain(previousOwner)::contains); if(!sharedBase&&!sameFamily) diagnostics.emitRule(decl,"role name conflicts with another role in the same namespace","ROLE_NAMESPACE_CONFLICT");}}
    /**
     * A topic is reported when its base chain revisits an id, which baseChain leaves as a
     * duplicate entry.
     */
    void validateTopicInheritanceCycles(){for(Symbol symbol:state.symbolsInBuildOrder()){work.checkpoint(); if(symbol instanceof TopicSymbol&&hasCycle(baseChain(symbol.id())))index.byId(symbol.id()).ifPresent(this::emitCycle);}}

    /**
     * Non-class, non-structure or already-resolved ids return the stored base, possibly none. The
     * id is marked before resolving, so re-entry during binding cannot recurse on it.
     */
    Optional<SymbolId> objectInheritanceBase(SymbolId declarationId){
        DeclInfo decl=index.byId(declarationId).orElse(null);
        if(decl==null||(decl.kind()!=SymbolKind.CLASS&&decl.kind()!=SymbolKind.STRUCTURE)||!resolvedObjectBases.add(declarationId))
            return Optional.ofNullable(state.baseOf(declarationId));
        Optional<NameSyntax> explicit=decl.syntax() instanceof ClassDeclarationSyntax cls
                ?cls.baseType()
                :((StructureDeclarationSyntax)decl.syntax()).baseType();
        if(explicit.isPresent()&&decl.modifiers().contains(Modifier.EXTENDED))
            diagnostics.emitRule(decl,"EXTENDED and EXTENDS cannot be combined in one declaration","EXTENDED_EXPLICIT_BASE");
        // A class may extend a class or a structure, but a structure may extend only a structure.
        Set<SymbolKind> allowed=decl.kind()==SymbolKind.CLASS?Set.of(SymbolKind.CLASS,SymbolKind.STRUCTURE):Set.of(SymbolKind.STRUCTURE);
        // The list passed to bindTarget is created fresh and not kept afterwards.
        Optional<SymbolId> base=explicit.flatMap(name->names.bindTarget(decl,name,allowed,ReferenceUsage.BASE_TYPE,new ArrayList<>()));
        // The base-topic lookup also runs when an explicit name was given but did not bind, as
        // long as EXTENDED is present. It requires the same kind as the declaration.
        if(base.isEmpty()&&decl.modifiers().contains(Modifier.EXTENDED)){
            base=baseTopicMember(declarationId,decl.name(),Set.of(decl.kind()));
            if(base.isEmpty())diagnostics.emitRule(decl,"EXTENDED needs a same-named inherited declaration","EXTENDED_BASE");
        }
        // The base is stored before the FINAL check, so a FINAL base is still bound and only
        // reported.
        base.ifPresent(value->{state.bindBase(declarationId,value); if(isFinalDeclaration(value))diagnostics.emitRule(decl,"cannot extend FINAL object type","OBJECT_FINAL");});
        return base;
    }
    /**
     * A built symbol's header takes precedence over the indexed declaration. An id with neither
     * counts as not FINAL.
     */
    boolean isFinalDeclaration(SymbolId id){
        return state.hasSymbol(id)?state.symbol(id).header().has(Modifier.FINAL):index.byId(id).filter(decl->decl.modifiers().contains(Modifier.FINAL)).isPresent();
    }
    /**
     * Walks the chain from the root down and keys roles by name, so a redefined role replaces its
     * ancestor's entry while keeping the ancestor's position. Example: base roles a, b and derived
     * roles b, c give a, derived b, c. Role symbols are created on demand through ensureSymbol.
     */
    List<RoleSymbol> associationRoles(SymbolId association){Map<String,RoleSymbol> roles=new LinkedHashMap<>();List<SymbolId> chain=baseChain(association);for(int i=chain.size()-1;i>=0;i--)for(DeclInfo child:index.children(chain.get(i))){work.checkpoint();if(child.kind()==SymbolKind.ROLE)roles.put(child.name(),(RoleSymbol)ensureSymbol.apply(child));}return List.copyOf(roles.values());}
    /**
     * Any source satisfies a target that is the predefined ANYCLASS. Otherwise the source must
     * specialize the target along bound bases.
     */
    boolean targetSpecializes(SymbolId source,SymbolId target){return objectBase(target).isEmpty()||TypeCompatibility.specializes(source,target,state::baseOf);}
    boolean roleAccepts(RoleSymbol role,SymbolId candidate){return role.targetRoots().stream().anyMatch(target->targetSpecializes(candidate,target));}
    /**
     * Returns empty only for the predefined INTERLIS.ANYCLASS symbol and otherwise returns the id
     * itself, so callers can use emptiness as "accepts anything".
     */
    Optional<SymbolId> objectBase(SymbolId id){Symbol symbol=state.symbol(id);return symbol!=null&&symbol.origin() instanceof Origin.PredefinedOrigin predefined&&predefined.key().equals("INTERLIS.ANYCLASS")?Optional.empty():Optional.of(id);}

    /**
     * Starts a depth-first walk from each model's top-level declarations, and collectEffective
     * recurses into nested ones.
     */
    void resolveOverridesAndEffectiveMembers(){
        for(IndexedDeclarations.ModelEntry model:index.models()){ work.checkpoint();
            for(DeclInfo child:index.children(model.id())){ work.checkpoint(); collectEffective(child); }
        }
    }
    /**
     * Classes and structures get their bases ensured first, but associations do not. A cyclic
     * chain falls back to local attributes only, with a cycle diagnostic.
     */
    void collectEffective(DeclInfo declaration){
        if(!effectiveProcessed.add(declaration.id()))return;
        if(declaration.kind()==SymbolKind.CLASS||declaration.kind()==SymbolKind.STRUCTURE||declaration.kind()==SymbolKind.ASSOCIATION){
            if(declaration.kind()!=SymbolKind.ASSOCIATION)metadata.get().ensureBases(declaration.id());
            List<SymbolId> chain=baseChain(declaration.id());
            if(hasCycle(chain)){ emitCycle(declaration); state.setEffectiveMembers(declaration.id(),localMembers(declaration)); return; }
            List<EffectiveMember> result=new ArrayList<>(); Map<String,Integer> firstByName=new HashMap<>();
            // Levels run from the root (highest index) to the declaration itself (level 0).
            // Predefined levels contribute their attribute members, matched by name like declared
            // ones. Example: root x, y plus derived y, z gives x at slot 0, y at slot 1 marked
            // overridden, and z at slot 2.
            for(int level=chain.size()-1;level>=0;level--){ work.checkpoint(); SymbolId currentId=chain.get(level); if(state.symbol(currentId)!=null&&state.symbol(currentId).origin() instanceof Origin.PredefinedOrigin){ List<SymbolId> implicitMembers=state.symbol(currentId) instanceof StructureSymbol s?s.members():state.symbol(currentId) instanceof ClassSymbol c?c.members():List.of(); for(SymbolId implicit:implicitMembers) if(state.symbol(implicit).kind()==SymbolKind.ATTRIBUTE){ String key=state.symbol(implicit).name().value(); Integer slot=firstByName.get(key); if(slot==null){ firstByName.put(key,result.size()); result.add(new EffectiveMember(implicit,declaration.id(),pathTo(chain,level),result.size(),EffectiveMemberOrigin.INHERITED,false)); } else { result.set(slot,new EffectiveMember(implicit,declaration.id(),pathTo(chain,level),slot,EffectiveMemberOrigin.INHERITED,true)); } } }
                // Attributes and roles share one name slot space.
                for(DeclInfo child:index.children(currentId)){ work.checkpoint(); if(child.kind()==SymbolKind.ATTRIBUTE||child.kind()==SymbolKind.ROLE){ ensureSymbol.apply(child); Integer slot=firstByName.get(child.name()); if(slot!=null){
                        // Only the declaration's own members are checked for EXTENDED and FINAL.
                        // Overrides between two ancestors are taken as they stand.
                        if(level==0&&!child.modifiers().contains(Modifier.EXTENDED))diagnostics.emitRule(child,"override requires EXTENDED","OVERRIDE");
                        EffectiveMember previous=result.get(slot); if(level==0&&child.kind()==SymbolKind.ATTRIBUTE&&isFinalDeclaration(previous.declaredSymbol()))diagnostics.emitRule(child,"cannot override FINAL attribute","ATTRIBUTE_FINAL");
                        result.set(slot,new EffectiveMember(child.id(),declaration.id(),pathTo(chain,level),slot,level==0?EffectiveMemberOrigin.OVERRIDDEN:EffectiveMemberOrigin.INHERITED,true));
                        // Role overrides only replace the slot. Attributes are also rebuilt to
                        // record which symbol they override.
                        Symbol symbol=state.symbol(child.id()); if(symbol instanceof AttributeSymbol attribute)replaceOverride.accept(withAttributeOverride(child,attribute,previous.declaredSymbol()));
                    } else { if(level==0&&child.kind()==SymbolKind.ATTRIBUTE&&child.modifiers().contains(Modifier.EXTENDED))diagnostics.emitRule(child,"EXTENDED attribute needs an inherited attribute","EXTENDED_BASE"); firstByName.put(child.name(),result.size()); result.add(new EffectiveMember(child.id(),declaration.id(),pathTo(chain,level),result.size(),level==0?EffectiveMemberOrigin.LOCAL:EffectiveMemberOrigin.INHERITED,false)); } } }
            }
            state.setEffectiveMembers(declaration.id(),List.copyOf(result));
        }
        // Recursion covers nested declarations, such as classes inside topics, whatever this
        // declaration's kind.
        for(DeclInfo child:index.children(declaration.id())){ work.checkpoint(); collectEffective(child); }
    }

    /**
     * Always returns a copy whose overridden link points at the given id. An EXTENDED, non-FINAL
     * attribute whose single derivation is a direct constant is also marked FINAL in the copied
     * header.
     */
    AttributeSymbol withAttributeOverride(DeclInfo declaration,AttributeSymbol attribute,SymbolId overridden){
        SymbolHeader header=attribute.header();
        if(header.has(Modifier.EXTENDED)&&!header.has(Modifier.FINAL)&&declaration.syntax() instanceof AttributeDeclarationSyntax syntax&&syntax.derivations().size()==1&&directConstant(syntax.derivations().getFirst())){
            LinkedHashSet<Modifier> modifiers=new LinkedHashSet<>(header.modifiers()); modifiers.add(Modifier.FINAL);
            header=new SymbolHeader(header.id(),header.kind(),header.name(),header.owner(),header.declarationOrder(),header.origin(),header.nameRange(),header.languageVersion(),header.documentation(),header.metaAttributes(),modifiers,header.oidRules());
        }
        return new AttributeSymbol(header,attribute.declaredType(),attribute.mandatory(),attribute.transientAttribute(),attribute.continuous(),attribute.subdivision(),java.util.Optional.of(overridden),attribute.derivations());
    }
    /**
     * Any depth of parentheses is stripped first. Literals, named, enumeration, class and
     * attribute constants, and UNDEFINED all count as direct constants.
     */
    private boolean directConstant(ExpressionSyntax expression){
        while(expression instanceof ParenthesizedExpressionSyntax p){work.checkpoint(); expression=p.inner();}
        return switch(expression){case LiteralExpressionSyntax ignored->true;case ConstantExpressionSyntax ignored->true;case EnumerationConstantExpressionSyntax ignored->true;case ClassConstantExpressionSyntax ignored->true;case AttributeConstantExpressionSyntax ignored->true;case UndefinedExpressionSyntax ignored->true;default->false;};
    }

    /**
     * The list starts with id itself and follows bound bases. A repeated id is added once more
     * before the walk stops, so A extending B extending A gives A, B, A.
     */
    List<SymbolId> baseChain(SymbolId id){ List<SymbolId> result=new ArrayList<>(); Set<SymbolId> seen=new HashSet<>(); for(SymbolId current=id;current!=null;current=state.baseOf(current)){ work.checkpoint(); result.add(current); if(!seen.add(current)) break; } return result; }
    /**
     * True exactly when baseChain ended on a repeated id.
     */
    private boolean hasCycle(List<SymbolId> chain){return chain.size()!=new HashSet<>(chain).size();}
    /**
     * Reported at the declared range when the declaration has one, else at its name range. The
     * cycle argument lists the ids in chain order.
     */
    private void emitCycle(DeclInfo declaration){ diagnostics.emit(DiagnosticDraft.of(new DiagnosticCode("ILI-SEM-0006"),Severity.ERROR,Phase.SEMANTIC_CHECKING,"diagnostic.semantics.cycle").at(declaration.origin() instanceof Origin.DeclaredOrigin d?d.range():declaration.nameRange().orElse(null)).argument(new DiagnosticArgument.TextArgument("relationship","INHERITANCE")).argument(new DiagnosticArgument.IdentifierListArgument("cycle",baseChain(declaration.id()).stream().map(SymbolId::value).toList()))); }
    /**
     * Only attributes are included, numbered from 0 in declaration order, each with a path holding
     * just the declaration.
     */
    private List<EffectiveMember> localMembers(DeclInfo declaration){ List<EffectiveMember> result=new ArrayList<>(); int position=0; for(DeclInfo child:index.children(declaration.id())){ work.checkpoint(); if(child.kind()==SymbolKind.ATTRIBUTE) result.add(new EffectiveMember(child.id(),declaration.id(),List.of(declaration.id()),position++,EffectiveMemberOrigin.LOCAL,false)); } return List.copyOf(result); }
    /**
     * Returns the chain from index start down to 0, that is, from the declaring ancestor to the
     * declaration. Example: chain C, B, A with start 2 gives A, B, C.
     */
    private List<SymbolId> pathTo(List<SymbolId> chain,int start){ List<SymbolId> result=new ArrayList<>(); for(int i=start;i>=0;i--){ work.checkpoint(); result.add(chain.get(i)); } return List.copyOf(result); }

    void bindBase(SymbolId target,SymbolId base){ state.bindBase(target,base); }
    void setEffectiveMembers(SymbolId owner,List<EffectiveMember> members){ state.setEffectiveMembers(owner,members); }
}
