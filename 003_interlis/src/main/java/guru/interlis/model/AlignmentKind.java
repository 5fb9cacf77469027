/*
 * The two directions an AlignmentType can carry as its alignment value.
 */
package guru.interlis.model;

public enum AlignmentKind { HORIZONTAL, VERTICAL }
