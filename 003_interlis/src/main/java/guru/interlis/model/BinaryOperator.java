/*
 * Operators a BinaryExpression can apply: comparisons, logic and arithmetic.
 */
package guru.interlis.model;

public enum BinaryOperator { EQ,NEQ,LT,LTE,GT,GTE,AND,OR,IMPLIES,PLUS,MINUS,MUL,DIV }
