/*
 * Builds a deterministic SHA-256 fingerprint of a compilation request. It serialises every input
 * that can change the outcome into one string and hashes it. The inputs are the options, the root
 * selectors, the sources, the import and translation bindings, the resolution diagnostics and the
 * source set's own fingerprint. All values pass through field, count or optional, so each one is
 * length-framed and each list is preceded by its size. Sources and bindings are sorted first, so
 * the hash does not depend on map or set iteration order.
 */
package guru.interlis.compiler.internal;

import guru.interlis.compiler.AnalysisReuse;
import guru.interlis.compiler.CompilationFingerprint;
import guru.interlis.compiler.CompilationRequest;
import guru.interlis.compiler.ImportBinding;
import guru.interlis.compiler.ImportResolution;
import guru.interlis.compiler.ModelLocation;
import guru.interlis.compiler.ModelSelector;
import guru.interlis.compiler.ResolutionProblem;
import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.execution.FailureId;
import guru.interlis.model.SymbolId;
import guru.interlis.source.Hex;
import guru.interlis.source.Sha256;
import guru.interlis.source.SourceId;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public final class CompilationFingerprinter {

    public CompilationFingerprint fingerprint(CompilationRequest request, AnalysisReuse reuse) {
        // The tag opens the hashed text and is repeated in the result's algorithm label, so
        // fingerprints built under a different tag never compare equal to these.
        StringBuilder b = new StringBuilder("compilation-v3");
        // The tool identity strings are hashed too, so a different build identity changes every
        // fingerprint even for identical sources.
        field(b, Fingerprints.COMPILER_VERSION);
        field(b, Fingerprints.GRAMMAR_VERSION);
        field(b, request.options().fingerprint());
        // Roots are not sorted, so the same selectors given in another order produce a different
        // fingerprint.
        count(b, request.roots().size());
        for (ModelSelector root : request.roots()) {
            switch (root) {
                case ModelSelector.BySource source -> {
                    // Each selector is tagged with its kind before its values, so a source
                    // selector and a name selector carrying the same text still hash differently.
                    field(b, "source");
                    field(b, source.source().value());
                }
                case ModelSelector.ByName name -> {
                    field(b, "name");
                    field(b, name.modelName());
                    // A name selector for model M with no version and no hint contributes
                    // "4:name;1:M;5:false;5:false;".
                    optional(b, name.modelVersion());
                    optional(b, name.sourceHint().map(SourceId::value));
                }
            }
        }
        // Sorting by the id string removes any dependence on the order of the source map.
        List<guru.interlis.source.SourceId> ids = request.sources().sources().keySet().stream()
                .sorted(Comparator.comparing(guru.interlis.source.SourceId::value)).toList();
        count(b, ids.size());
        for (guru.interlis.source.SourceId id : ids) {
            guru.interlis.source.SourceText text = request.sources().sources().get(id);
            field(b, id.value());
            // The revision and the content fingerprint are included, so editing a source changes
            // the result even when its id stays the same.
            field(b, Long.toString(text.revision().value()));
            field(b, text.contentFingerprint().algorithm());
            field(b, text.contentFingerprint().value());
        }
        count(b, request.sources().imports().size());
        // Each binding is first flattened to one key string, then keys are sorted
        // lexicographically and framed again by field, so import order is irrelevant.
        request.sources().imports().stream().map(this::bindingKey).sorted()
                .forEach(value -> field(b, value));
        count(b, request.sources().translations().size());
        // Inside a translation key the translated location comes before the original, so swapping
        // the two sides yields a different key.
        request.sources().translations().stream().map(binding -> {
            StringBuilder key = new StringBuilder();
            location(key, binding.translated());
            location(key, binding.original());
            return key.toString();
        }).sorted().forEach(value -> field(b, value));
        count(b, request.sources().resolutionDiagnostics().size());
        // Diagnostics are appended in list order without sorting, so reordering them changes the
        // fingerprint.
        request.sources().resolutionDiagnostics().forEach(d -> diagnostic(b, d));
        field(b, request.sources().fingerprint().value());
        // The hash covers the UTF-16 form of the text and is hex-encoded. The label tells
        // consumers which scheme produced the value.
        return new CompilationFingerprint("SHA-256/compilation-v3",
                Hex.encode(Sha256.digestUtf16(b.toString())));
    }

    /**
     * The key starts with the import name's source range and the importing and imported model
     * names. It continues with a variant tag and that variant's own details, so two bindings
     * differing only in outcome get distinct keys.
     */
    private String bindingKey(ImportBinding binding) {
        StringBuilder b = new StringBuilder();
        range(b, binding.site().nameRange());
        field(b, binding.site().importingModel());
        field(b, binding.site().importedModel());
        switch (binding.resolution()) {
            case ImportResolution.Resolved resolved -> {
                field(b, "resolved");
                location(b, resolved.target());
            }
            case ImportResolution.Missing missing -> {
                field(b, "missing");
                problem(b, missing.problem());
            }
            case ImportResolution.Blocked blocked -> {
                field(b, "blocked");
                problem(b, blocked.problem());
            }
            case ImportResolution.Ambiguous ambiguous -> {
                field(b, "ambiguous");
                // The candidate count comes before the candidates, so the problem fields that
                // follow cannot be mistaken for another candidate.
                count(b, ambiguous.candidates().size());
                ambiguous.candidates().forEach(candidate -> location(b, candidate));
                problem(b, ambiguous.problem());
            }
        }
        return b.toString();
    }

    /**
     * A location is identified by source, revision, model name, optional version and declaration
     * offset, all framed individually.
     */
    private static void location(StringBuilder b, ModelLocation location) {
        field(b, location.source().value());
        field(b, Long.toString(location.revision().value()));
        field(b, location.modelName());
        optional(b, location.modelVersion());
        count(b, location.declarationOffset());
    }

    private static void range(StringBuilder b, guru.interlis.source.SourceRange range) {
        field(b, range.source().value());
        field(b, Long.toString(range.revision().value()));
        count(b, range.startOffset());
        count(b, range.endOffset());
    }

    private static void problem(StringBuilder b, ResolutionProblem problem) {
        field(b, problem.diagnosticId().value());
        field(b, problem.reason().name());
        field(b, problem.safeDetail());
    }

    /**
     * Every diagnostic attribute is serialised, and collections carry a leading count. A change in
     * any message argument, range, relation or tag therefore alters the fingerprint.
     */
    private static void diagnostic(StringBuilder b, guru.interlis.diagnostics.Diagnostic diagnostic) {
        field(b, diagnostic.id().value());
        field(b, diagnostic.code().value());
        field(b, diagnostic.severity().name());
        field(b, diagnostic.phase().name());
        field(b, diagnostic.messageKey());
        arguments(b, diagnostic.arguments());
        // The presence flag is written by hand because the range is not a string. It follows the
        // same true/false-then-value pattern as optional.
        field(b, Boolean.toString(diagnostic.primaryRange().isPresent()));
        diagnostic.primaryRange().ifPresent(value -> range(b, value));
        count(b, diagnostic.relatedLocations().size());
        diagnostic.relatedLocations().forEach(related -> {
            range(b, related.range());
            field(b, related.messageKey());
            arguments(b, related.arguments());
        });
        optional(b, diagnostic.causeId().map(DiagnosticId::value));
        count(b, diagnostic.dependsOn().size());
        diagnostic.dependsOn().forEach(value -> field(b, value.value()));
        optional(b, diagnostic.symbolId().map(SymbolId::value));
        optional(b, diagnostic.failureId().map(FailureId::value));
        count(b, diagnostic.tags().size());
        diagnostic.tags().forEach(value -> field(b, value.name()));
    }

    /**
     * Each argument is written as its name, then a kind tag, then its value, so equal text in
     * different argument kinds still differs.
     */
    private static void arguments(StringBuilder b, List<DiagnosticArgument> arguments) {
        count(b, arguments.size());
        for (DiagnosticArgument argument : arguments) {
            field(b, argument.name());
            switch (argument) {
                case DiagnosticArgument.TextArgument value -> { field(b, "text"); field(b, value.value()); }
                case DiagnosticArgument.IdentifierArgument value -> { field(b, "identifier"); field(b, value.value()); }
                case DiagnosticArgument.TokenArgument value -> { field(b, "token"); field(b, value.value()); }
                case DiagnosticArgument.TypeNameArgument value -> { field(b, "type"); field(b, value.value()); }
                case DiagnosticArgument.IntegerArgument value -> { field(b, "integer"); field(b, value.value().toString()); }
                case DiagnosticArgument.DecimalArgument value -> {
                    field(b, "decimal");
                    // The decimal is stored as unscaled value plus scale. For example, 1.50 gives
                    // "150" and 2, while 1.5 gives "15" and 1, so numerically equal values with
                    // different scales stay distinct.
                    field(b, value.value().unscaledValue().toString());
                    count(b, value.value().scale());
                    optional(b, value.raw());
                }
                case DiagnosticArgument.IdentifierListArgument value -> {
                    field(b, "identifiers");
                    count(b, value.values().size());
                    value.values().forEach(item -> field(b, item));
                }
            }
        }
    }

    /**
     * Integers go through field, so 12 becomes "2:12;".
     */
    private static void count(StringBuilder b, int count) { field(b, Integer.toString(count)); }

    /**
     * The flag comes first, so an absent value ("5:false;") can never be confused with a present
     * one ("4:true;" followed by the framed text).
     */
    private static void optional(StringBuilder b, Optional<String> value) {
        field(b, Boolean.toString(value.isPresent()));
        value.ifPresent(text -> field(b, text));
    }

    // Length-prefixed encoding keeps adjacent fields unambiguous.
    private static void field(StringBuilder b, String value) {
        // For example, "a;b" becomes "3:a;b;", and the reader skips exactly three characters, so a
        // semicolon inside a value is never taken as a separator. A null value throws
        // NullPointerException here.
        b.append(value.length()).append(':').append(value).append(';');
    }
}
