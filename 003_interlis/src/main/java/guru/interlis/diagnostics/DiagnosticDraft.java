/*
 * Builds up the inputs of one diagnostic through chained calls. The factory fixes code, severity,
 * phase and message key, and every setter returns the same draft so calls can be strung together.
 * Single-valued parts (range, cause, symbol, failure) are overwritten by a later call, while
 * arguments, related locations, dependencies and tags accumulate in call order. Every setter
 * rejects null, and the getters hand out unmodifiable copies or Optionals, so reading a draft
 * never changes it.
 */
package guru.interlis.diagnostics;

import guru.interlis.execution.FailureId;
import guru.interlis.model.SymbolId;
import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Mutable diagnostic input, collected step by step before a diagnostic is created. */
public final class DiagnosticDraft {
    /**
     * These four values are fixed at creation and never null; everything else is optional and
     * starts empty or null.
     */
    private final DiagnosticCode code; private final Severity severity;
    private final Phase phase; private final String messageKey;
    private final List<DiagnosticArgument> arguments = new ArrayList<>();
    /**
     * Stays null until at() is called, which primaryRange() reports as an empty Optional.
     */
    private SourceRange primaryRange;
    private final List<RelatedLocation> relatedLocations = new ArrayList<>();
    private DiagnosticId causeId;
    private final List<DiagnosticId> dependsOn = new ArrayList<>();
    private SymbolId symbolId; private FailureId failureId;
    /**
     * LinkedHashSet drops a tag added twice but keeps first-insertion order, which tags()
     * preserves in its list.
     */
    private final Set<DiagnosticTag> tags = new LinkedHashSet<>();

    /**
     * Rejects a blank message key as well as a null one, so "" or "  " fails with
     * IllegalArgumentException.
     */
    private DiagnosticDraft(DiagnosticCode code, Severity severity, Phase phase, String messageKey) {
        this.code = Objects.requireNonNull(code, "code");
        this.severity = Objects.requireNonNull(severity, "severity");
        this.phase = Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(messageKey, "messageKey");
        if (messageKey.isBlank()) throw new IllegalArgumentException("messageKey must not be blank");
        this.messageKey = messageKey;
    }
    public static DiagnosticDraft of(DiagnosticCode code, Severity severity,
                                     Phase phase, String messageKey) {
        return new DiagnosticDraft(code, severity, phase, messageKey);
    }
    public DiagnosticDraft at(SourceRange range) { primaryRange = Objects.requireNonNull(range,"range"); return this; }
    public DiagnosticDraft argument(DiagnosticArgument argument) { arguments.add(Objects.requireNonNull(argument,"argument")); return this; }
    public DiagnosticDraft related(RelatedLocation location) { relatedLocations.add(Objects.requireNonNull(location,"location")); return this; }
    public DiagnosticDraft cause(DiagnosticId id) { causeId = Objects.requireNonNull(id,"id"); return this; }
    public DiagnosticDraft dependsOn(DiagnosticId id) { dependsOn.add(Objects.requireNonNull(id,"id")); return this; }
    public DiagnosticDraft symbol(SymbolId id) { symbolId = Objects.requireNonNull(id,"id"); return this; }
    public DiagnosticDraft failure(FailureId id) { failureId = Objects.requireNonNull(id,"id"); return this; }
    public DiagnosticDraft tag(DiagnosticTag tag) { tags.add(Objects.requireNonNull(tag,"tag")); return this; }
    public DiagnosticCode code() { return code; }
    public Severity severity() { return severity; }
    public Phase phase() { return phase; }
    public String messageKey() { return messageKey; }
    /**
     * List.copyOf returns an unmodifiable snapshot, so later argument() calls do not show up in a
     * list already handed out.
     */
    public List<DiagnosticArgument> arguments() { return List.copyOf(arguments); }
    public Optional<SourceRange> primaryRange() { return Optional.ofNullable(primaryRange); }
    public List<RelatedLocation> relatedLocations() { return List.copyOf(relatedLocations); }
    public Optional<DiagnosticId> causeId() { return Optional.ofNullable(causeId); }
    public List<DiagnosticId> dependsOn() { return List.copyOf(dependsOn); }
    public Optional<SymbolId> symbolId() { return Optional.ofNullable(symbolId); }
    public Optional<FailureId> failureId() { return Optional.ofNullable(failureId); }
    public List<DiagnosticTag> tags() { return List.copyOf(tags); }
}
