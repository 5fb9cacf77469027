/*
 * The parsed model entries of one ilimodels.xml in document order, which the precursor chain
 * rules depend on.
 */
package guru.interlis.repository;

import java.util.List;
import java.util.Objects;

public record RepositoryIndex(List<RepositoryModelMetadata> models) {
  public RepositoryIndex { models = List.copyOf(Objects.requireNonNull(models, "models")); }
}
