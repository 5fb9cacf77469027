/*
 * Classifies where in the structure a reference occurs, from type uses to declaration ends.
 */
package guru.interlis.model;

/**
 * Strukturelle Gebrauchsklasse einer Referenz.
 */
public enum ReferenceUsage {
    TYPE_USE,
    BASE_TYPE,
    ROLE_TARGET,
    IMPORT,
    EXPRESSION,
    DECLARATION_END
}
