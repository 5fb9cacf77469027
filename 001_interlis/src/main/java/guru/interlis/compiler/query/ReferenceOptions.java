/*
 * Options of a reference search; includeDeclaration adds the declaration name to the occurrences.
 */
package guru.interlis.compiler.query;

public record ReferenceOptions(boolean includeDeclaration) {}
