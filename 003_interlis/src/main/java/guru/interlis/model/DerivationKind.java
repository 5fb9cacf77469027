/*
 * Lists the kinds of derivation relation that can link one symbol to another.
 */
package guru.interlis.model;

/** Kind of derivation relation between symbols. */
public enum DerivationKind {
  INHERITANCE,
  CONTEXTUALIZATION,
  OVERRIDE,
  ALIAS,
  EFFECTIVE_MEMBER,
  IMPLICIT_ROLE
}
