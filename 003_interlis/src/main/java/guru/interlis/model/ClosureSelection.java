/*
 * Sources and phases that a coverage check must cover. Both sets are copied, so they are immutable
 * and free of nulls.
 */
package guru.interlis.model;

import guru.interlis.diagnostics.Phase;
import guru.interlis.source.SourceId;

import java.util.Objects;
import java.util.Set;

public record ClosureSelection(Set<SourceId> sources, Set<Phase> requiredPhases) {
  public ClosureSelection {
    sources=Set.copyOf(Objects.requireNonNull(sources,"sources"));
    requiredPhases=Set.copyOf(Objects.requireNonNull(requiredPhases,"requiredPhases"));
    // An empty set of sources or phases throws, so a coverage check never runs against an empty
    // selection.
    if(sources.isEmpty()) throw new IllegalArgumentException("closure selection needs at least one source");
    if(requiredPhases.isEmpty()) throw new IllegalArgumentException("closure selection needs required phases");
  }
}
