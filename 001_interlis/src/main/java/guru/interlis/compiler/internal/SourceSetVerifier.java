/*
 * Checks a SourceSet in two steps: each map key must equal its SourceText's id, and each resolved
 * import must point at a source in the set with the same revision. A key mismatch throws, since
 * the set itself is malformed. A bad import target is instead reported as an ERROR at the import's
 * name, and checking goes on with the remaining bindings.
 */
package guru.interlis.compiler.internal;

import guru.interlis.compiler.ImportBinding;
import guru.interlis.compiler.ImportResolution;
import guru.interlis.compiler.SourceSet;
import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticCode;
import guru.interlis.diagnostics.DiagnosticDraft;
import guru.interlis.diagnostics.Phase;
import guru.interlis.diagnostics.Severity;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceText;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Verifies source/revision invariants of a source set. */
public final class SourceSetVerifier {
  public void verify(SourceSet sources, DiagnosticCollector diagnostics) {
    Objects.requireNonNull(sources, "sourceSet");
    for (Map.Entry<SourceId, SourceText> entry : sources.sources().entrySet()) {
      SourceText source = entry.getValue();
      if (!entry.getKey().equals(source.id()))
        throw new IllegalArgumentException("SourceSet key does not match SourceText.id()");
    }
    for (ImportBinding binding : sources.imports()) {
      // Unresolved imports are skipped; only resolved targets are checked here.
      if (!(binding.resolution() instanceof ImportResolution.Resolved resolved)) continue;
      SourceText resolvedSource = sources.sources().get(resolved.target().source());
      // A missing source and a different revision are both reported with the same message.
      if (resolvedSource == null || !resolvedSource.revision().equals(resolved.target().revision())) {
        diagnostics.emit(DiagnosticDraft.of(new DiagnosticCode("ILI-RES-0004"),
                Severity.ERROR, Phase.SOURCE_RESOLUTION,
                "diagnostic.resolution.identity").at(binding.site().nameRange())
            .argument(new DiagnosticArgument.IdentifierArgument("expected",
                binding.site().importedModel()))
            .argument(new DiagnosticArgument.IdentifierListArgument("actual",
                List.of("binding points to a missing revision"))));
      }
    }
  }
}
