/*
 * The two kinds of blackbox content, XML and binary.
 */
package guru.interlis.model;

public enum BlackboxKind { XML, BINARY }
