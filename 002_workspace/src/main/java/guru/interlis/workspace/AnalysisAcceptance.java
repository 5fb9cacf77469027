package guru.interlis.workspace;

/** Result of accepting analysis for the original workspace capture boundary. */
public enum AnalysisAcceptance {
    /** The request remained revision-consistent and negative results may be retained. */
    ACCEPTED,
    /** The operation succeeded but is stale, so negative lookups must not be committed as final. */
    STALE_NO_COMMIT
}
