/*
 * Bounds each workspace cache by entry count and caps retained source text in UTF-16 code units;
 * every limit must be zero or more.
 */
package guru.interlis.workspace;

/** Per-workspace cache limits and the configured upper bound for retained exact source text. */
public record CacheLimits(int maxSyntaxEntries, int maxAnalysisEntries, int maxQueryEntries,
        long maxRetainedSourceUtf16Units) {
    public CacheLimits {
        if (maxSyntaxEntries < 0
                || maxAnalysisEntries < 0
                || maxQueryEntries < 0
                || maxRetainedSourceUtf16Units < 0) {
            throw new IllegalArgumentException("cache limits must be non-negative");
        }
    }

    public static CacheLimits defaults() {
        // Positional defaults: 128 syntax entries, 4 analysis entries, 1024 query entries and
        // 16,777,216 retained UTF-16 units.
        return new CacheLimits(128, 4, 1024, 16_777_216);
    }
}
