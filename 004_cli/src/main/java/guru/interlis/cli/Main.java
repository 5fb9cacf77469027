/*
 * The program start: runs the command line with the process's working directory, standard
 * streams, environment variables, default compiler services, terminal and home directory, and
 * exits with the run's exit code.
 */
package guru.interlis.cli;

import guru.interlis.compiler.CompilerServices;
import guru.interlis.execution.CancellationToken;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        // System.console() is null unless the process is attached to a terminal, which is as close
        // as Java gets to asking whether stderr is interactive.
        final var terminal = new CliEnvironment.TerminalCapabilities(System.console() != null,
                System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows"));
        final var environment = new CliEnvironment(Path.of("").toAbsolutePath(), System.in, System.out,
                System.err, System.getenv(), CompilerServices.defaults(), terminal,
                Path.of(System.getProperty("user.home")).toAbsolutePath());
        System.exit(new DefaultCompilerCli().run(List.of(args), environment, CancellationToken.none()).exitCode());
    }
}
