/*
 * What the host gives one command-line run: the working directory every relative path resolves
 * against, the three standard streams, the environment variables (NO_COLOR, TERM), the compiler
 * services, what the terminal can show, and the user's home directory for the default repository
 * cache.
 */
package guru.interlis.cli;

import guru.interlis.compiler.CompilerServices;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

public record CliEnvironment(
        Path workingDirectory,
        InputStream in,
        PrintStream out,
        PrintStream err,
        Map<String, String> environment,
        CompilerServices services,
        TerminalCapabilities terminalCapabilities,
        Path homeDirectory) {

    /**
     * Whether stderr is an interactive terminal and whether the host is Windows; ColorPolicy reads
     * both for automatic colour.
     */
    public record TerminalCapabilities(boolean stderrInteractive, boolean windows) {}

    public CliEnvironment {
        Objects.requireNonNull(workingDirectory, "workingDirectory");
        Objects.requireNonNull(in, "in");
        Objects.requireNonNull(out, "out");
        Objects.requireNonNull(err, "err");
        environment = Map.copyOf(Objects.requireNonNull(environment, "environment"));
        Objects.requireNonNull(services, "services");
        Objects.requireNonNull(terminalCapabilities, "terminalCapabilities");
        Objects.requireNonNull(homeDirectory, "homeDirectory");
        // Relative paths are resolved against the working directory, which must not itself
        // depend on the process directory.
        if (!workingDirectory.isAbsolute() || !homeDirectory.isAbsolute()) {
            throw new IllegalArgumentException("working and home directory must be absolute");
        }
    }
}
