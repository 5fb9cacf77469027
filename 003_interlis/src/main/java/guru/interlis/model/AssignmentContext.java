/*
 * The four situations in which an assignment can occur.
 */
package guru.interlis.model;

public enum AssignmentContext { NORMAL, ATTRIBUTE_OVERRIDE, DOMAIN_EXTENSION, FUNCTION_ARGUMENT }
