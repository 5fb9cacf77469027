/*
 * The options and file acceptance of one command. standard gives the built-in specifications:
 * check, compile and analyze share the model options, diagram adds --format, format has its own
 * options plus the text diagnostic ones, and help takes nothing. Help lists the model options from
 * these specifications, so every option it names must be defined here.
 */
package guru.interlis.cli;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public record CommandSpec(String command, List<Option> options, boolean acceptsFiles) {

    /**
     * valueCount arguments follow the option name; a repeatable option may occur more than once.
     */
    public record Option(String name, int valueCount, boolean repeatable) {
        public Option {
            Objects.requireNonNull(name, "name");
            if (valueCount < 0) {
                throw new IllegalArgumentException("valueCount must not be negative");
            }
        }
    }

    public CommandSpec {
        Objects.requireNonNull(command, "command");
        options = List.copyOf(Objects.requireNonNull(options, "options"));
    }

    private static final List<Option> TEXT_DIAGNOSTICS = List.of(
            new Option("--diagnostic-context", 0, false),
            new Option("--diagnostic-language", 1, false),
            new Option("--color", 1, false));

    private static final List<Option> MODEL = List.of(
            new Option("--root", 1, true),
            new Option("--repository", 1, true),
            new Option("--repositories", 1, true),
            new Option("--model-pin", 4, true),
            new Option("--source-pin", 2, true),
            new Option("--read-lock", 1, false),
            new Option("--write-lock", 1, false),
            new Option("--connect-timeout", 1, false),
            new Option("--read-timeout", 1, false),
            new Option("--request-timeout", 1, false),
            new Option("--proxy", 1, false),
            new Option("--proxyPort", 1, false),
            new Option("--no-proxy", 0, false),
            new Option("--cache", 1, false),
            new Option("--no-cache", 0, false),
            new Option("--offline", 0, false),
            new Option("--config", 1, false),
            new Option("--explain-config", 0, false),
            new Option("--warnings", 1, false),
            new Option("--verbose", 0, false),
            // diagram keeps --json so that it can say to use --format json instead.
            new Option("--json", 0, false));

    /**
     * Throws IllegalArgumentException for a command without a specification (version and
     * capabilities are not parsed through one).
     */
    public static CommandSpec standard(String command) {
        Objects.requireNonNull(command, "command");
        final var options = new ArrayList<Option>();
        switch (command) {
            case "help" -> {
                return new CommandSpec(command, List.of(), false);
            }
            case "check", "compile", "analyze" -> options.addAll(MODEL);
            case "diagram" -> {
                options.addAll(MODEL);
                options.add(new Option("--format", 1, false));
            }
            case "format" -> options.addAll(List.of(
                    new Option("--check", 0, false),
                    new Option("--write", 0, false),
                    new Option("--indent", 1, false),
                    new Option("--line-ending", 1, false),
                    new Option("--max-line-width", 1, false)));
            default -> throw new IllegalArgumentException("no specification for command: " + command);
        }
        options.addAll(TEXT_DIAGNOSTICS);
        return new CommandSpec(command, options, true);
    }
}
