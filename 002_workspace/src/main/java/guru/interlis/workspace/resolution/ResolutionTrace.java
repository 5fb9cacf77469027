/*
 * Holds the ordered decision strings of one resolution; the list is copied and rejects null
 * elements.
 */
package guru.interlis.workspace.resolution;

import java.util.List;
import java.util.Objects;

/** Deterministic decisions taken while constructing the closure. */
public record ResolutionTrace(List<String> decisions) {
    public ResolutionTrace { decisions = List.copyOf(Objects.requireNonNull(decisions, "decisions")); }
    public static ResolutionTrace empty() { return new ResolutionTrace(List.of()); }
}
