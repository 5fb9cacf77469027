package guru.interlis.model;

/** OID keyword/data family. */
public enum OidKind { ANY, NUMERIC, TEXT, UUID }
