/*
 * Aggregation kind of one role side: none, aggregation or composition.
 */
package guru.interlis.model;

/**
 * Aggregationsart einer Rollenseite.
 */
public enum RoleAggregation {
    NONE,
    AGGREGATION,
    COMPOSITION
}
