/*
 * Closed set of typed expression nodes. Every node carries its id, its result type, its type
 * state, its source range and the ids of its children. A tree is walked by looking up each child
 * id rather than by holding direct references.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.List;

public sealed interface TypedExpression permits LiteralExpression, PathExpression, BinaryExpression, UnaryExpression,
        DefinedExpression, FunctionCallExpression, SymbolValueExpression, ConstantExpression, ObjectSetExpression,
        InspectionExpression, UndefinedExpression, ErrorExpression {
  ExpressionId id(); TypeId typeId(); ExpressionTypeState typeState(); SourceRange range(); List<ExpressionId> children();
}
