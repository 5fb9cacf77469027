/*
 * Records where an import appears, as the range of the imported name, and which model imports
 * which; all three parts are required.
 */
package guru.interlis.compiler;

import guru.interlis.source.SourceRange;

import java.util.Objects;

public record ImportSite(SourceRange nameRange, String importingModel, String importedModel) {
  public ImportSite {
    Objects.requireNonNull(nameRange, "nameRange");
    Objects.requireNonNull(importingModel, "importingModel");
    Objects.requireNonNull(importedModel, "importedModel");
  }
}
