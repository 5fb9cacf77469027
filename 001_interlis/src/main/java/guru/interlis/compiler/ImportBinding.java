/*
 * Links one import site to the result of resolving it; both parts are required.
 */
package guru.interlis.compiler;

import java.util.Objects;

public record ImportBinding(ImportSite site, ImportResolution resolution) {
  public ImportBinding {
    Objects.requireNonNull(site, "site");
    Objects.requireNonNull(resolution, "resolution");
  }
}
