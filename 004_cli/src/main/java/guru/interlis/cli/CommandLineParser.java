/*
 * Turns the arguments of one command into a parsed command, a help or version request, or an
 * invalid-command-line outcome, following the command's specification.
 */
package guru.interlis.cli;

import java.util.List;

public interface CommandLineParser {

    CliParseOutcome parse(List<String> arguments, CommandSpec specification);
}
