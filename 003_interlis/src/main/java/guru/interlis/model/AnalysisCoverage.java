/*
 * Records how far analysis got, per phase and optional source, and decides whether a
 * ClosureSelection is fully covered. An entry with an empty source applies to no particular source
 * and is always taken into account. Pairs that have no recorded entry count as NOT_REQUESTED. The
 * entry list is copied at construction, so later changes to the caller's list have no effect.
 */
package guru.interlis.model;

import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.diagnostics.Phase;
import guru.interlis.source.SourceId;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public record AnalysisCoverage(List<AnalysisCoverage.CoverageEntry> entries) {
  public AnalysisCoverage { entries = List.copyOf(Objects.requireNonNull(entries,"entries")); }
  public static AnalysisCoverage empty(){return new AnalysisCoverage(List.of());}
  /**
   * Returns the first match if duplicates exist. When nothing matches, it returns a NOT_REQUESTED
   * entry that is made up on the spot and not stored. An empty source matches only entries whose
   * source is also empty.
   */
  public CoverageEntry entry(Phase phase, Optional<SourceId> source){
    return entries.stream().filter(e->e.phase()==phase&&e.source().equals(source))
      .findFirst().orElse(new CoverageEntry(phase,source,CoverageStatus.NOT_REQUESTED,Optional.empty(),Optional.empty()));
  }
  public boolean isCompleteFor(ClosureSelection selection){
    Objects.requireNonNull(selection,"selection");
    // Every required phase must be COMPLETE for every selected source. With 2 phases and 3 sources
    // that is 6 lookups, and a pair with no entry fails as NOT_REQUESTED.
    for(Phase phase:selection.requiredPhases()) for(SourceId source:selection.sources()) { CoverageStatus status = entry(phase,Optional.of(source)).status(); if(status != CoverageStatus.COMPLETE) return false; }
    for(CoverageEntry entry: entries){
      // Entries for sources outside the selection are skipped; source-less entries are always
      // checked.
      if(entry.source().isPresent() && !selection.sources().contains(entry.source().get())) continue;
      switch(entry.status()) {
        // Any of these statuses fails the check, even in a phase the selection does not require.
        case NOT_IMPLEMENTED, CANCELLED, BUDGET_EXCEEDED, BLOCKED_BY_ERROR -> { return false; }
        // A NOT_REQUESTED entry fails only when it has no source and its phase is required;
        // per-source NOT_REQUESTED entries were already handled by the first loop.
        case NOT_REQUESTED -> { if(selection.requiredPhases().contains(entry.phase()) && entry.source().isEmpty() && entry.status()==CoverageStatus.NOT_REQUESTED) return false; }
        case COMPLETE -> {}
      }
    }
    return true;
  }
  /**
   * Collects the feature ids of NOT_IMPLEMENTED entries that are source-less or belong to a
   * selected source, keeping first-seen order and removing duplicates.
   */
  public Set<String> unsupportedFeaturesFor(ClosureSelection selection){ Set<String> features = new LinkedHashSet<>(); for(CoverageEntry entry:entries){ if(entry.status()==CoverageStatus.NOT_IMPLEMENTED && entry.featureId().isPresent() && (entry.source().isEmpty() || selection.sources().contains(entry.source().get()))) features.add(entry.featureId().get()); } return features; }
  /**
   * Leaves out NOT_REQUESTED as well as COMPLETE, so only the problem statuses remain.
   */
  public List<CoverageEntry> incompleteEntries(){return entries.stream().filter(e->e.status()!=CoverageStatus.COMPLETE&&e.status()!=CoverageStatus.NOT_REQUESTED).toList();}
  @Override public String toString(){return entries.stream().map(e->e.phase()+":"+e.status()).collect(Collectors.joining(",","AnalysisCoverage[","]"));}
  public record CoverageEntry(Phase phase, Optional<SourceId> source, CoverageStatus status, Optional<String> featureId, Optional<DiagnosticId> diagnosticId){ public CoverageEntry { Objects.requireNonNull(phase,"phase"); source=Objects.requireNonNull(source,"source"); Objects.requireNonNull(status,"status"); featureId=Objects.requireNonNull(featureId,"featureId"); diagnosticId=Objects.requireNonNull(diagnosticId,"diagnosticId"); } }
}
