package guru.interlis.model;

/** Primitive literal families. */
public enum LiteralKind { TEXT, NUMBER }
