/*
 * Three temporal value kinds: date, time of day, and date with time.
 */
package guru.interlis.model;

/**
 * Kinds of INTERLIS temporal values.
 */
public enum TemporalKind {
    DATE, TIMEOFDAY, DATETIME
}
