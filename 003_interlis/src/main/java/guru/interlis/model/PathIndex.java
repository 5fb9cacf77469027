/*
 * Describes an index in a path as first, last, or a numbered position.
 */
package guru.interlis.model;

import java.math.BigInteger;
import java.util.Objects;
import java.util.Optional;

/** Bracket or attribute-path index. */
public record PathIndex(PathIndex.Kind kind, Optional<BigInteger> position) {
    public enum Kind { FIRST, LAST, POSITION }
    public PathIndex {
        Objects.requireNonNull(kind, "kind"); Objects.requireNonNull(position, "position");
        // A position must be present exactly for POSITION and is never negative. So POSITION with
        // 0 passes, while POSITION with -1 or LAST with 3 throws.
        if ((kind == Kind.POSITION) != position.isPresent() || position.filter(p -> p.signum() < 0).isPresent())
            throw new IllegalArgumentException("position required only for a numeric index");
    }
}
