/*
 * The two collection kinds, BAG and LIST.
 */
package guru.interlis.model;

public enum CollectionKind { BAG, LIST }
