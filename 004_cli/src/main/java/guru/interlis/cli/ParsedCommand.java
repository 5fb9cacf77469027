/*
 * A command line after parsing: the command name, each option's occurrences in order (a flag is
 * one occurrence without values), and the file arguments. value gives the first value of the
 * first occurrence, values all values of all occurrences.
 */
package guru.interlis.cli;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public record ParsedCommand(String command, Map<String, List<List<String>>> options, List<String> files)
        implements CliParseOutcome {

    public ParsedCommand {
        Objects.requireNonNull(command, "command");
        // A deep copy that keeps the insertion order of the options.
        final var copy = new LinkedHashMap<String, List<List<String>>>();
        Objects.requireNonNull(options, "options").forEach((name, occurrences) -> copy.put(
                Objects.requireNonNull(name, "option name"),
                occurrences.stream().map(List::copyOf).toList()));
        options = Collections.unmodifiableMap(copy);
        files = List.copyOf(Objects.requireNonNull(files, "files"));
    }

    public boolean has(String option) {
        return options.containsKey(option);
    }

    public Optional<String> value(String option) {
        return occurrences(option).stream().findFirst().flatMap(values -> values.stream().findFirst());
    }

    public List<String> values(String option) {
        return occurrences(option).stream().flatMap(Collection::stream).toList();
    }

    public List<List<String>> occurrences(String option) {
        return options.getOrDefault(option, List.of());
    }
}
