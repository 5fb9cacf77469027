/*
 * Enumerates why an update or a configuration replacement invalidated analysis inputs; receipts
 * list these values to say what changed.
 */
package guru.interlis.workspace;

/** Reason an update or configuration replacement changed analysis inputs. */
public enum InvalidationReason {
    SOURCE_CONTENT_CHANGED,
    SOURCE_ADDED,
    SOURCE_REMOVED,
    DEPENDENT_SOURCE_CHANGED,
    CONFIGURATION_CHANGED,
    RESOLVER_CHANGED,
    CACHE_LIMIT_CHANGED,
    NEGATIVE_LOOKUP_INVALIDATED
}
