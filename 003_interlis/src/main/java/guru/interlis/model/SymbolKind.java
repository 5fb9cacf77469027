/*
 * Lists the structural symbol kinds; records such as RoleSymbol, StructureSymbol and TopicSymbol
 * check their header against one of these.
 */
package guru.interlis.model;

/**
 * Strukturelle INTERLIS-Symbolarten.
 */
public enum SymbolKind {
    GRAPHIC, DRAWING_RULE, MODEL, TOPIC, CLASS, STRUCTURE, ASSOCIATION, ATTRIBUTE, ROLE, DOMAIN,
    CONSTRAINT, ENUM_ELEMENT, UNIT, FUNCTION, PARAMETER, CONTEXT, METADATA_BASKET, METAOBJECT, LINE_FORM, VIEW, VIEW_BASE, UNSUPPORTED
}
