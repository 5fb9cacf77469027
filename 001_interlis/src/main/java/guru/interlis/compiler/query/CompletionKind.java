package guru.interlis.compiler.query;

/** Presentation kind of a language-service completion candidate. */
public enum CompletionKind { FUNCTION, UNIT, VIEW, VIEW_BASE, CONTEXT, ENUM_ELEMENT, GRAPHIC, DRAWING_RULE, MODEL, TOPIC, CLASS, STRUCTURE, ASSOCIATION, DOMAIN, ATTRIBUTE, ROLE, PARAMETER, LINE_FORM, METADATA_BASKET, METAOBJECT, CONSTRAINT, KEYWORD }
