/*
 * Records the header facts of one model declaration that resolution needs: where it lives, its
 * name and version, language version, declaration offset and imports.
 */
package guru.interlis.workspace.resolution;

import guru.interlis.model.LanguageVersion;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;
import guru.interlis.syntax.ImportSyntax;
import guru.interlis.syntax.ModelSyntax;

import java.util.List;
import java.util.Objects;

/** Resolver heading is declaration-order syntax data, never referential semantic model data. */
public record ModelHeader(
    SourceId source,
    SourceRevision revision,
    String modelName,
    String modelVersion,
    LanguageVersion languageVersion,
    int declarationOffset,
    List<ImportSyntax> imports) {
  /**
   * The imports are copied so the header cannot change after construction.
   */
  public ModelHeader {
    Objects.requireNonNull(source, "source");
    Objects.requireNonNull(revision, "revision");
    Objects.requireNonNull(modelName, "modelName");
    Objects.requireNonNull(modelVersion, "modelVersion");
    Objects.requireNonNull(languageVersion, "languageVersion");
    imports = List.copyOf(Objects.requireNonNull(imports, "imports"));
  }

  /**
   * The offset is the model range's start, which prepare later compares with each parsed model's
   * start to find this model again.
   */
  static ModelHeader of(SourceId source, SourceRevision revision, ModelSyntax model) {
    return new ModelHeader(
        source,
        revision,
        model.name(),
        model.modelVersion(),
        model.languageVersion(),
        model.range().startOffset(),
        model.imports());
  }
}
