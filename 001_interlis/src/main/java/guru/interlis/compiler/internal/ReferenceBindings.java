/*
 * Records every name reference found in the indexed declarations as a NameReference and passes it
 * to the storeReference consumer, tagging each with its usage and binding outcome. complete walks
 * each model, records its imports first, then descends depth-first through the index children;
 * referenceFor picks each declaration's base-type name or attribute type. Targets come from the
 * semantic graph (baseOf, declaredType) or from callers through recordResolution,
 * recordEnumReference and deferBaseAmbiguity. An ambiguity registered for a base-type site takes
 * precedence over the graph's base when complete reaches that site. Repeated site/resolution pairs
 * are dropped, and ids come from one counter shared by all entry points.
 */
package guru.interlis.compiler.internal;

import guru.interlis.model.BindingResolution;
import guru.interlis.model.CollectionType;
import guru.interlis.model.DomainReferenceType;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.ModelImport;
import guru.interlis.model.ModelSymbol;
import guru.interlis.model.NameReference;
import guru.interlis.model.Origin;
import guru.interlis.model.ReferenceId;
import guru.interlis.model.ReferenceSegment;
import guru.interlis.model.ReferenceUsage;
import guru.interlis.model.ScopeId;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolId;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeId;
import guru.interlis.model.UnresolvedReason;
import guru.interlis.source.SourceRange;
import guru.interlis.syntax.AssociationDeclarationSyntax;
import guru.interlis.syntax.AttributeDeclarationSyntax;
import guru.interlis.syntax.ClassDeclarationSyntax;
import guru.interlis.syntax.CollectionTypeSyntax;
import guru.interlis.syntax.DomainDeclarationSyntax;
import guru.interlis.syntax.DomainReferenceSyntax;
import guru.interlis.syntax.NameSyntax;
import guru.interlis.syntax.StructureDeclarationSyntax;
import guru.interlis.syntax.SyntaxNodeId;
import guru.interlis.syntax.TopicSyntax;
import guru.interlis.syntax.TypeSyntax;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

final class ReferenceBindings {
    /**
     * Shared unresolved outcome with an empty candidate list, used whenever a target is null or a
     * resolution is UNRESOLVED.
     */
    private static final BindingResolution NAME_NOT_FOUND =
            new BindingResolution.UnresolvedTarget(UnresolvedReason.NAME_NOT_FOUND, List.of());

    private final IndexedDeclarations index;
    private final SemanticGraphRead state;
    private final SemanticWork work;
    private final Consumer<NameReference> storeReference;
    private final Function<LanguageVersion, SymbolId> ensurePredefined;
    /**
     * Site/resolution pairs already emitted; this makes every recording entry point idempotent, so
     * repeated calls for the same reference store it once.
     */
    private final Set<RecordedReference> recordedReferences = new HashSet<>();
    /**
     * First ambiguous outcome per base-type site, written by deferBaseAmbiguity and record and
     * read by completeBaseReference.
     */
    private final Map<ReferenceSite, BindingResolution.UnresolvedTarget> ambiguousSites = new HashMap<>();
    /**
     * Incremented only when a reference is actually reserved, so stored ids run "ref-1", "ref-2",
     * ... with no gaps; synthetic import node ids embed its current, not-yet-incremented value.
     */
    private int referenceCounter;

    ReferenceBindings(
            IndexedDeclarations index,
            SemanticGraphRead state,
            SemanticWork work,
            Consumer<NameReference> storeReference,
            Function<LanguageVersion, SymbolId> ensurePredefined) {
        this.index = index;
        this.state = state;
        this.work = work;
        this.storeReference = storeReference;
        this.ensurePredefined = ensurePredefined;
    }

    /**
     * Each model's imports are recorded before its declaration tree, and the cancellation
     * checkpoint runs once per model.
     */
    void complete() {
        for (IndexedDeclarations.ModelEntry entry : index.models()) {
            work.checkpoint();
            if (state.symbol(entry.id()) instanceof ModelSymbol model) {
                for (ModelImport imported : model.imports()) {
                    // Imports carry no NameSyntax, so a one-segment name is built from the
                    // imported model name and the import range; an import whose target model is
                    // absent is recorded as NAME_NOT_FOUND.
                    NameSyntax name = new NameSyntax(new SyntaxNodeId("import-" + referenceCounter), imported.range(),
                            List.of(new NameSyntax.NameSegmentSyntax(imported.importedModel(), imported.range())));
                    recordReference(entry.declaration(), name, imported.targetModel().orElse(null),
                            ReferenceUsage.IMPORT);
                }
            }
            referenceTree(entry.id());
        }
    }

    /**
     * Pre-order walk: a declaration is recorded before its children, and each child's subtree is
     * finished before the next sibling.
     */
    private void referenceTree(SymbolId owner) {
        for (DeclInfo child : index.children(owner)) {
            work.checkpoint();
            referenceFor(child);
            referenceTree(child.id());
        }
    }

