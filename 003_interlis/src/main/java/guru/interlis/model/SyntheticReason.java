/*
 * Reasons recorded for a synthetic representation, such as a missing type or an unsupported
 * construct.
 */
package guru.interlis.model;

/**
 * Grund fuer eine synthetische Repraesentation.
 */
public enum SyntheticReason {
    MISSING_TYPE,
    MISSING_REFERENCE,
    IMPLICIT_ELEMENT,
    TEST_FIXTURE,
    UNSUPPORTED_CONSTRUCT
}
