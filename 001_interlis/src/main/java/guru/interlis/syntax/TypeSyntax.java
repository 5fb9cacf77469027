/*
 * Sealed marker for type nodes: it adds no members to SyntaxNode, and only the listed type records
 * may implement it, so a switch over TypeSyntax can be exhaustive.
 */
package guru.interlis.syntax;

public sealed interface TypeSyntax extends SyntaxNode permits EnumArgumentTypeSyntax,
    MetaObjectTypeSyntax,
    TextTypeSyntax, NumericTypeSyntax, BooleanTypeSyntax, EnumerationTypeSyntax,
    DomainReferenceSyntax, ReferenceTypeSyntax, StructureValueTypeSyntax, CollectionTypeSyntax,
    CoordinateTypeSyntax, TemporalTypeSyntax, OidTypeSyntax, BlackboxTypeSyntax,
    AlignmentTypeSyntax, FormattedTypeSyntax, GenericTypeSyntax, EnumTreeValueSyntax,
    LineTypeSyntax, ClassValueTypeSyntax, AttributePathTypeSyntax, ObjectArgumentTypeSyntax,
    UnsupportedTypeSyntax {
}
