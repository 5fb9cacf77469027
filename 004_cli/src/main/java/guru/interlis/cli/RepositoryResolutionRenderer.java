/*
 * Turns repository search observations into --verbose log lines through the catalog's operational
 * diagnostics: a lookup (ILI-RES-0011), a selection (ILI-RES-0012), a selection adjustment warning
 * (ILI-RES-0008), the start of verification (ILI-RES-0013) and a local directory search
 * (ILI-RES-0015). Search steps already carry repository URIs without user info and query.
 */
package guru.interlis.cli;

import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticLanguage;
import guru.interlis.repository.RepositoryDiagnostics;
import guru.interlis.repository.RepositoryResolutionObservation;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

final class RepositoryResolutionRenderer {

    Optional<String> render(RepositoryResolutionObservation observation, DiagnosticLanguage language, boolean ansi) {
        return Optional.of(switch (observation) {
            case RepositoryResolutionObservation.VerificationStarted ignored -> line(
                    "ILI-RES-0013", List.of(), language, ansi);
            case RepositoryResolutionObservation.SearchStep(var step) -> {
                final var model = new DiagnosticArgument.IdentifierArgument("model", step.modelName());
                final var repository = new DiagnosticArgument.TextArgument("repository",
                        step.repository().toString());
                final var detail = new DiagnosticArgument.TextArgument("detail", step.detail());
                yield switch (step.kind()) {
                    case LOOKUP -> line("ILI-RES-0011", List.of(model, repository), language, ansi);
                    case SELECTED -> line("ILI-RES-0012", List.of(model, detail), language, ansi);
                    // The reason is the step kind; the formatter translates it.
                    default -> line("ILI-RES-0008", List.of(model, repository,
                            new DiagnosticArgument.TextArgument("reason", step.kind().name()), detail), language, ansi);
                };
            }
        });
    }

    String renderLocalSearch(Path directory, DiagnosticLanguage language, boolean ansi) {
        return line("ILI-RES-0015", List.of(new DiagnosticArgument.TextArgument("directory", directory.toString())), language, ansi);
    }

    /**
     * One console line for an operational diagnostic without a source position.
     */
    static String line(String code, List<DiagnosticArgument> arguments, DiagnosticLanguage language, boolean ansi) {
        return new ConsoleDiagnosticRenderer().render(
                RepositoryDiagnostics.diagnostic(code, Optional.empty(), arguments), Map.of(), language, ansi);
    }
}
