/*
 * Helpers for the compiler tests that build compilation requests from in-memory sources and pick
 * results out of compiler output. Every source gets revision 1 and is keyed by its id. The first
 * text passed becomes the only selected model root, and compile runs a new engine with default
 * options and no cancellation. The lookup helpers assume the shape of the outcome or graph and
 * throw when it differs, so a mismatch fails the calling test at once.
 */
package guru.interlis.compiler;

import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.execution.CancellationToken;
import guru.interlis.model.QualifiedName;
import guru.interlis.model.SemanticGraph;
import guru.interlis.model.Symbol;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;
import guru.interlis.source.SourceText;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Shared request building and lookups for the compiler tests. */
final class CompilerTesting {
    private CompilerTesting() {}

    /**
     * Every source starts at revision 1, so tests that send another revision are comparing against
     * 1.
     */
    static SourceText source(String name, String text) {
        return new SourceText(new SourceId(name), new SourceRevision(1), text);
    }

    static Map<SourceId, SourceText> sources(SourceText... texts) {
        // LinkedHashMap keeps the argument order; a repeated id replaces the earlier text but
        // keeps its first position.
        Map<SourceId, SourceText> map = new LinkedHashMap<>();
        for (SourceText text : texts) map.put(text.id(), text);
        return map;
    }

    /** The first source is the root. */
    static CompilationRequest request(CompilerOptions options, SourceText... texts) {
        // Calling this with no texts throws ArrayIndexOutOfBoundsException on texts[0]. The other
        // texts are in the set but are not selected.
        return request(options, SourceSet.of(sources(texts)), texts[0]);
    }

    static CompilationRequest request(CompilerOptions options, SourceSet sourceSet, SourceText root) {
        // Only the root is named by a BySource selector; the rest of the set is not selected
        // directly.
        return new CompilationRequest(List.of(new ModelSelector.BySource(root.id())), sourceSet, options);
    }

    static CompilationOutcome compile(SourceText... texts) {
        return CompilerEngines.create().compile(request(CompilerOptions.defaults(), texts), CancellationToken.none());
    }

    static CompilerOptions options(WarningPolicy policy, AnalysisBudget budget) {
        CompilerOptions defaults = CompilerOptions.defaults();
        // Copies the default profile, languages and overlays, and swaps in only the warning policy
        // and the budget.
        return new CompilerOptions(defaults.semanticProfile(), defaults.allowedLanguages(), policy, budget,
                defaults.overlays());
    }

    static Symbol symbol(SemanticGraph graph, String qualifiedName) {
        // The regex splits on literal dots, so "A.B.C" becomes the segments A, B and C.
        List<String> segments = List.of(qualifiedName.split("\\."));
        // Takes the first symbol id listed under the name; orElseThrow fails when the graph has no
        // symbol for that id.
        return graph.symbol(graph.qualifiedNames().get(new QualifiedName(segments)).getFirst()).orElseThrow();
    }

    static Diagnostic only(CompilationOutcome outcome, String code) {
        // The cast throws ClassCastException unless the outcome was rejected; only request-level
        // diagnostics are searched.
        List<Diagnostic> found = ((CompilationOutcome.Rejected) outcome).analysis().requestDiagnostics().stream()
                .filter(d -> d.code().value().equals(code)).toList();
        // Zero matches or several matches both fail, and the whole outcome goes into the message.
        if (found.size() != 1) throw new AssertionError("expected one " + code + " in " + outcome);
        return found.getFirst();
    }

    /** The source text covered by the diagnostic's primary range. */
    static String at(Diagnostic diagnostic, SourceText text) {
        // Fails with NoSuchElementException when the diagnostic has no primary range.
        return text.slice(diagnostic.primaryRange().orElseThrow());
    }
}
