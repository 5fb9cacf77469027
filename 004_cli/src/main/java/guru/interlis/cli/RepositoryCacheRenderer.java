/*
 * Turns a repository cache event into a --verbose log line (ILI-RES-0010, "{event}: {source}");
 * the formatter translates the event. An unwritable cache gives no line here because the command
 * line reports it as a warning in every mode.
 */
package guru.interlis.cli;

import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticLanguage;
import guru.interlis.repository.RepositoryCacheEvent;
import guru.interlis.repository.RepositoryCacheObservation;
import guru.interlis.repository.RepositorySearchStep;

import java.util.List;
import java.util.Optional;

final class RepositoryCacheRenderer {

    Optional<String> render(RepositoryCacheObservation observation, DiagnosticLanguage language, boolean ansi) {
        if (observation.event() == RepositoryCacheEvent.WRITE_UNAVAILABLE) {
            return Optional.empty();
        }
        return Optional.of(RepositoryResolutionRenderer.line("ILI-RES-0010", List.of(
                        new DiagnosticArgument.TextArgument("event", observation.event().name()),
                        new DiagnosticArgument.TextArgument("source",
                                RepositorySearchStep.safeUri(observation.source().value()))),
                language, ansi));
    }
}
