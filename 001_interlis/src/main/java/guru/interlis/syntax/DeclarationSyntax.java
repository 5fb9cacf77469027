/*
 * Closes the set of declaration node types: only the listed types may implement it, so a new
 * declaration kind must be added to this permits clause, and pattern switches over it can be
 * checked for exhaustiveness.
 */
package guru.interlis.syntax;

public sealed interface DeclarationSyntax extends SyntaxNode
        permits GraphicDeclarationSyntax, GraphicDeclarationSyntax.Rule,
        ClassDeclarationSyntax, StructureDeclarationSyntax,
        DomainDeclarationSyntax,
        AssociationDeclarationSyntax,
        AttributeDeclarationSyntax, RoleDeclarationSyntax,
        ConstraintDeclarationSyntax, MetadataBasketDeclarationSyntax,
        MetadataBasketDeclarationSyntax.ObjectDeclaration,
        LineFormDeclarationSyntax, ContextDeclarationSyntax,
        ParameterDeclarationSyntax, UnitDeclarationSyntax,
        FunctionDeclarationSyntax,
        ViewDeclarationSyntax, ExternalConstraintSyntax,
        UnsupportedDeclarationSyntax {}
