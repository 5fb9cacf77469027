/*
 * How console diagnostics are drawn: ANSI styling, the context lines around a snippet, the column
 * budget per snippet line, and verbose. verbose here means --diagnostic-context (snippet, related
 * locations, hint), not --verbose; without it each diagnostic is one line.
 */
package guru.interlis.cli;

public record RenderOptions(
        boolean ansiEnabled,
        int contextLinesBefore,
        int contextLinesAfter,
        int maxVisibleColumns,
        boolean verbose) {

    public RenderOptions {
        if (contextLinesBefore < 0 || contextLinesAfter < 0) {
            throw new IllegalArgumentException("context lines must not be negative");
        }
        // The snippet gutter and the "..." marks on both sides need room before any text fits.
        if (maxVisibleColumns < 40) {
            throw new IllegalArgumentException("maxVisibleColumns must be at least 40");
        }
    }

    /**
     * The one-line form with the same context and width the command line uses.
     */
    public static RenderOptions defaults(boolean ansiEnabled) {
        return new RenderOptions(ansiEnabled, 1, 1, 160, false);
    }
}
