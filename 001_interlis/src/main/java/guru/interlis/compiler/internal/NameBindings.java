/*
 * Binds names in declarations to symbols by layering predefined INTERLIS names over the general
 * `NameResolver`. `resolveName` resolves in this order: predefined targets for
 * `INTERLIS.`-prefixed text, then the local scope chain, then normal resolution, and last
 * unqualified predefined names when the owning model imports INTERLIS unqualified. `bindTarget`
 * wraps this by recording every outcome in `ReferenceBindings` and adding an error id for
 * ambiguous or unresolved names. The predefined lookups are supplied by the caller as functions
 * and tried in a fixed order.
 */
package guru.interlis.compiler.internal;

import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticCode;
import guru.interlis.diagnostics.DiagnosticDraft;
import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.diagnostics.Phase;
import guru.interlis.diagnostics.Severity;
import guru.interlis.model.FunctionSymbol;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.ReferenceUsage;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.syntax.ModelSyntax;
import guru.interlis.syntax.NameSyntax;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

final class NameBindings {
    private final IndexedDeclarations index;
    private final NameResolver resolver;
    private final SemanticWork work;
    private final SemanticDiagnostics diagnostics;
    private final ReferenceBindings references;
    private final PredefinedLookup temporal;
    /**
     * Each lookup receives the full `INTERLIS.`-qualified text and returns empty when it has no
     * match.
     */
    private final PredefinedLookup metadata;
    private final PredefinedLookup lines;
    private final BiFunction<SymbolId, String, Optional<SymbolId>> predefinedOid;
    private final BiFunction<DeclInfo, String, Optional<SymbolId>> predefinedDomain;
    private final BiFunction<SymbolId, String, Optional<SymbolId>> predefinedUnit;
    private final BiFunction<BuiltinFunctions.Signature, LanguageVersion, FunctionSymbol> predefinedFunction;

    NameBindings(IndexedDeclarations index, NameResolver resolver, SemanticWork work, SemanticDiagnostics diagnostics,
            ReferenceBindings references, PredefinedLookup temporal, PredefinedLookup metadata, PredefinedLookup lines,
            BiFunction<SymbolId, String, Optional<SymbolId>> predefinedOid,
            BiFunction<DeclInfo, String, Optional<SymbolId>> predefinedDomain,
            BiFunction<SymbolId, String, Optional<SymbolId>> predefinedUnit,
            BiFunction<BuiltinFunctions.Signature, LanguageVersion, FunctionSymbol> predefinedFunction) {
        this.index = index;
        this.resolver = resolver;
        this.work = work;
        this.diagnostics = diagnostics;
        this.references = references;
        this.temporal = temporal;
        this.metadata = metadata;
        this.lines = lines;
        this.predefinedOid = predefinedOid;
        this.predefinedDomain = predefinedDomain;
        this.predefinedUnit = predefinedUnit;
        this.predefinedFunction = predefinedFunction;
    }

    NameResolver.Resolution resolveName(DeclInfo owner, NameSyntax name, Set<SymbolKind> kinds,
            boolean relativeQualifiers) {
        work.checkpoint();
        // For `INTERLIS.` names a predefined symbol wins over any declared one. If none matches,
        // the ordinary resolver handles the name with the caller's `relativeQualifiers` setting.
        if (name.text().startsWith("INTERLIS.")) {
            var predefined = predefinedTarget(owner, name.text(), kinds);
            if (predefined.isPresent()) {
                return new NameResolver.Resolution(NameResolver.Status.BOUND, predefined, List.of());
            }
            return resolver.resolve(owner.id(), name, kinds, relativeQualifiers);
        }
        // Multi-segment names skip both the local lookup and the unqualified predefined fallback.
        if (name.segments().size() != 1) {
            return resolver.resolve(owner.id(), name, kinds, relativeQualifiers);
        }
        // A local result that is BOUND or AMBIGUOUS is returned as is, so imports are never
        // consulted for it.
        var local = resolver.resolveLocal(owner.id(), name, kinds);
        if (local.status() != NameResolver.Status.UNRESOLVED) {
            return local;
        }
        var normal = resolver.resolve(owner.id(), name, kinds, relativeQualifiers);
        // Predefined names are visible unqualified only when the model imports INTERLIS unqualified.
        var visible = index.modelOfSymbol(owner.id())
                .flatMap(index::byId)
                .filter(declaration -> declaration.syntax() instanceof ModelSyntax)
                .map(declaration -> ((ModelSyntax) declaration.syntax()).imports().stream()
                        .anyMatch(imported -> imported.modelName().equals("INTERLIS") && imported.unqualified()))
                .orElse(false);
        // Example: in a model importing INTERLIS unqualified, a one-segment name `X` that nothing
        // binds is retried as `INTERLIS.X`. If that also fails, the original UNRESOLVED result is
        // returned. An AMBIGUOUS normal result never reaches the predefined lookup.
        if (visible && normal.status() == NameResolver.Status.UNRESOLVED) {
            var predefined = predefinedTarget(owner, "INTERLIS." + name.text(), kinds);
            return predefined.isPresent()
                    ? new NameResolver.Resolution(NameResolver.Status.BOUND, predefined, List.of())
                    : normal;
        }
        return normal;
    }

