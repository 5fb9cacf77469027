package guru.interlis.model;

/** Construct modifier. */
public enum Modifier { ABSTRACT, EXTENDED, FINAL, TRANSIENT, MANDATORY, ORDERED, EXTERNAL, HIDING, GENERIC, VIEW, OID, DERIVED }
