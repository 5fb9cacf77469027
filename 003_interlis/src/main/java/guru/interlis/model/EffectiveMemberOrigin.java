/*
 * Says whether an effective member is declared locally, inherited or overridden.
 */
package guru.interlis.model;

/** Origin of an effective member. */
public enum EffectiveMemberOrigin {
  LOCAL,
  INHERITED,
  OVERRIDDEN
}
