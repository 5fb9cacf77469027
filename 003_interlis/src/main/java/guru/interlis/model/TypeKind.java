/*
 * Lists the type categories; each TypeDescriptor record reports one of these from kind(), e.g.
 * TextType gives TEXT, ReferenceType gives REFERENCE and PendingType gives PENDING.
 */
package guru.interlis.model;

/**
 * INTERLIS semantic type categories from the language reference.
 */
public enum TypeKind {
    ENUM_ARGUMENT, METAOBJECT, OBJECT_ARGUMENT, OBJECT_SET, CLASS_VALUE, ATTRIBUTE_PATH,
    GEOMETRY, FORMATTED, TEXT, BOOLEAN, ALIGNMENT, NUMERIC, ENUMERATION, COORDINATE,
    BLACKBOX, OID, REFERENCE, DOMAIN_REFERENCE,
    /** Static structure assignment whose runtime structure may be a subtype. */
    STRUCTURE_VALUE,
    COLLECTION, GENERIC, DEFERRED, ERROR, PENDING
}
