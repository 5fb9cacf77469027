/*
 * Closes the set of expression node types. Only the records permitted below may implement this
 * interface, so a switch over an ExpressionSyntax can be exhaustive. A new expression record must
 * be added to this permits list or it will not compile.
 */
package guru.interlis.syntax;

public sealed interface ExpressionSyntax extends SyntaxNode
    permits LiteralExpressionSyntax,
        AttributeConstantExpressionSyntax,
        ParameterExpressionSyntax,
        PathExpressionSyntax,
        BinaryExpressionSyntax,
        UnaryExpressionSyntax,
        DefinedExpressionSyntax,
        ConstantExpressionSyntax,
        UndefinedExpressionSyntax,
        ParenthesizedExpressionSyntax,
        FunctionCallExpressionSyntax,
        BuiltinFunctionExpressionSyntax,
        EnumerationConstantExpressionSyntax,
        ClassConstantExpressionSyntax,
        GenericConstantExpressionSyntax,
        ObjectSetExpressionSyntax,
        InspectionExpressionSyntax,
        UnsupportedExpressionSyntax {}
