/*
 * Represents a possibly qualified name as it appeared in its original scope, together with its
 * usage, segments, source range and binding resolution.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

/** Raw or resolved name reference. */
public record NameReference(ReferenceId id, ScopeId originalScope, ReferenceUsage usage,
        List<ReferenceSegment> segments, SourceRange range, BindingResolution resolution) {
    public NameReference {
        Objects.requireNonNull(id, "id"); Objects.requireNonNull(originalScope, "originalScope");
        Objects.requireNonNull(usage, "usage"); segments = List.copyOf(Objects.requireNonNull(segments, "segments"));
        // Checked after the copy, so every reference has at least one segment. Callers may read
        // the first segment without checking for an empty list.
        if (segments.isEmpty()) throw new IllegalArgumentException("name reference needs segments");
        Objects.requireNonNull(range, "range"); Objects.requireNonNull(resolution, "resolution");
    }
}
