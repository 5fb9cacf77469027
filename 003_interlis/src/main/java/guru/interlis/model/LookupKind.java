package guru.interlis.model;

/** Construct family consulted by a lookup. */
public enum LookupKind { TYPE, VALUE, MEMBER, MODEL, TOPIC, SCOPE }
