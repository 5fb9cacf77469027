/*
 * Bundles the root model selectors, the resolution policy, the analysis budget, the expected
 * inventory fingerprint and the semantic overlays for one closure, validating them on
 * construction.
 */
package guru.interlis.workspace.resolution;

import guru.interlis.compiler.AnalysisBudget;
import guru.interlis.compiler.ModelSelector;
import guru.interlis.compiler.SemanticOverlays;

import java.util.List;
import java.util.Objects;

/** Immutable request for producing one resolved closure. */
public record ResolutionRequest(
        List<ModelSelector> roots,
        ResolutionPolicy policy,
        AnalysisBudget budget,
        String expectedInventoryFingerprint,
        SemanticOverlays overlays) {
    public ResolutionRequest(List<ModelSelector> roots, ResolutionPolicy policy, AnalysisBudget budget,
            String expectedInventoryFingerprint) {
        // Callers without overlays get SemanticOverlays.empty().
        this(roots, policy, budget, expectedInventoryFingerprint, SemanticOverlays.empty());
    }
    public ResolutionRequest {
        Objects.requireNonNull(overlays, "overlays");
        // The roots are copied, so later changes to the caller's list do not leak in; a null
        // element also throws here.
        roots = List.copyOf(Objects.requireNonNull(roots, "roots"));
        if (roots.isEmpty()) throw new IllegalArgumentException("at least one root selector is required");
        Objects.requireNonNull(policy, "policy");
        Objects.requireNonNull(budget, "budget");
        Objects.requireNonNull(expectedInventoryFingerprint, "expectedInventoryFingerprint");
    }
}
