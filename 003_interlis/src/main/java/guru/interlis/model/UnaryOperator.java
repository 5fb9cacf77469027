/*
 * The two operators a unary expression node can apply.
 */
package guru.interlis.model;

public enum UnaryOperator { NOT, NEGATE }
