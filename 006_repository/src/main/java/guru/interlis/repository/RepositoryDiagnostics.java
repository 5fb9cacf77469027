/*
 * Turns repository search steps, rejected resolutions and cache problems into catalog
 * diagnostics of the source-resolution phase. Severity and message key come from the diagnostic
 * catalog entry of each code, and ids are derived from the content, so equal facts give equal
 * diagnostics, which callers can drop as duplicates. Warnings carry no source range; a rejection
 * gets one diagnostic per import site that led to it, or one without a range when there is none.
 */
package guru.interlis.repository;

import guru.interlis.compiler.ImportSite;
import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticCatalog;
import guru.interlis.diagnostics.DiagnosticCode;
import guru.interlis.diagnostics.DiagnosticIds;
import guru.interlis.diagnostics.Phase;
import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class RepositoryDiagnostics {
  private RepositoryDiagnostics() {}

  /** One ILI-RES-0008 per warning step: duplicate roots or successors, broken chains, unavailable repositories. */
  public static List<Diagnostic> warnings(List<RepositorySearchStep> steps) {
    return steps.stream().filter(RepositorySearchStep::warning).map(step -> diagnostic("ILI-RES-0008",
        Optional.empty(), List.of(new DiagnosticArgument.IdentifierArgument("model", step.modelName()),
            new DiagnosticArgument.TextArgument("repository", step.repository().toString()),
            new DiagnosticArgument.TextArgument("reason", step.kind().name()),
            new DiagnosticArgument.TextArgument("detail", step.detail())))).toList();
  }

  /**
   * NOT_FOUND gives ILI-RES-0001, AMBIGUOUS ILI-RES-0002 with its candidates, LOAD_FAILURE
   * ILI-RES-0003 naming the source and load reason, and every other reason ILI-RES-0009. The detail
   * lists the repositories that were searched. The warnings of the search follow.
   */
  public static List<Diagnostic> rejection(RepositoryProblem problem, List<ImportSite> sites,
      List<RepositorySearchStep> steps) {
    String detail = String.join(", ", steps.stream().filter(step -> step.kind() == RepositorySearchStep.Kind.LOOKUP)
        .map(step -> step.repository().toString()).distinct().toList());
    var model = new DiagnosticArgument.IdentifierArgument("model", problem.modelName());
    var details = new DiagnosticArgument.TextArgument("detail", detail);
    var result = switch (problem.reason()) {
      case NOT_FOUND -> located("ILI-RES-0001", sites, List.of(model, details));
      case AMBIGUOUS -> located("ILI-RES-0002", sites, List.of(model,
          new DiagnosticArgument.IdentifierListArgument("candidates", problem.candidates().stream()
              .map(source -> RepositorySearchStep.safeUri(source.value())).toList()), details));
      case LOAD_FAILURE -> located("ILI-RES-0003", sites, List.of(
          new DiagnosticArgument.TextArgument("source", problem.source()
              .map(source -> RepositorySearchStep.safeUri(source.value())).orElse("")),
          new DiagnosticArgument.TextArgument("reason", problem.loadReason().map(Enum::name).orElse("IO_FAILURE")),
          details));
      default -> located("ILI-RES-0009", sites, List.of(model,
          new DiagnosticArgument.TextArgument("reason", problem.reason().name()), details));
    };
    result.addAll(warnings(steps));
    return result;
  }

  /** The warning that the repository cache directory cannot be written; resolution goes on without it. */
  public static Diagnostic cacheUnavailable() {
    return diagnostic("ILI-RES-0014", Optional.empty(), List.of());
  }

  private static List<Diagnostic> located(String code, List<ImportSite> sites, List<DiagnosticArgument> arguments) {
    var result = new ArrayList<Diagnostic>();
    sites.stream().map(ImportSite::nameRange).distinct()
        .forEach(range -> result.add(diagnostic(code, Optional.of(range), arguments)));
    if (result.isEmpty()) result.add(diagnostic(code, Optional.empty(), arguments));
    return result;
  }

  /** A source-resolution diagnostic with the severity and message key of the code's catalog entry. */
  public static Diagnostic diagnostic(String code, Optional<SourceRange> range, List<DiagnosticArgument> arguments) {
    var definition = DiagnosticCatalog.initial().require(new DiagnosticCode(code));
    return new Diagnostic(DiagnosticIds.create(definition.code(), Phase.SOURCE_RESOLUTION, range,
        definition.messageKey(), arguments), definition.code(), definition.defaultSeverity(),
        Phase.SOURCE_RESOLUTION, definition.messageKey(), arguments, range, List.of(), Optional.empty(),
        List.of(), Optional.empty(), Optional.empty(), List.of());
  }
}
