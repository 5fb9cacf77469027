/*
 * Snapshot of workspace counters for parses, syntax reuse, semantic analyses, accepted and stale
 * analyses, cached entries, evictions and cancellations; a single negative counter rejects the
 * whole record.
 */
package guru.interlis.workspace;

/** Counters for cache reuse, synchronous work, and acceptance outcomes. */
public record WorkspaceMetrics(long parses, long syntaxReuses, long semanticAnalyses,
        long acceptedAnalyses, long staleAnalyses, int cachedSyntaxEntries, int cachedAnalysisEntries,
        long evictions, long cancellations) {
    public WorkspaceMetrics {
        if (parses < 0 || syntaxReuses < 0 || semanticAnalyses < 0
                || acceptedAnalyses < 0 || staleAnalyses < 0 || cachedSyntaxEntries < 0
                || cachedAnalysisEntries < 0 || evictions < 0 || cancellations < 0) {
            throw new IllegalArgumentException("metrics must be non-negative");
        }
    }
}
