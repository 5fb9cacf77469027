/*
 * Narrows the full diagnostic list to the ones a request reports, keeping input order. A
 * diagnostic stays if the root selection or closure named its id, its code is a configuration
 * code, it has no primary range, or its range lies in the closure. Lexing and parsing errors are
 * instead matched by source against the set built by syntaxSources, which adds the sources named
 * by root selectors to the closure's sources.
 */
package guru.interlis.compiler.internal;

import guru.interlis.compiler.CompilationRequest;
import guru.interlis.compiler.ModelSelector;
import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.diagnostics.Phase;
import guru.interlis.diagnostics.Severity;
import guru.interlis.execution.CancellationToken;
import guru.interlis.source.SourceId;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class RequestDiagnosticSelector {
    /**
     * Diagnostics with these codes are kept wherever they are located.
     */
    private static final Set<String> CONFIGURATION_CODES =
            Set.of("ILI-SEM-0011", "ILI-RES-0005", "ILI-RES-0006", "ILI-RES-0007");

    private RequestDiagnosticSelector() {}

    /** Selects the diagnostics relevant to the request's roots and closure. */
    static List<Diagnostic> select(
            List<Diagnostic> all,
            Closure closure,
            RootSelection roots,
            Set<SourceId> syntaxSources,
            CancellationToken cancellation) {
        Set<DiagnosticId> explicit = new HashSet<>(roots.diagnostics());
        explicit.addAll(closure.diagnostics());
        ArrayList<Diagnostic> selected = new ArrayList<>();
        for (Diagnostic diagnostic : all) {
            cancellation.throwIfCancellationRequested();
            // Checks run from cheapest to broadest and stop at the first match.
            boolean relevant = explicit.contains(diagnostic.id())
                    || CONFIGURATION_CODES.contains(diagnostic.code().value())
                    || diagnostic.primaryRange().map(range -> {
                if (diagnostic.severity() != Severity.ERROR
                        || diagnostic.phase() != Phase.LEXING && diagnostic.phase() != Phase.PARSING) {
                    return closure.contains(range);
                }
                // Lexing and parsing errors are selected by their source rather than by the closure range.
                return syntaxSources.contains(range.source());
            }).orElse(true);
            if (relevant) {
                selected.add(diagnostic);
            }
        }
        return List.copyOf(selected);
    }

    /**
     * Closure sources come first in iteration order, then sources named directly or through a name
     * selector's source hint; the set drops duplicates. The switch must cover every ModelSelector
     * kind.
     */
    static Set<SourceId> syntaxSources(
            Closure closure, CompilationRequest request, CancellationToken cancellation) {
        LinkedHashSet<SourceId> sources = new LinkedHashSet<>(closure.sources());
        for (ModelSelector selector : request.roots()) {
            cancellation.throwIfCancellationRequested();
            switch (selector) {
            case ModelSelector.BySource source -> sources.add(source.source());
            case ModelSelector.ByName name -> name.sourceHint().ifPresent(sources::add);
            }
        }
        return sources;
    }
}