    /**
     * At most one base or type reference per declaration: the first matching branch wins, and
     * declarations of any other kind, or without a base, record nothing here.
     */
    private void referenceFor(DeclInfo decl) {
        if (decl.syntax() instanceof ClassDeclarationSyntax clazz && clazz.baseType().isPresent()) {
            completeBaseReference(decl, clazz.baseType().get());
        } else if (decl.syntax() instanceof StructureDeclarationSyntax structure
                && structure.baseType().isPresent()) {
            completeBaseReference(decl, structure.baseType().get());
        } else if (decl.syntax() instanceof TopicSyntax topic && topic.baseTopic().isPresent()) {
            completeBaseReference(decl, topic.baseTopic().get());
        } else if (decl.syntax() instanceof DomainDeclarationSyntax domain
                && domain.baseDomain().isPresent()) {
            completeBaseReference(decl, domain.baseDomain().get());
        } else if (decl.syntax() instanceof AssociationDeclarationSyntax association
                && association.baseAssociation().isPresent()) {
            completeBaseReference(decl, association.baseAssociation().orElseThrow());
        } else if (decl.syntax() instanceof AttributeDeclarationSyntax attribute) {
            referenceForType(decl, attribute.type(), state.declaredType(decl.id()));
        }
    }

    /**
     * Only a DomainReferenceSyntax yields a reference, and only if the graph's type for it is a
     * DomainReferenceType; collections are unwrapped recursively together with their element
     * type, so a collection of a domain reference records the inner domain name. Other types
     * record nothing.
     */
    private void referenceForType(DeclInfo decl, TypeSyntax syntax, TypeId type) {
        if (syntax instanceof DomainReferenceSyntax reference) {
            TypeDescriptor descriptor = state.type(type);
            if (descriptor instanceof DomainReferenceType domain) {
                recordReference(decl, reference.name(), domain.targetDomain(), ReferenceUsage.TYPE_USE);
            }
        } else if (syntax instanceof CollectionTypeSyntax collection
                && state.type(type) instanceof CollectionType described) {
            referenceForType(decl, collection.elementType(), described.elementType());
        }
    }

    /** Stores a syntactic base reference unless binding already found it ambiguous. */
    private void completeBaseReference(DeclInfo owner, NameSyntax name) {
        // Keyed by owner, range and BASE_TYPE exactly as in deferBaseAmbiguity and record, so a
        // deferred ambiguity is found only when the same name range is passed.
        ReferenceSite site = new ReferenceSite(owner.id(), name.range(), ReferenceUsage.BASE_TYPE);
        BindingResolution.UnresolvedTarget ambiguity = ambiguousSites.get(site);
        if (ambiguity == null) {
            // A null base from the graph becomes NAME_NOT_FOUND in recordReference.
            recordReference(owner, name, state.baseOf(owner.id()), ReferenceUsage.BASE_TYPE);
        } else {
            record(owner, name, ambiguity, ReferenceUsage.BASE_TYPE);
        }
    }

    /** Remembers the first ambiguous resolution of a base reference. */
    void deferBaseAmbiguity(DeclInfo owner, NameSyntax name, NameResolver.Resolution resolution) {
        // Bound and unresolved results are ignored; putIfAbsent keeps the first ambiguity if the
        // same site is reported again.
        if (resolution.status() == NameResolver.Status.AMBIGUOUS) {
            ambiguousSites.putIfAbsent(new ReferenceSite(owner.id(), name.range(), ReferenceUsage.BASE_TYPE),
                    ambiguous(resolution));
        }
    }

    /**
     * Record equality makes a site usable as a map and set key.
     */
    private record ReferenceSite(SymbolId owner, SourceRange range, ReferenceUsage usage) {}

    /**
     * The same site with a different resolution counts as a new reference and gets its own id.
     */
    private record RecordedReference(ReferenceSite site, BindingResolution resolution) {}

    void recordReference(DeclInfo owner, NameSyntax name, SymbolId target, ReferenceUsage usage) {
        record(owner, name, target == null ? NAME_NOT_FOUND : new BindingResolution.BoundTarget(target), usage);
    }

    /**
     * A BOUND status without a target makes orElseThrow throw.
     */
    void recordResolution(DeclInfo owner, NameSyntax name, NameResolver.Resolution resolution, ReferenceUsage usage) {
        BindingResolution binding = switch (resolution.status()) {
        case BOUND -> new BindingResolution.BoundTarget(resolution.target().orElseThrow());
        case UNRESOLVED -> NAME_NOT_FOUND;
        case AMBIGUOUS -> ambiguous(resolution);
        };
        record(owner, name, binding, usage);
    }

