package guru.interlis.model;

/**
 * Typzugriff.
 */
public sealed interface TypeDescriptor permits EnumArgumentType, MetaObjectType, TextType, BooleanType,
                                               AlignmentType, NumericType, EnumerationType,
                                               CoordinateType, BlackboxType, OidType, ReferenceType,
                                               DomainReferenceType, StructureValueType, CollectionType,
                                               FormattedType, GeometryType, ClassValueType,
                                               AttributePathType, GenericType, ObjectArgumentType,
                                               DeferredTypeBinding, ErrorType, PendingType {
    /** Stabile Typidentitaet. */
    TypeId id();

    /** Strukturelle Typart. */
    TypeKind kind();

    /** Herkunft des Typs. */
    Origin origin();
}
