/*
 * Points to one model declaration: its source, revision, name, optional version and the
 * declaration's offset.
 */
package guru.interlis.compiler;

import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;

import java.util.Objects;
import java.util.Optional;

public record ModelLocation(
    SourceId source,
    SourceRevision revision,
    String modelName,
    Optional<String> modelVersion,
    int declarationOffset
) {
  public ModelLocation {
    Objects.requireNonNull(source, "source");
    Objects.requireNonNull(revision, "revision");
    Objects.requireNonNull(modelName, "modelName");
    // An absent version is Optional.empty(), never null.
    modelVersion = Objects.requireNonNull(modelVersion, "modelVersion");
    // Offset 0 is accepted, and any negative offset throws.
    if (declarationOffset < 0) {
      throw new IllegalArgumentException("declarationOffset must be non-negative");
    }
  }
}
