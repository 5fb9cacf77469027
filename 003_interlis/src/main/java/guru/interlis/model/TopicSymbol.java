/*
 * Models a topic with an optional base topic, member symbols, dependencies, deferred generics and
 * generic bindings. Each GenericBinding ties a generic domain to its alternatives and contexts,
 * and its constructor enforces that the binding state matches the number of alternatives. All
 * lists are frozen at construction and the header must be of kind TOPIC.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Topic with semantic topic dependencies and generic bindings.
 */
public record TopicSymbol(
        SymbolHeader header,
        Optional<SymbolId> baseTopic,
        List<SymbolId> members,
        List<SymbolId> dependencies,
        List<SymbolId> deferredGenerics,
        List<GenericBinding> genericBindings) implements Symbol {
    public TopicSymbol {
        Objects.requireNonNull(header, "header");
        baseTopic = Objects.requireNonNull(baseTopic, "baseTopic");
        members = List.copyOf(Objects.requireNonNull(members, "members"));
        dependencies = List.copyOf(Objects.requireNonNull(dependencies, "dependencies"));
        // No explicit null check, but List.copyOf throws NullPointerException on a null list or
        // element just as for the lists above.
        deferredGenerics = List.copyOf(deferredGenerics);
        genericBindings = List.copyOf(genericBindings);
        // Construction fails unless the header's kind is TOPIC.
        if (header.kind() != SymbolKind.TOPIC) {
            throw new IllegalArgumentException("TopicSymbol needs TOPIC header");
        }
    }

    /** Semantic binding state of a generic domain alternative set. */
    public enum BindingState {
        CONCRETE, DEFERRED, ABSTRACT
    }

    /** One topic-local generic binding; multi-alternative bindings must be deferred. */
    public record GenericBinding(SymbolId genericDomain, List<SymbolId> alternatives,
                                 List<SymbolId> contexts, BindingState state) {
        public GenericBinding {
            Objects.requireNonNull(genericDomain);
            alternatives = List.copyOf(alternatives);
            contexts = List.copyOf(contexts);
            Objects.requireNonNull(state);
            // Allowed combinations: ABSTRACT with no alternatives, CONCRETE with exactly one,
            // DEFERRED with one or more; e.g. CONCRETE with [A, B] or DEFERRED with [] throws.
            // Since && binds tighter than ||, each line forms one complete state test.
            if (state == BindingState.ABSTRACT && !alternatives.isEmpty()
                    || state == BindingState.CONCRETE && alternatives.size() != 1
                    || state == BindingState.DEFERRED && alternatives.isEmpty()) {
                throw new IllegalArgumentException("binding state and alternatives disagree");
            }
        }
    }
}
