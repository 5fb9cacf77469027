/*
 * Models the four outcomes of a semantic query: a found value, an unresolved name with candidate
 * refs, an invalid target with diagnostics, or an analysis not yet done. Each record checks its
 * fields in its compact constructor, and map applies the mapper only to Known while rebuilding the
 * other variants under the new type parameter.
 */
package guru.interlis.model.query;

import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.model.NotAnalyzedReason;
import guru.interlis.model.SymbolRef;
import guru.interlis.model.UnresolvedReason;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public sealed interface QueryResult<T> {
    /**
     * value is never null, so an absent result must use another variant.
     */
    record Known<T>(T value) implements QueryResult<T> { public Known { Objects.requireNonNull(value, "value"); } }
    record Unresolved<T>(UnresolvedReason reason, List<SymbolRef> candidates) implements QueryResult<T> { public Unresolved { Objects.requireNonNull(reason, "reason"); candidates = List.copyOf(Objects.requireNonNull(candidates, "candidates")); } }
    /**
     * Lists are copied on construction; Invalid also requires at least one diagnostic id.
     */
    record Invalid<T>(List<DiagnosticId> diagnosticIds) implements QueryResult<T> { public Invalid { diagnosticIds = List.copyOf(Objects.requireNonNull(diagnosticIds, "diagnosticIds")); if (diagnosticIds.isEmpty()) throw new IllegalArgumentException("Invalid needs at least one diagnostic id"); } }
    record NotAnalyzed<T>(NotAnalyzedReason reason) implements QueryResult<T> { public NotAnalyzed { Objects.requireNonNull(reason, "reason"); } }
    default Optional<T> known() { return this instanceof Known<T> known ? Optional.of(known.value()) : Optional.empty(); }
    default <R> QueryResult<R> map(Function<? super T, ? extends R> mapper) {
        Objects.requireNonNull(mapper, "mapper");
        return switch (this) {
            case Known<T> known -> new Known<>(mapper.apply(known.value()));
            // The non-Known variants are rebuilt because their type parameter changes; their
            // contents carry over unchanged.
            case Unresolved<T> unresolved -> new Unresolved<>(unresolved.reason(), unresolved.candidates());
            case Invalid<T> invalid -> new Invalid<>(invalid.diagnosticIds());
            case NotAnalyzed<T> notAnalyzed -> new NotAnalyzed<>(notAnalyzed.reason());
        };
    }
}
