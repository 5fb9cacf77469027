/*
 * Pins one model to a version, a source and the digest of that source's bytes. A file source is
 * canonicalized like lock and source-pin keys, so one file written two ways gives equal pins.
 * selector() is the model selection the pin forces: its name, its version and its exact source.
 */
package guru.interlis.repository;

import guru.interlis.compiler.ModelSelector;
import guru.interlis.source.SourceId;

import java.util.Objects;
import java.util.Optional;

public record ModelPin(String modelName, String modelVersion, SourceId source, ContentDigest digest) {
  public ModelPin {
    Objects.requireNonNull(modelName, "modelName");
    Objects.requireNonNull(modelVersion, "modelVersion");
    Objects.requireNonNull(digest, "digest");
    source = new SourceId(SourceUris.canonicalFile(Objects.requireNonNull(source, "source").value()));
    if (modelName.isBlank()) throw new IllegalArgumentException("model pin needs a model name");
  }

  /** An empty version, as a model without VERSION gives, leaves the version open. */
  public ModelSelector.ByName selector() {
    return new ModelSelector.ByName(modelName, Optional.of(modelVersion).filter(value -> !value.isEmpty()),
        Optional.of(source));
  }
}
