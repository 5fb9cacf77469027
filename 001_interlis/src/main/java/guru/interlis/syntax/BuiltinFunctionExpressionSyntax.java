/*
 * Expression node for a call to a named built-in function; the function name node and the argument
 * expressions, frozen at construction, form its children.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public record BuiltinFunctionExpressionSyntax(
        SyntaxNodeId id, SourceRange range, NameSyntax functionName, List<ExpressionSyntax> arguments) implements ExpressionSyntax {
    public BuiltinFunctionExpressionSyntax { Objects.requireNonNull(id, "id"); Objects.requireNonNull(range, "range");
        Objects.requireNonNull(functionName, "functionName");
        arguments = List.copyOf(Objects.requireNonNull(arguments, "arguments")); }
    @Override public SyntaxKind kind() { return SyntaxKind.EXPRESSION_BUILTIN; }
    /**
     * The function name always comes first, then the arguments in call order, so a call with no
     * arguments yields a one-element list.
     */
    @Override public List<SyntaxNode> children() {
        ArrayList<SyntaxNode> children = new ArrayList<>();
        children.add(functionName); children.addAll(arguments); return List.copyOf(children); }
}
