/*
 * Offers two choices: hide inherited members, or show them marked with their origin.
 */
package guru.interlis.projection;

/** Whether inherited members are shown and clearly distinguished from declared members. */
public enum InheritedMembers {
  HIDE,
  SHOW_WITH_ORIGIN
}
