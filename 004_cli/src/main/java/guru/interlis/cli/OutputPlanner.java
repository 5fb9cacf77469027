/*
 * Checks, before anything is loaded or written, that the one output a model command can name,
 * --write-lock, does not land on one of its own inputs: a given file, the --config file or the
 * cache directory, and is not an existing directory. format writes only its own files with
 * --write, so there is nothing to plan for it. sameFile compares two paths without throwing,
 * also when one of them does not exist yet.
 */
package guru.interlis.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Objects;

final class OutputPlanner {

    void plan(ParsedCommand command, CliEnvironment environment) {
        Objects.requireNonNull(command, "command");
        Objects.requireNonNull(environment, "environment");
        final var lock = command.value("--write-lock");
        if (lock.isEmpty()) {
            return;
        }
        final var target = hostPath(lock.orElseThrow(), environment);
        if (Files.isDirectory(target)) {
            throw new CliUsageException("--write-lock names a directory");
        }
        final var inputs = new ArrayList<>(command.files());
        command.value("--config").ifPresent(inputs::add);
        command.value("--cache").ifPresent(inputs::add);
        for (final var input : inputs) {
            if (sameFile(hostPath(input, environment), target)) {
                throw new CliUsageException("--write-lock collides with an input: " + input);
            }
        }
    }

    static boolean sameFile(Path a, Path b) {
        if (Files.exists(a) && Files.exists(b)) {
            try {
                return Files.isSameFile(a, b);
            } catch (IOException unreadable) {
                // Falls back to comparing the paths.
            }
        }
        return a.toAbsolutePath().normalize().equals(b.toAbsolutePath().normalize());
    }

    /**
     * The command's host path (a file: URI or a path, relative to the working directory); a value
     * that is no path is a usage error.
     */
    private static Path hostPath(String value, CliEnvironment environment) {
        try {
            return DefaultCompilerCli.hostPath(value, environment);
        } catch (IllegalArgumentException invalid) {
            throw new CliUsageException("invalid path: " + value);
        }
    }
}
