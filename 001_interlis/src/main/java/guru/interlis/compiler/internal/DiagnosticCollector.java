/*
 * Accumulates the diagnostics of one run, keyed by an identity derived from code, phase, primary
 * range, message key and arguments, so an identical report is kept only once. Drafts enter through
 * emit after catalog validation. Diagnostics from elsewhere enter through importAll, which
 * recomputes their identities and rewrites cause and dependency links. Both paths enforce a fixed
 * maximum and throw AnalysisBudgetExceededException when it would be passed. freeze closes the
 * collector, and both freeze and snapshot return an immutable copy sorted into a canonical order
 * that does not depend on insertion order.
 */
package guru.interlis.compiler.internal;

import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticCatalog;
import guru.interlis.diagnostics.DiagnosticCode;
import guru.interlis.diagnostics.DiagnosticDraft;
import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.diagnostics.DiagnosticIds;
import guru.interlis.diagnostics.Phase;
import guru.interlis.diagnostics.Severity;
import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class DiagnosticCollector {
    private final DiagnosticCatalog catalog;
    private final int maxDiagnostics;
    /**
     * Insertion-ordered map from identity to diagnostic; callers only ever get sorted copies of
     * its values.
     */
    private final Map<DiagnosticId, Diagnostic> diagnostics = new LinkedHashMap<>();
    /**
     * Set by freeze; after that, emit and any non-empty importAll throw IllegalStateException.
     */
    private boolean closed;
    /**
     * Sticky flag that stays true after an addition hit the limit, even though that call threw.
     */
    private boolean budgetExceeded;

    public DiagnosticCollector(DiagnosticCatalog catalog, int maxDiagnostics) {
        this.catalog = Objects.requireNonNull(catalog, "catalog");
        // A zero or negative limit is rejected, so at least one diagnostic always fits.
        if (maxDiagnostics <= 0) throw new IllegalArgumentException("maxDiagnostics must be positive");
        this.maxDiagnostics = maxDiagnostics; }

    public DiagnosticId emit(DiagnosticDraft draft) {
        Objects.requireNonNull(draft, "draft");
        if (closed) throw new IllegalStateException("diagnostic collector is closed");
        // Validation runs before the duplicate check, so an invalid draft fails even when its
        // identity is already stored.
        catalog.validate(draft);
        DiagnosticId id = DiagnosticIds.create(draft.code(), draft.phase(), draft.primaryRange(), draft.messageKey(), draft.arguments());
        if (diagnostics.containsKey(id)) return id; // merge same diagnostic identity once
        // Duplicates return before this check, so re-emitting a stored diagnostic never counts
        // against the limit; with a limit of 2 and two stored, a third distinct draft throws.
        if (diagnostics.size() >= maxDiagnostics) {
            budgetExceeded = true;
            // Budget exhausted: the draft is not recorded.
            throw new AnalysisBudgetExceededException("maxDiagnostics", maxDiagnostics);
        }
        Diagnostic diagnostic = new Diagnostic(id, draft.code(), draft.severity(), draft.phase(), draft.messageKey(), draft.arguments(), draft.primaryRange(), draft.relatedLocations(), draft.causeId(), draft.dependsOn(), draft.symbolId(), draft.failureId(), draft.tags());
        diagnostics.put(id, diagnostic);
        return id; }

    /**
     * Returns the first stored diagnostic, in insertion order, with one of the three ILI-RES codes
     * and a primary range equal to site; diagnostics without a range never match.
     */
    Optional<DiagnosticId> importFailure(SourceRange site) {
        return diagnostics.values().stream()
            .filter(d -> d.code().value().equals("ILI-RES-0001")
                || d.code().value().equals("ILI-RES-0002")
                || d.code().value().equals("ILI-RES-0003"))
            .filter(d -> d.primaryRange().filter(site::equals).isPresent())
            .map(Diagnostic::id)
            .findFirst(); }

    public Map<DiagnosticId, DiagnosticId> importAll(List<Diagnostic> imported) {
        Objects.requireNonNull(imported, "imported");
        Map<DiagnosticId, DiagnosticId> mapping = new LinkedHashMap<>();
        // An empty list returns before the closed check, so it succeeds even on a frozen
        // collector.
        if (imported.isEmpty()) return mapping;
        if (closed) throw new IllegalStateException("diagnostic collector is closed");
        // The whole batch is counted up front in long arithmetic, including identities already
        // present; with 8 stored, a limit of 10 and 3 imported, the import is refused and nothing
        // is added.
        if ((long) diagnostics.size() + imported.size() > maxDiagnostics) {
            budgetExceeded = true;
            throw new AnalysisBudgetExceededException("maxDiagnostics", maxDiagnostics); }
        // First map identities, then rewrite causal links in order-independent fashion.
        List<Diagnostic> pending = new ArrayList<>();
        for (Diagnostic d : imported) {
            DiagnosticId newId = DiagnosticIds.create(d.code(), d.phase(), d.primaryRange(), d.messageKey(), d.arguments());
            mapping.put(d.id(), newId); pending.add(d); }
        // Links whose target is not in this batch map to null and are dropped, so only causes and
        // dependencies within the same import survive.
        for (Diagnostic d : pending) {
            DiagnosticId newId = mapping.get(d.id());
            Optional<DiagnosticId> cause = d.causeId().map(mapping::get).filter(Objects::nonNull);
            List<DiagnosticId> dependsOn = d.dependsOn().stream().map(mapping::get).filter(Objects::nonNull).toList();
            Diagnostic rewritten = new Diagnostic(newId, d.code(), d.severity(), d.phase(), d.messageKey(), d.arguments(), d.primaryRange(), d.relatedLocations(), cause, dependsOn, d.symbolId(), d.failureId(), d.tags());
            // An identity already present keeps its existing diagnostic, and the returned mapping
            // still points to it.
            diagnostics.putIfAbsent(newId, rewritten); }
        return mapping; }

    public boolean hasErrors() { return diagnostics.values().stream().anyMatch(d -> d.severity() == Severity.ERROR); }
    public boolean budgetExceeded() { return budgetExceeded; }
    public int size() { return diagnostics.size(); }

    public List<Diagnostic> freeze() { closed = true; List<Diagnostic> result = new ArrayList<>(diagnostics.values()); result.sort(canonicalOrder()); return List.copyOf(result); }
    /**
     * Unlike freeze, this leaves the collector open, so collecting can continue afterwards.
     */
    public List<Diagnostic> snapshot() { List<Diagnostic> result = new ArrayList<>(diagnostics.values()); result.sort(canonicalOrder()); return List.copyOf(result); }

    private static Comparator<Diagnostic> canonicalOrder() {
        // Diagnostics without a primary range sort first, since false orders before true; ties
        // then fall through source, revision, offsets, phase, code, message key and finally the
        // arguments string.
        return Comparator.<Diagnostic, Boolean>comparing(d -> d.primaryRange().isPresent())
            .thenComparing(d -> d.primaryRange().map(r -> r.source().value()).orElse(""))
            .thenComparingLong(d -> d.primaryRange().map(r -> r.revision().value()).orElse(0L))
            .thenComparingInt(d -> d.primaryRange().map(r -> r.startOffset()).orElse(0))
            .thenComparingInt(d -> d.primaryRange().map(r -> r.endOffset()).orElse(0))
            .thenComparing(Diagnostic::phase)
            .thenComparing(d -> d.code().value())
            .thenComparing(Diagnostic::messageKey)
            .thenComparing(DiagnosticCollector::argumentsKey); }

    /**
     * Joins each argument as name=argument; the value part relies on the argument's toString.
     */
    private static String argumentsKey(Diagnostic d) {
        StringBuilder builder = new StringBuilder();
        for (DiagnosticArgument argument : d.arguments()) builder.append(argument.name()).append('=').append(argument).append(';');
        return builder.toString(); }

    /**
     * Shortcut for an ERROR-severity draft.
     */
    public static DiagnosticDraft error(DiagnosticCode code, Phase phase, String messageKey) { return DiagnosticDraft.of(code, Severity.ERROR, phase, messageKey); }
}
