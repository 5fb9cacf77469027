/*
 * Parses arguments for one command specification into option occurrences and file names, and
 * returns an invalid-command-line outcome for the first problem it finds. Arguments start with "-"
 * for options until a lone "--", after which every argument is a file. Each option takes the fixed
 * number of following arguments from its definition. --color also accepts the inline form
 * --color=value, and --repositories is split into separate --repository occurrences.
 */
package guru.interlis.cli;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class DefaultCommandLineParser implements CommandLineParser {

    @Override
    public CliParseOutcome parse(final List<String> arguments, final CommandSpec specification) {
        // The copy means later changes to the caller's list do not affect parsing.
        final var args = List.copyOf(Objects.requireNonNull(arguments, "arguments"));
        Objects.requireNonNull(specification, "specification");
        // The first argument must be the command name itself; parsing of options starts at index
        // 1.
        if (args.isEmpty() || !args.getFirst().equals(specification.command())) {
            return new CliParseOutcome.InvalidCommandLine("missing or wrong command");
        }
        final var definitions = new LinkedHashMap<String, CommandSpec.Option>();
        specification.options().forEach(option -> definitions.put(option.name(), option));
        final var options = new LinkedHashMap<String, List<List<String>>>();
        final var files = new ArrayList<String>();
        boolean fileMode = false;

        for (int index = 1; index < args.size(); index++) {
            String arg = args.get(index);
            if (!fileMode && arg.equals("--")) {
                fileMode = true;
                continue;
            }
            if (!fileMode && arg.startsWith("-")) {
                String inlineColor = null;
                // The inline form is only recognized when the specification defines --color with
                // exactly one value; it is then treated as --color with that value already
                // supplied.
                if (isInlineColorOption(arg, definitions)) {
                    inlineColor = arg.substring("--color=".length());
                    arg = "--color";
                }
                final var option = definitions.get(arg);
                if (option == null) {
                    return new CliParseOutcome.InvalidCommandLine("unsupported option: " + arg);
                }
                // Duplicates are checked against the option name as stored, so a second occurrence
                // of a non-repeatable option is rejected.
                if (!option.repeatable() && options.containsKey(arg)) {
                    return new CliParseOutcome.InvalidCommandLine("duplicate option: " + arg);
                }
                // Checks there are enough arguments left. For example, ["check","--cache"] with
                // one value needed gives 1 + 1 >= 2, so it is rejected.
                if (inlineColor == null && index + option.valueCount() >= args.size()) {
                    return new CliParseOutcome.InvalidCommandLine(arg + " needs " + option.valueCount() + " value(s)");
                }
                final var values = new ArrayList<String>();
                if (inlineColor != null) {
                    values.add(inlineColor);
                }
                for (int count = 0; inlineColor == null && count < option.valueCount(); count++) {
                    index++;
                    String value = args.get(index);
                    // A value may start with "-" unless it is "--", a defined option name or an
                    // inline color; those mean the real value was left out.
                    if (value.equals("--") || definitions.containsKey(value)
                            || isInlineColorOption(value, definitions)) {
                        return new CliParseOutcome.InvalidCommandLine(arg + " has a missing value");
                    }
                    values.add(value);
                }
                // The inline color value is validated here as well.
                if (arg.equals("--color") && option.valueCount() == 1
                        && !Set.of("auto", "always", "never").contains(values.getFirst())) {
                    return new CliParseOutcome.InvalidCommandLine("--color must be auto, always or never");
                }
                if (arg.equals("--repositories") && definitions.containsKey("--repository")) {
                    // The -1 limit keeps trailing empty pieces, so "a;" and ";a" are both
                    // rejected; each entry is stripped and stored as its own --repository
                    // occurrence.
                    for (final String entry : values.getFirst().split(";", -1)) {
                        if (entry.isBlank()) {
                            return new CliParseOutcome.InvalidCommandLine(
                                    "--repositories contains an empty entry");
                        }
                        options.computeIfAbsent("--repository", ignored -> new ArrayList<>())
                                .add(List.of(entry.strip()));
                    }
                } else {
                    options.computeIfAbsent(arg, ignored -> new ArrayList<>()).add(values);
                }
                continue;
            }
            // Anything not consumed as an option or value is a file, including "-x" after "--".
            if (!specification.acceptsFiles()) {
                return new CliParseOutcome.InvalidCommandLine(specification.command() + " accepts no files");
            }
            files.add(arg);
        }
        final var parsed = new ParsedCommand(specification.command(), options, files);
        // help and version get their own outcomes; every other command returns the parsed command
        // as the outcome.
        return switch (specification.command()) {
            case "help" -> new CliParseOutcome.HelpRequested(parsed);
            case "version" -> new CliParseOutcome.VersionRequested(parsed);
            default -> parsed;
        };
    }

    private static boolean isInlineColorOption(
            final String argument,
            final Map<String, CommandSpec.Option> definitions
    ) {
        final var color = definitions.get("--color");
        return color != null && color.valueCount() == 1 && argument.startsWith("--color=");
    }
}