    /**
     * Keeps the resolver's candidate list so the stored reference lists every competing symbol.
     */
    private static BindingResolution.UnresolvedTarget ambiguous(NameResolver.Resolution resolution) {
        return new BindingResolution.UnresolvedTarget(UnresolvedReason.AMBIGUOUS_NAME, resolution.candidates());
    }

    private void record(
            DeclInfo owner,
            NameSyntax name,
            BindingResolution resolution,
            ReferenceUsage usage) {
        // Segment symbols are derived by climbing owners from the resolved target. For A.B.C bound
        // to C: C gets C; for B the climb starts at C's owner and continues until a symbol named
        // B; A is found the same way above B. Once no matching owner is left, current is null and
        // every remaining earlier segment gets an empty symbol.
        ReferenceSite site = new ReferenceSite(owner.id(), name.range(), usage);
        // Ambiguous base outcomes are remembered here too, so a later completeBaseReference for
        // the same site reuses the ambiguity instead of the graph's base.
        if (usage == ReferenceUsage.BASE_TYPE
                && resolution instanceof BindingResolution.UnresolvedTarget unresolved
                && unresolved.reason() == UnresolvedReason.AMBIGUOUS_NAME) {
            ambiguousSites.putIfAbsent(site, unresolved);
        }
        // Null means this exact site/resolution pair was stored before, so nothing is emitted.
        ReferenceId id = reserveReference(site, resolution);
        if (id == null) {
            return;
        }
        List<ReferenceSegment> segments = new ArrayList<>();
        // Unbound or ambiguous outcomes start with null, leaving every segment without a symbol.
        SymbolId current = resolution instanceof BindingResolution.BoundTarget bound ? bound.target() : null;
        for (int i = name.segments().size() - 1; i >= 0; i--) {
            work.checkpoint();
            NameSyntax.NameSegmentSyntax segment = name.segments().get(i);
            // The last segment is the target itself; only earlier segments climb the owner chain.
            if (i < name.segments().size() - 1) {
                current = referenceOwner(current);
                while (current != null && !referenceName(current).equals(segment.text())) {
                    work.checkpoint();
                    current = referenceOwner(current);
                }
            }
            // Inserting at the front keeps the segments in source order while the loop runs
            // backwards.
            segments.addFirst(new ReferenceSegment(segment.text(), segment.range(), Optional.ofNullable(current)));
        }
        // The scope id reuses the owning declaration's symbol id value.
        storeReference.accept(new NameReference(id, new ScopeId(owner.id().value()), usage, segments,
                name.range(), resolution));
    }

    /**
     * Tries the index first, then the graph symbol's owner. An unowned symbol with a predefined
     * origin whose key starts with "INTERLIS." is treated as owned by the symbol ensurePredefined
     * returns for its language version; anything else ends the climb with null.
     */
    private SymbolId referenceOwner(SymbolId symbol) {
        if (symbol == null) {
            return null;
        }
        Optional<DeclInfo> declaration = index.byId(symbol);
        if (declaration.isPresent()) {
            return declaration.orElseThrow().owner().orElse(null);
        }
        Symbol value = state.symbol(symbol);
        if (value == null) {
            return null;
        }
        if (value.owner().isPresent()) {
            return value.owner().orElseThrow();
        }
        return value.origin() instanceof Origin.PredefinedOrigin predefined
                && predefined.key().startsWith("INTERLIS.")
                        ? ensurePredefined.apply(predefined.language())
                        : null;
    }

    /**
     * Indexed declarations use their declared name; other symbols use the text after the last dot
     * of their graph name, so "A.B.C" gives "C" and a name without a dot is returned whole.
     */
    private String referenceName(SymbolId symbol) {
        return index.byId(symbol).map(DeclInfo::name).orElseGet(() -> {
            String name = state.symbol(symbol).name().value();
            return name.substring(name.lastIndexOf('.') + 1);
        });
    }

    /**
     * Segments are supplied by the caller unchanged; a null target records nothing, so unresolved
     * enum references are never stored.
     */
    void recordEnumReference(
            SymbolId owner,
            SourceRange range,
            List<ReferenceSegment> segments,
            SymbolId target) {
        if (target == null) {
            return;
        }
        BindingResolution.BoundTarget binding = new BindingResolution.BoundTarget(target);
        ReferenceId id = reserveReference(new ReferenceSite(owner, range, ReferenceUsage.EXPRESSION), binding);
        if (id == null) {
            return;
        }
        storeReference.accept(new NameReference(id, new ScopeId(owner.value()), ReferenceUsage.EXPRESSION,
                segments, range, binding));
    }

    /**
     * add returns false for a pair already seen, giving null; the pre-increment makes the first id
     * "ref-1".
     */
    private ReferenceId reserveReference(ReferenceSite site, BindingResolution resolution) {
        if (!recordedReferences.add(new RecordedReference(site, resolution))) {
            return null;
        }
        return new ReferenceId("ref-" + ++referenceCounter);
    }
}
