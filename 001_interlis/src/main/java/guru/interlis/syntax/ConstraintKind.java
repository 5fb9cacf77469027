/*
 * Six constraint families; only PLAUSIBILITY and SET unlock extra constraint payloads.
 */
package guru.interlis.syntax;

public enum ConstraintKind { MANDATORY, PLAUSIBILITY, EXISTENCE, UNIQUENESS, SET, DOMAIN }
