/*
 * Lists the contexts in which an extension or restriction diagnostic can arise.
 */
package guru.interlis.model;

/** Context in which an extension/restriction diagnostic may arise. */
public enum ExtensionContext {
  CLASS_INHERITANCE,
  STRUCTURE_INHERITANCE,
  DOMAIN_EXTENSION
}
