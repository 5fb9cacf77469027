/*
 * Picks a root model either by name, with an optional version and source hint, or by a whole
 * source.
 */
package guru.interlis.compiler;

import guru.interlis.source.SourceId;

import java.util.Objects;
import java.util.Optional;

public sealed interface ModelSelector {
  record ByName(String modelName, Optional<String> modelVersion, Optional<SourceId> sourceHint) implements ModelSelector {
    public ByName {
      Objects.requireNonNull(modelName, "modelName");
      // Whitespace-only names are refused as well as empty ones.
      if (modelName.isBlank()) {
        throw new IllegalArgumentException("modelName must not be blank");
      }
      modelVersion = Objects.requireNonNull(modelVersion, "modelVersion");
      sourceHint = Objects.requireNonNull(sourceHint, "sourceHint");
    }
  }

  record BySource(SourceId source) implements ModelSelector {
    public BySource {
      Objects.requireNonNull(source, "source");
    }
  }
}
