/*
 * Text kinds a TextType can carry: TEXT, MTEXT, NAME and URI.
 */
package guru.interlis.model;

/**
 * INTERLIS text semantics for canonical prefixes and lexical validation.
 */
public enum TextKind {
    TEXT, MTEXT, NAME, URI
}
