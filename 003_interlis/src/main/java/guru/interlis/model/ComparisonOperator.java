/*
 * The two kinds of comparison: equality and ordering.
 */
package guru.interlis.model;

public enum ComparisonOperator { EQUALITY, ORDERING }
