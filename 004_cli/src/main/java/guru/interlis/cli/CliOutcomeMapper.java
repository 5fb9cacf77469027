/*
 * Maps a compilation outcome to the command-line termination. A rejection takes the first of its
 * reasons in RejectionReason order, so source errors win over rejected warnings, missing input and
 * the rest.
 */
package guru.interlis.cli;

import guru.interlis.compiler.CompilationOutcome;

import java.util.Objects;

final class CliOutcomeMapper {

    CliTermination classify(CompilationOutcome outcome) {
        Objects.requireNonNull(outcome, "outcome");
        return switch (outcome) {
            case CompilationOutcome.Succeeded ignored -> CliTermination.SUCCESS;
            case CompilationOutcome.Cancelled ignored -> CliTermination.CANCELLED;
            case CompilationOutcome.Failed ignored -> CliTermination.INTERNAL_FAILURE;
            case CompilationOutcome.Rejected rejected -> switch (rejected.rejection().reasons().iterator().next()) {
                case SOURCE_ERRORS -> CliTermination.SOURCE_REJECTED;
                case WARNINGS_REJECTED -> CliTermination.WARNINGS_REJECTED;
                case MISSING_INPUT, AMBIGUOUS_INPUT -> CliTermination.INPUT_UNRESOLVED;
                case ENVIRONMENT_FAILURE -> CliTermination.OPERATIONAL_FAILURE;
                case INCOMPLETE_SUPPORT -> CliTermination.INCOMPLETE_ANALYSIS;
            };
        };
    }
}
