/*
 * Maps each CLI termination to a process exit code: 0 success, 1 for rejected input or failed
 * checks, 2 usage, 3 internal failure, 4 cancelled.
 */
package guru.interlis.cli;

public final class ExitCodePolicy {

    public int exitCode(final CliTermination termination) {
        return switch (termination) {
            case SUCCESS -> 0;
            case SOURCE_REJECTED, FORMAT_CHECK_FAILED, INCOMPLETE_ANALYSIS,
                    INPUT_UNRESOLVED, WARNINGS_REJECTED, OPERATIONAL_FAILURE -> 1;
            case USAGE_ERROR -> 2;
            case INTERNAL_FAILURE -> 3;
            case CANCELLED -> 4;
        };
    }
}
