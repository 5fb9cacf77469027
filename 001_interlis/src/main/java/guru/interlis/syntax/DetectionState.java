/*
 * Four plain detection state constants with no fields or behavior.
 */
package guru.interlis.syntax;

public enum DetectionState { DETECTED, ABSENT, UNSUPPORTED, ASSUMED_FOR_RECOVERY }
