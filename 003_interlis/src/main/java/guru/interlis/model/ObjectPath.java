/*
 * The resolved steps of an object or attribute path; a path always has at least one step.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;

/** Aufgeloester Objekt- oder Attributpfad. */
public record ObjectPath(List<PathStep> steps) {
    public ObjectPath {
        steps = List.copyOf(Objects.requireNonNull(steps, "steps"));
        if (steps.isEmpty()) {
            throw new IllegalArgumentException("ObjectPath needs at least one step");
        }
    }
}
