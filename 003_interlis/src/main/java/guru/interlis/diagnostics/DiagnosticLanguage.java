/*
 * Selects German or English wording for diagnostic and related-location text.
 */
package guru.interlis.diagnostics;

public enum DiagnosticLanguage { DE, EN }
