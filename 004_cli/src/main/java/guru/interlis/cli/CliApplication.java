/*
 * The command line as one call: arguments, the host environment and a cancellation token in, a
 * result with exit code, termination and output back.
 */
package guru.interlis.cli;

import guru.interlis.execution.CancellationToken;

import java.util.List;

public interface CliApplication {

    CliExecutionResult run(List<String> arguments, CliEnvironment environment, CancellationToken token);
}
