package guru.interlis.model;

/** Kind of MODEL symbol. */
public enum ModelKind { NORMAL, TYPE, REFSYSTEM, SYMBOLOGY }
