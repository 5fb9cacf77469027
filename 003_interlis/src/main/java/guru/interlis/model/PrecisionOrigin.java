/*
 * Records where an effective arithmetic precision came from: lexical, declared or computed.
 */
package guru.interlis.model;

/**
 * Herkunft einer effektiven Arithmetikgenauigkeit.
 */
public enum PrecisionOrigin {
    LEXICAL,
    DECLARED,
    COMPUTED
}