    /**
     * Lookups run as OID domain, domain, temporal, metadata, lines, unit, then function. The first
     * non-empty result wins, so earlier lookups shadow later ones for the same text.
     */
    private Optional<SymbolId> predefinedTarget(DeclInfo owner, String qualified, Set<SymbolKind> kinds) {
        if (!qualified.startsWith("INTERLIS.")) {
            return Optional.empty();
        }
        var target = kinds.contains(SymbolKind.DOMAIN)
                ? predefinedOid.apply(owner.id(), qualified)
                : Optional.<SymbolId>empty();
        if (target.isEmpty() && kinds.contains(SymbolKind.DOMAIN)) {
            target = predefinedDomain.apply(owner, qualified);
        }
        if (target.isEmpty()) {
            target = temporal.lookup(owner, qualified, kinds);
        }
        if (target.isEmpty()) {
            target = metadata.lookup(owner, qualified, kinds);
        }
        if (target.isEmpty()) {
            target = lines.lookup(owner, qualified, kinds);
        }
        if (target.isEmpty() && kinds.contains(SymbolKind.UNIT)) {
            target = predefinedUnit.apply(owner.id(), qualified);
        }
        // 9 is the length of `INTERLIS.`. Only names with exactly one segment after that prefix
        // are tried as functions, and `substring(9)` strips the prefix: `INTERLIS.f` looks up `f`,
        // while `INTERLIS.A.f` is skipped.
        if (target.isEmpty() && kinds.contains(SymbolKind.FUNCTION) && qualified.indexOf('.', 9) < 0) {
            var signature = BuiltinFunctions.find(qualified.substring(9))
                    .filter(builtin -> builtin.since() != LanguageVersion.ILI24
                            || owner.language() == LanguageVersion.ILI24);
            if (signature.isPresent()) {
                target = Optional.of(predefinedFunction
                        .apply(signature.orElseThrow(), owner.language()).id());
            }
        }
        return target;
    }

    Optional<SymbolId> bindTarget(DeclInfo owner, NameSyntax name, Set<SymbolKind> kinds, ReferenceUsage usage,
            List<DiagnosticId> errors) {
        return bindTarget(owner, name, kinds, usage, errors, true);
    }

    Optional<SymbolId> bindTarget(DeclInfo owner, NameSyntax name, Set<SymbolKind> kinds, ReferenceUsage usage,
            List<DiagnosticId> errors, boolean relativeQualifiers) {
        var resolution = resolveName(owner, name, kinds, relativeQualifiers);
        var target = resolution.target();
        // The resolution is recorded for every outcome, including failures, before any diagnostic
        // is added.
        references.recordResolution(owner, name, resolution, usage);
        // Ambiguity is reported in preference to "unresolved"; a BOUND result adds no error to
        // `errors`.
        if (resolution.status() == NameResolver.Status.AMBIGUOUS) {
            errors.add(reportAmbiguity(name, resolution));
        } else if (target.isEmpty()) {
            errors.add(diagnostics.unresolved(name));
        }
        return target;
    }

    /**
     * Emits error `ILI-SEM-0002` at the name's range, listing candidate id values in the order the
     * resolution holds them.
     */
    DiagnosticId reportAmbiguity(NameSyntax name, NameResolver.Resolution resolution) {
        return diagnostics.emit(DiagnosticDraft.of(new DiagnosticCode("ILI-SEM-0002"), Severity.ERROR,
                        Phase.BINDING, "diagnostic.semantics.ambiguous")
                .at(name.range())
                .argument(new DiagnosticArgument.IdentifierArgument("name", name.text()))
                .argument(new DiagnosticArgument.IdentifierListArgument("candidates", resolution.candidates().stream()
                        .map(SymbolId::value)
                        .toList())));
    }

    /**
     * Uses the plain resolver with relative qualifiers on. It bypasses predefined names, the
     * local-first step, reference recording and diagnostics, and any non-BOUND result becomes
     * empty.
     */
    Optional<SymbolId> tryResolve(DeclInfo context, NameSyntax name, Set<SymbolKind> expected) {
        var resolution = resolver.resolve(context.id(), name, expected);
        return resolution.status() == NameResolver.Status.BOUND ? resolution.target() : Optional.empty();
    }

    /**
     * Shape of the temporal, metadata and lines lookups, which may also filter by the expected
     * symbol kinds.
     */
    @FunctionalInterface
    interface PredefinedLookup {
        Optional<SymbolId> lookup(DeclInfo owner, String qualified, Set<SymbolKind> expected);
    }
}
