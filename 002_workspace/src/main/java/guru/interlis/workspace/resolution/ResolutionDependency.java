/*
 * Records one selector lookup made during resolution, with the import sites that caused it, every
 * candidate found and the inventory fingerprint it was made against.
 */
package guru.interlis.workspace.resolution;

import guru.interlis.compiler.ImportSite;
import guru.interlis.compiler.ModelLocation;
import guru.interlis.compiler.ModelSelector;
import guru.interlis.compiler.ResolutionFingerprint;

import java.util.List;
import java.util.Objects;

/** Fingerprints carry explicit non-existence facts for every consulted absent selector. */
public record ResolutionDependency(
    ModelSelector selector,
    List<ImportSite> importSites,
    List<ModelLocation> candidates,
    ResolutionDependency.Kind kind,
    ResolutionFingerprint fingerprint) {
  /**
   * prepare assigns POSITIVE for exactly one candidate, NEGATIVE for none and AMBIGUOUS for
   * several.
   */
  public enum Kind {
    POSITIVE, NEGATIVE, AMBIGUOUS
  }

  /**
   * Lists are copied so a recorded fact stays fixed.
   */
  public ResolutionDependency {
    Objects.requireNonNull(selector, "selector");
    importSites = List.copyOf(Objects.requireNonNull(importSites, "importSites"));
    candidates = List.copyOf(Objects.requireNonNull(candidates, "candidates"));
    Objects.requireNonNull(kind, "kind");
    Objects.requireNonNull(fingerprint, "fingerprint");
  }
}
