/*
 * Bundles the root model selectors, the sources and the options for one compilation, and requires
 * at least one root.
 */
package guru.interlis.compiler;

import guru.interlis.compiler.internal.CompilationFingerprinter;

import java.util.List;
import java.util.Objects;

public record CompilationRequest(List<ModelSelector> roots, SourceSet sources, CompilerOptions options) {
  public CompilationRequest {
    roots = List.copyOf(Objects.requireNonNull(roots, "roots"));
    if (roots.isEmpty()) {
      throw new IllegalArgumentException("at least one root selector is required");
    }
    Objects.requireNonNull(sources, "sources");
    Objects.requireNonNull(options, "options");
  }

  public CompilationFingerprint fingerprint() {
    // Delegates to CompilationFingerprinter and passes AnalysisReuse.none(), so no earlier
    // analysis or syntax goes into this fingerprint.
    return new CompilationFingerprinter().fingerprint(this, AnalysisReuse.none());
  }
}
