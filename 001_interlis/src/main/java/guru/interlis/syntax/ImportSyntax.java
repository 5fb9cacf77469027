/*
 * Records an import of a model by name, whether it is unqualified, and an optional target model
 * symbol id. It holds no nested nodes, so children() is empty.
 */
package guru.interlis.syntax;

import guru.interlis.model.SymbolId;
import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Import statement. */
public record ImportSyntax(
    SyntaxNodeId id, SourceRange range, String modelName, boolean unqualified, Optional<SymbolId> targetModel)
    implements SyntaxNode {
  public ImportSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(modelName, "modelName");
    targetModel = Objects.requireNonNull(targetModel, "targetModel");
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.IMPORT;
  }

  @Override
  public List<SyntaxNode> children() {
    return List.of();
  }
}
