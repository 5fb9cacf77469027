/*
 * Wraps a DiagnosticCollector with the entry points semantic analysis uses to report problems,
 * each fixing the code, severity, phase and message key. At construction it captures the lexing
 * and parsing errors already collected, so later passes can consult them. It also keeps side
 * indexes keyed by emitted diagnostic id: unsupported features with their source, and errors
 * imported from type fragments. An unresolved qualified name is linked to the failure of its
 * matching import when the collector has one, so the report points back at its cause.
 */
package guru.interlis.compiler.internal;

import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticCode;
import guru.interlis.diagnostics.DiagnosticDraft;
import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.diagnostics.Phase;
import guru.interlis.diagnostics.RelatedLocation;
import guru.interlis.diagnostics.Severity;
import guru.interlis.model.Origin;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRange;
import guru.interlis.syntax.NameSyntax;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Creates semantic-analysis diagnostics through typed entry points. */
final class SemanticDiagnostics {
  private final DiagnosticCollector collector;
  /**
   * Not null-checked; only unresolved reads it, and only for qualified names.
   */
  private final Closure closure;
  /**
   * Fixed at construction; errors emitted later are not included.
   */
  private final List<Diagnostic> syntaxErrors;
  /** Unsupported semantic features indexed by their diagnostic. */
  record UnsupportedFeature(SourceId source, String feature) {}
  private final Map<DiagnosticId, UnsupportedFeature> unsupportedFeatures =
      new LinkedHashMap<>();
  /**
   * Collector ids of imported ERROR diagnostics; diagnostics of other severities are imported but
   * not recorded.
   */
  private final Set<DiagnosticId> fragmentTypeFailures = new HashSet<>();

  SemanticDiagnostics(DiagnosticCollector collector, Closure closure) {
    this.collector = Objects.requireNonNull(collector, "collector");
    this.closure = closure;
    syntaxErrors = collector.snapshot().stream()
        .filter(diagnostic ->
            diagnostic.severity() == Severity.ERROR && (diagnostic.phase() == Phase.LEXING || diagnostic.phase() == Phase.PARSING))
        .toList();
  }

  List<Diagnostic> syntaxErrors() { return syntaxErrors; }
  List<Diagnostic> snapshot() { return collector.snapshot(); }
  void importTypeFragmentDiagnostics(List<Diagnostic> diagnostics) {
    // importAll gives the diagnostics new ids, so the returned map turns each fragment id into its
    // id in this collector before it is recorded.
    Map<DiagnosticId, DiagnosticId> importedIds = collector.importAll(diagnostics);
    for (Diagnostic diagnostic : diagnostics)
      if (diagnostic.severity() == Severity.ERROR)
        fragmentTypeFailures.add(importedIds.get(diagnostic.id()));
  }
  Set<DiagnosticId> fragmentTypeFailures() { return Set.copyOf(fragmentTypeFailures); }
  DiagnosticId emit(DiagnosticDraft draft) { return collector.emit(draft); }
  Map<DiagnosticId, UnsupportedFeature> unsupportedFeatures() {
    // Map.copyOf returns an immutable map whose iteration order is unspecified, so emission order
    // is not kept for callers.
    return Map.copyOf(unsupportedFeatures);
  }

  DiagnosticId unresolved(NameSyntax name) {
    DiagnosticDraft draft = DiagnosticDraft.of(
            new DiagnosticCode("ILI-SEM-0001"), Severity.ERROR, Phase.BINDING,
            "diagnostic.semantics.unresolved")
        .at(name.range())
        .argument(new DiagnosticArgument.IdentifierArgument("name", name.text()));
    // Only qualified names such as A.B are checked; the first segment is treated as a model name.
    if (name.segments().size() > 1) {
      String qualifier = name.segments().getFirst().text();
      // Searches models in the same source whose syntax range encloses the name, takes their
      // imports of that qualifier, and uses the first import with a recorded failure as both cause
      // and dependency.
      closure.models().stream()
          .filter(model -> model.sourceId().equals(name.range().source())
              && model.syntax().range().startOffset() <= name.range().startOffset()
              && model.syntax().range().endOffset() >= name.range().endOffset())
          .flatMap(model -> model.syntax().imports().stream())
          .filter(importDeclaration -> importDeclaration.modelName().equals(qualifier))
          .map(importDeclaration -> collector.importFailure(importDeclaration.range()))
          .flatMap(Optional::stream)
          .findFirst()
          .ifPresent(id -> { draft.cause(id); draft.dependsOn(id); });
    }
    return collector.emit(draft);
  }

  /** Emits an unsupported-feature diagnostic and records the feature. */
  DiagnosticId emitUnsupported(SourceId source, SourceRange range, String feature,
      String construct) {
    // A null construct falls back to the feature text, so both arguments are always set.
    DiagnosticDraft draft = DiagnosticDraft.of(
            new DiagnosticCode("ILI-IMPL-0001"), Severity.ERROR,
            Phase.SEMANTIC_CHECKING, "diagnostic.implementation.unsupported")
        .argument(new DiagnosticArgument.TextArgument("feature", feature))
        .argument(new DiagnosticArgument.TextArgument("construct",
            construct == null ? feature : construct));
    // Without a range the diagnostic carries no location.
    if (range != null)
      draft.at(range);
    DiagnosticId id = collector.emit(draft);
    // putIfAbsent keeps the first record if the collector ever returns an id already present.
    unsupportedFeatures.putIfAbsent(id, new UnsupportedFeature(source, feature));
    return id;
  }

  /** Reports that an actual type does not match the expected one. */
  DiagnosticId emitTypeMismatch(SourceId source, SourceRange range, String actual,
      String expected) {
    return collector.emit(DiagnosticDraft.of(new DiagnosticCode("ILI-SEM-0005"),
            Severity.ERROR, Phase.TYPE_CHECKING, "diagnostic.semantics.type").at(range)
        .argument(new DiagnosticArgument.TypeNameArgument("actual", actual))
        .argument(new DiagnosticArgument.TypeNameArgument("expected", expected)));
  }

  DiagnosticId emitRule(DeclInfo decl, String rule, String reason) {
    return emitRule(decl, rule, reason, ruleRange(decl));
  }

  private SourceRange ruleRange(DeclInfo decl) {
    // Declared elements report at their full declared range; other origins fall back to the name
    // range, or null when there is none.
    return decl.origin() instanceof Origin.DeclaredOrigin declared
        ? declared.range() : decl.nameRange().orElse(null);
  }

  DiagnosticId emitRule(DeclInfo decl, String rule, String reason, SourceRange range) {
    return emitRule(decl, rule, reason, range, List.of());
  }

  DiagnosticId emitRule(DeclInfo decl, String rule, String reason,
      List<RelatedLocation> related) {
    return emitRule(decl, rule, reason, ruleRange(decl), related);
  }

  /**
   * All emitRule overloads end here; rule and reason are joined with a slash into one argument, so
   * rule R with reason X becomes R/X.
   */
  private DiagnosticId emitRule(DeclInfo decl, String rule, String reason,
      SourceRange range, List<RelatedLocation> related) {
    DiagnosticDraft draft = DiagnosticDraft.of(
            new DiagnosticCode("ILI-SEM-0010"), Severity.ERROR,
            Phase.SEMANTIC_CHECKING, "diagnostic.semantics.inheritance").at(range)
        .argument(new DiagnosticArgument.IdentifierArgument("element", decl.name()))
        .argument(new DiagnosticArgument.TextArgument("rule", rule + "/" + reason));
    // Related locations are attached in list order.
    related.forEach(draft::related);
    return collector.emit(draft);
  }
}
