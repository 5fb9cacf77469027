/*
 * Closed set of the six constraint definition kinds.
 */
package guru.interlis.model;

public sealed interface ConstraintDefinition permits MandatoryConstraint, PlausibilityConstraint,
  UniquenessConstraint, ExistenceConstraint, SetConstraint, DomainConstraint {}
