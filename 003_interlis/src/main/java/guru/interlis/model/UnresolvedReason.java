/*
 * Reasons why a name or reference could not be resolved.
 */
package guru.interlis.model;

public enum UnresolvedReason { NAME_NOT_FOUND, AMBIGUOUS_NAME, NOT_A_TYPE, NOT_A_UNIT, UNKNOWN_ID,
  REFERENCE_UNRESOLVED, OUTSIDE_SELECTION }
