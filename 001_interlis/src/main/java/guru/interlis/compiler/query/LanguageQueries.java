/*
 * Defines the editor-facing queries a language service runs against one immutable
 * AnalysisSnapshot, each taking a cancellation token. Cursor-based queries take an empty source
 * range that must point into a revision the snapshot knows, and answer with a four-way
 * QueryResult: known, unresolved, invalid or not analyzed. References and rename planning take a
 * SymbolRef bound to the same snapshot, which symbolAt supplies. Renaming is split into two calls:
 * prepareRename checks the name under the cursor, and planRename computes document edits against
 * expected source revisions without changing the snapshot. Completion has its own query and result
 * types.
 */
package guru.interlis.compiler.query;

import guru.interlis.compiler.AnalysisSnapshot;
import guru.interlis.execution.CancellationToken;
import guru.interlis.model.SymbolRef;
import guru.interlis.model.query.QueryResult;
import guru.interlis.source.SourceRange;

/** Snapshot-scoped query and editing APIs for language-service consumers. */
public interface LanguageQueries {
    /**
     * Returns the declaration or reference symbol at the supplied cursor.
     *
     * @param snapshot immutable analysis snapshot to query
     * @param cursor empty range inside the requested source revision
     * @param token cancellation token for the query
     * @return known, unresolved, invalid, or not-analyzed symbol result
     */
    QueryResult<SymbolRef> symbolAt(AnalysisSnapshot snapshot, SourceRange cursor,
        CancellationToken token);
    /**
     * Returns the definition target for the symbol at the cursor.
     *
     * @param snapshot immutable analysis snapshot to query
     * @param cursor empty range inside the requested source revision
     * @param token cancellation token for the query
     * @return known, unresolved, invalid, or not-analyzed definition target
     */
    QueryResult<DefinitionTarget> definition(AnalysisSnapshot snapshot, SourceRange cursor,
        CancellationToken token);
    /**
     * Returns hover information for the symbol at the cursor.
     *
     * @param snapshot immutable analysis snapshot to query
     * @param cursor empty range inside the requested source revision
     * @param token cancellation token for the query
     * @return known, unresolved, invalid, or not-analyzed hover result
     */
    QueryResult<HoverInfo> hover(AnalysisSnapshot snapshot, SourceRange cursor,
        CancellationToken token);
    /**
     * Computes completion candidates.
     *
     * @param snapshot immutable analysis snapshot to query
     * @param query completion cursor
     * @param token cancellation token for the query
     * @return completion candidates
     */
    CompletionResult complete(AnalysisSnapshot snapshot, CompletionQuery query,
        CancellationToken token);
    /**
     * Returns resolved references for a symbol within the requested snapshot.
     *
     * @param snapshot immutable analysis snapshot to query
     * @param symbol symbol identity bound to the snapshot
     * @param options reference inclusion options
     * @param token cancellation token for the query
     * @return reference occurrences with source coverage metadata
     */
    ReferenceResult references(AnalysisSnapshot snapshot, SymbolRef symbol, ReferenceOptions options,
        CancellationToken token);
    /**
     * Decides whether an editable symbol name can safely be rename-prepared at the cursor.
     *
     * @param snapshot immutable analysis snapshot to query
     * @param cursor empty range inside the requested source revision
     * @param token cancellation token for the query
     * @return rename preparation with a rejection reason when unavailable
     */
    RenamePreparation prepareRename(AnalysisSnapshot snapshot, SourceRange cursor,
        CancellationToken token);
    /**
     * Builds a rename plan without mutating snapshot state.
     *
     * @param snapshot immutable analysis snapshot to query
     * @param request rename request with expected source revisions
     * @param token cancellation token for the query
     * @return document edits, or a rejection reason
     */
    RenamePlan planRename(AnalysisSnapshot snapshot, RenameRequest request,
        CancellationToken token);

    /**
     * Creates the standard snapshot-scoped query service.
     *
     * @return a query service implementation
     */
    static LanguageQueries create() {
        // Every call builds a new LanguageQueryService. That class declares no fields, so
        // instances carry no state between queries, and each answer depends only on the snapshot
        // and arguments passed in. Callers may therefore share one instance or create one per
        // request without any difference in results.
        return new LanguageQueryService();
    }
}
