/*
 * Whether an expression's type is resolved, in error or still pending.
 */
package guru.interlis.model;

/** Expression type and diagnostic state. */
public enum ExpressionTypeState {
  RESOLVED,
  ERROR,
  PENDING
}
