/*
 * Describes one model that must still be fetched, with any locators that might hold it, a readable
 * reason and the import sites that need it.
 */
package guru.interlis.workspace.resolution;

import guru.interlis.compiler.ImportSite;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** One logical model fetch may list several possible locators. */
public record PendingSourceRequest(
    String modelName,
    Optional<String> modelVersion,
    List<String> possibleLocators,
    String reason,
    List<ImportSite> importSites) {
  /**
   * Lists are copied so the request stays fixed; prepare leaves modelName empty when only a root
   * source was missing.
   */
  public PendingSourceRequest {
    Objects.requireNonNull(modelName, "modelName");
    modelVersion = Objects.requireNonNull(modelVersion, "modelVersion");
    possibleLocators =
        List.copyOf(Objects.requireNonNull(possibleLocators, "possibleLocators"));
    Objects.requireNonNull(reason, "reason");
    importSites = List.copyOf(Objects.requireNonNull(importSites, "importSites"));
  }
}
