/*
 * Makes RunContexts whose ids take the form ctx-N-M. N is a process-wide count of factories
 * created, and M counts contexts made by that factory.
 */
package guru.interlis.execution;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

final class DefaultRunContextFactory implements RunContextFactory {
    /**
     * Shared by all instances and only changed under the class lock. Example: the second factory
     * built in a JVM gets namespace ctx-2, so its third id is ctx-2-3.
     */
    private static long namespaces;

    private final String namespace;
    private long counter;

    DefaultRunContextFactory() {
        synchronized (DefaultRunContextFactory.class) {
            namespace = "ctx-" + ++namespaces;
        }
    }

    @Override
    public RunContext createRoot() {
        return createRoot(Map.of());
    }

    @Override
    public RunContext createRoot(Map<String, String> correlationAttributes) {
        return new RunContext(nextId(), Optional.empty(), Objects.requireNonNull(correlationAttributes, "correlationAttributes"));
    }

    @Override
    public RunContext createChild(RunContext parent) {
        Objects.requireNonNull(parent, "parent");
        // A child gets a fresh id, records its parent's id, and inherits the parent's correlation
        // attributes unchanged.
        return new RunContext(nextId(), Optional.of(parent.runId()), parent.correlationAttributes());
    }

    /**
     * Synchronized, so two threads using one factory never receive the same id.
     */
    private synchronized RunId nextId() {
        long value = ++counter;
        // Wrap-around past Long.MAX_VALUE makes the value negative. The counter stays wrapped, so
        // every later call also throws.
        if (value <= 0) {
            throw new IllegalStateException("run id counter exhausted");
        }
        return new RunId(namespace + "-" + value);
    }
}
