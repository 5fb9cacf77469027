/*
 * Tells where a symbol or construct came from. The sealed interface allows exactly five record
 * variants, so a switch over them can be exhaustive: declared in source, derived from another
 * symbol, predefined for a language version, synthetic with a reason, or supplied by an overlay.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.Objects;
import java.util.Optional;

/** Origin of a symbol or generated construct. */
public sealed interface Origin permits Origin.DeclaredOrigin, Origin.DerivedOrigin,
        Origin.PredefinedOrigin, Origin.SyntheticOrigin, Origin.OverlayOrigin {
    record DeclaredOrigin(SourceRange range) implements Origin {
        public DeclaredOrigin { Objects.requireNonNull(range, "range"); }
    }
    /**
     * Points to the symbol where the construct was declared and records how it was derived from
     * it.
     */
    record DerivedOrigin(SymbolId declaredAt, DerivationKind kind) implements Origin {
        public DerivedOrigin { Objects.requireNonNull(declaredAt, "declaredAt"); Objects.requireNonNull(kind, "kind"); }
    }
    /**
     * Identifies a predefined construct by its language version and key text.
     */
    record PredefinedOrigin(LanguageVersion language, String key) implements Origin {
        public PredefinedOrigin { Objects.requireNonNull(language, "language"); Objects.requireNonNull(key, "key"); }
    }
    /**
     * The range is an Optional, so a synthetic construct may have no source position. Only the
     * wrapper must be non-null.
     */
    record SyntheticOrigin(SyntheticReason reason, Optional<SourceRange> range) implements Origin {
        public SyntheticOrigin { Objects.requireNonNull(reason, "reason"); range = Objects.requireNonNull(range, "range"); }
    }
    /**
     * Origin from an overlay identified by a non-blank id, with a priority and
     * an optional source range.
     */
    record OverlayOrigin(String overlayId, int priority, Optional<SourceRange> range) implements Origin {
        /**
         * Whitespace-only ids count as blank and are rejected. The priority is stored as given.
         */
        public OverlayOrigin {
            Objects.requireNonNull(overlayId, "overlayId");
            if (overlayId.isBlank()) throw new IllegalArgumentException("blank overlay id");
            Objects.requireNonNull(range, "range");
        }
    }
}
