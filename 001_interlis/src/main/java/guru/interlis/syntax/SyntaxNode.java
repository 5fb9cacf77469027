/*
 * Sets the common node contract and is sealed, so only the listed node families can implement it.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;

public sealed interface SyntaxNode permits DocumentSyntax, ModelSyntax, TopicSyntax, ImportSyntax,
    DeclarationSyntax, TypeSyntax, ExpressionSyntax, NameSyntax, ErrorSyntax, RecoveredSyntax,
    SkippedSyntax, ExistenceConstraintSyntax {
  SyntaxNodeId id();
  SyntaxKind kind();
  SourceRange range();
  List<SyntaxNode> children();
  default boolean synthetic() { return false; }
  /**
   * Width is the length of the node's range; nodeAt uses it to rank the nodes that cover an
   * offset.
   */
  default int width() { return range().length(); }
}
