/*
 * Decides whether text diagnostics get ANSI colour. Automatic colour needs an interactive stderr
 * and is off with NO_COLOR set, TERM=dumb, on Windows, and for JSON runs.
 */
package guru.interlis.cli;

import java.util.Map;
import java.util.Objects;

final class ColorPolicy {

    boolean useAnsi(
            ColorMode mode,
            CliEnvironment.TerminalCapabilities terminal,
            Map<String, String> environment,
            boolean jsonRequested) {
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(terminal, "terminal");
        Objects.requireNonNull(environment, "environment");
        return switch (mode) {
            case ALWAYS -> true;
            case NEVER -> false;
            // An empty NO_COLOR does not count as set.
            case AUTO -> terminal.stderrInteractive() && !terminal.windows() && !jsonRequested
                    && environment.getOrDefault("NO_COLOR", "").isEmpty()
                    && !"dumb".equals(environment.get("TERM"));
        };
    }
}
