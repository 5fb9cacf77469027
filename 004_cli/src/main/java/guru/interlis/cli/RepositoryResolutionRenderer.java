/*
 * Turns repository search observations into --verbose log lines through the catalog's operational
 * diagnostics: a lookup (ILI-RES-0011), a selection (ILI-RES-0012), a selection adjustment warning
 * (ILI-RES-0008), the start of verification (ILI-RES-0013) and a local directory search
 * (ILI-RES-0015). Search steps already carry repository URIs without user info and query.
 */
package guru.interlis.cli;

import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticCode;
import guru.interlis.diagnostics.DiagnosticIds;
import guru.interlis.diagnostics.DiagnosticLanguage;
import guru.interlis.diagnostics.Phase;
import guru.interlis.diagnostics.Severity;
import guru.interlis.repository.RepositoryResolutionObservation;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

final class RepositoryResolutionRenderer {

    Optional<String> render(RepositoryResolutionObservation observation, DiagnosticLanguage language, boolean ansi) {
        return Optional.of(switch (observation) {
            case RepositoryResolutionObservation.VerificationStarted ignored -> line(
                    "ILI-RES-0013", Severity.INFO, "diagnostic.resolution.verification", List.of(), language, ansi);
            case RepositoryResolutionObservation.SearchStep(var step) -> {
                final var model = new DiagnosticArgument.IdentifierArgument("model", step.modelName());
                final var repository = new DiagnosticArgument.TextArgument("repository",
                        step.repository().toString());
                final var detail = new DiagnosticArgument.TextArgument("detail", step.detail());
                yield switch (step.kind()) {
                    case LOOKUP -> line("ILI-RES-0011", Severity.INFO, "diagnostic.resolution.lookup",
                            List.of(model, repository), language, ansi);
                    case SELECTED -> line("ILI-RES-0012", Severity.INFO, "diagnostic.resolution.selected",
                            List.of(model, detail), language, ansi);
                    // The reason is the step kind; the formatter translates it.
                    default -> line("ILI-RES-0008", Severity.WARNING, "diagnostic.resolution.adjustment",
                            List.of(model, repository, new DiagnosticArgument.TextArgument("reason", step.kind().name()),
                                    detail), language, ansi);
                };
            }
        });
    }

    String renderLocalSearch(Path directory, DiagnosticLanguage language, boolean ansi) {
        return line("ILI-RES-0015", Severity.INFO, "diagnostic.resolution.localSearch",
                List.of(new DiagnosticArgument.TextArgument("directory", directory.toString())), language, ansi);
    }

    /**
     * One console line for an operational diagnostic without a source position.
     */
    static String line(
            String code,
            Severity severity,
            String messageKey,
            List<DiagnosticArgument> arguments,
            DiagnosticLanguage language,
            boolean ansi) {
        final var diagnosticCode = new DiagnosticCode(code);
        final var diagnostic = new Diagnostic(
                DiagnosticIds.create(diagnosticCode, Phase.SOURCE_RESOLUTION, Optional.empty(), messageKey, arguments),
                diagnosticCode, severity, Phase.SOURCE_RESOLUTION, messageKey, arguments, Optional.empty(),
                List.of(), Optional.empty(), List.of(), Optional.empty(), Optional.empty(), List.of());
        return new ConsoleDiagnosticRenderer().render(diagnostic, Map.of(), language, ansi);
    }
}
