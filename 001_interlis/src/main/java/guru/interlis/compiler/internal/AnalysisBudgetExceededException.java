/*
 * Unchecked exception thrown when a run passes one of its analysis budget limits; it names the
 * budget component and the limit that was passed. The engine turns it into a RESOURCE_LIMIT
 * cancellation at the API boundary.
 */
package guru.interlis.compiler.internal;

import java.util.Objects;

/** Signals that an analysis budget limit was exceeded. */
public final class AnalysisBudgetExceededException extends RuntimeException {
    private final String resource;
    private final long limit;

    public AnalysisBudgetExceededException(String resource, long limit) {
        super("analysis budget exceeded: " + Objects.requireNonNull(resource, "resource") + " > " + limit);
        this.resource = resource;
        this.limit = limit;
    }

    public String resource() {
        return resource;
    }

    public long limit() {
        return limit;
    }
}
