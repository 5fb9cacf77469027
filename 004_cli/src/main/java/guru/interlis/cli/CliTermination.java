/*
 * How a command-line run ended; ExitCodePolicy maps each constant to the process exit code.
 */
package guru.interlis.cli;

public enum CliTermination {
    SUCCESS,
    SOURCE_REJECTED,
    FORMAT_CHECK_FAILED,
    INCOMPLETE_ANALYSIS,
    INPUT_UNRESOLVED,
    WARNINGS_REJECTED,
    OPERATIONAL_FAILURE,
    USAGE_ERROR,
    INTERNAL_FAILURE,
    CANCELLED
}
