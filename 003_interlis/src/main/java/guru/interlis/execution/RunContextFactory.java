/*
 * Factory for root run contexts and child run contexts. defaults() returns a factory whose ids are
 * built from counters, not random values.
 */
package guru.interlis.execution;

import java.util.Map;

/** Creates root runs and children without using random or host-local identifiers. */
public interface RunContextFactory {
    RunContext createRoot();

    RunContext createRoot(Map<String, String> correlationAttributes);

    /**
     * The child should reuse its parent's correlation data and record the parent's id as its
     * parent.
     */
    RunContext createChild(RunContext parent);

    /** Creates a factory with collision-resistant IDs inside this JVM. */
    static RunContextFactory defaults() {
        // Each call creates a new id namespace, so different factories never produce the same id
        // within one JVM.
        return new DefaultRunContextFactory();
    }
}
