/*
 * Holds an ordered, immutable list of semantic overlays (translation, CRS or metadata facts), each
 * tied to an overlay source and a target, and derives a hex SHA-256 fingerprint from them. Each
 * record checks its own inputs when it is built, so the digest can read every field without null
 * checks. The digest writes every field in a fixed order as a length-prefixed token and then
 * hashes the whole string. A single overlay's fingerprint runs the same digest over a one-element
 * list. List order changes the fingerprint.
 */
package guru.interlis.compiler;

import guru.interlis.model.Origin;
import guru.interlis.model.QualifiedName;
import guru.interlis.source.Hex;
import guru.interlis.source.Sha256;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRange;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Validated canonical translation, CRS, and metadata overlays.
 *
 * @param overlays canonical overlay facts
 */
public record SemanticOverlays(List<SemanticOverlay> overlays) {

    /**
     * Creates a canonical overlay coproduct.
     *
     * @param overlays overlay facts
     */
    public SemanticOverlays {
        // List.copyOf rejects null elements and makes the list unmodifiable while keeping the
        // given order, which the fingerprint depends on.
        overlays = List.copyOf(Objects.requireNonNull(overlays, "overlays"));
    }

    /**
     * Returns the empty overlay coproduct.
     *
     * @return empty overlays
     */
    public static SemanticOverlays empty() {
        // Its fingerprint still hashes the header and a count of zero.
        return new SemanticOverlays(List.of());
    }

    /**
     * One provenance-bearing semantic overlay source.
     *
     * @param id stable external source identifier
     * @param priority external declaration priority
     * @param range optional adapter source evidence
     */
    public record OverlaySource(
            String id,
            int priority,
            Optional<SourceRange> range
    ) {
        /**
         * Creates overlay-source provenance.
         *
         * @param id stable external source identifier
         * @param priority external declaration priority
         * @param range optional adapter source evidence
         */
        public OverlaySource {
            // The id must be non-null and non-blank; priority has no range check, so zero and
            // negative values are accepted.
            Objects.requireNonNull(id, "id");
            if (id.isBlank()) {
                throw new IllegalArgumentException("blank overlay id");
            }
            // Absence of evidence is expressed as Optional.empty(), never as null.
            Objects.requireNonNull(range, "range");
        }

        /**
         * Creates overlay-source provenance without source evidence.
         *
         * @param id stable external source identifier
         * @param priority external declaration priority
         */
        public OverlaySource(String id, int priority) {
            // Delegates to the canonical constructor, so the id checks still apply.
            this(id, priority, Optional.empty());
        }

        /**
         * Returns compact origin provenance for generated IR.
         *
         * @return overlay origin
         */
        public Origin.OverlayOrigin origin() {
            // Passes the same three components through unchanged.
            return new Origin.OverlayOrigin(id, priority, range);
        }
    }

    /**
     * Overlay target.
     *
     * @param name fully qualified model-scoped target name
     * @param modelVersion optional model-version constraint
     * @param sourceHint optional source hint
     */
    public record Target(
            QualifiedName name,
            Optional<String> modelVersion,
            Optional<SourceId> sourceHint
    ) {
        /**
         * Constructs a target.
         *
         * @param name target name
         * @param modelVersion optional model version
         * @param sourceHint optional source hint
         */
        public Target {
            // Optional components must be present as Optional objects; "no value" is
            // Optional.empty().
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(modelVersion, "modelVersion");
            Objects.requireNonNull(sourceHint, "sourceHint");
        }

        /**
         * Creates a target without model version or source hint.
         *
         * @param name dot-separated name
         * @return target
         */
        public static Target named(String name) {
            // A limit of -1 keeps empty segments, so "A..B" gives ["A", "", "B"] and "A.B." gives
            // ["A", "B", ""], not a shortened list; a null name throws NullPointerException.
            return new Target(
                    new QualifiedName(List.of(name.split("\\.", -1))),
                    Optional.empty(),
                    Optional.empty());
        }
    }

    /** Canonical semantic overlays. */
    public sealed interface SemanticOverlay
            permits SemanticOverlay.TranslationOverlay,
                    SemanticOverlay.CrsOverlay,
                    SemanticOverlay.MetaAttributeOverlay {

        /** Source provenance. */
        OverlaySource source();

        /** Overlay target. */
        Target target();

        /** Stable overlay kind. */
        String kind();

        /** Returns a deterministic fingerprint of this declaration. */
        default String fingerprint() {
            // Wrapping this overlay in a one-element list means the count "1" is hashed too. The
            // result equals the whole set's fingerprint only when the set holds exactly this
            // overlay.
            return digest(List.of(this));
        }

        /** Translation for a target. */
        record TranslationOverlay(OverlaySource source, Target target, Target original) implements SemanticOverlay {
            /** Creates a translation. @param source source provenance @param target translated target @param original original target */
            public TranslationOverlay { Objects.requireNonNull(source, "source"); Objects.requireNonNull(target, "target"); Objects.requireNonNull(original, "original"); }
            /**
             * Kind strings are written into the digest, so renaming one changes every fingerprint
             * that includes such an overlay.
             */
            @Override public String kind() { return "translation"; }
        }

        /** CRS overlay for a target. */
        record CrsOverlay(OverlaySource source, Target target, String crs) implements SemanticOverlay {
            /** Creates a CRS overlay. @param source source @param target target @param crs CRS identifier */
            public CrsOverlay { Objects.requireNonNull(source, "source"); Objects.requireNonNull(target, "target"); Objects.requireNonNull(crs, "crs"); if (crs.isBlank()) throw new IllegalArgumentException("blank CRS"); }
            @Override public String kind() { return "crs"; }
        }

        /** Semantic metadata keyword overlay for a target. */
        record MetaAttributeOverlay(OverlaySource source, Target target, Map<String, List<String>> attributes)
                implements SemanticOverlay {
            /** Creates a metadata overlay. @param source source @param target target @param attributes metadata keyword values */
            public MetaAttributeOverlay {
                // Each supplied key is checked and its values are copied, so the stored map cannot
                // change when the caller's map or lists change afterwards.
                Objects.requireNonNull(source, "source");
                Objects.requireNonNull(target, "target");
                Objects.requireNonNull(attributes, "attributes");
                var copy = new java.util.LinkedHashMap<String, List<String>>();
                // The parameter is reassigned below, so it is not effectively final and cannot be
                // captured by the lambda; this alias can.
                Map<String, List<String>> supplied = attributes;
                // Keys are inserted in sorted order, so {"b":[x], "a":[y]} is stored as a then b,
                // and the digest does not depend on the supplied map's order. A null key makes the
                // sort throw.
                supplied.keySet().stream().sorted().forEach(key -> {
                    if (key.isBlank()) throw new IllegalArgumentException("blank metadata key");
                    // List.copyOf throws if a key maps to null or if the list holds a null value.
                    var values = List.copyOf(supplied.get(key));
                    if (values.isEmpty()) throw new IllegalArgumentException("empty metadata values");
                    copy.put(key, values);
                });
                attributes = Collections.unmodifiableMap(copy);
            }
            @Override public String kind() { return "meta-attribute"; }
        }
    }

    /** Deterministic fingerprint of these canonical overlay declarations. */
    public String fingerprint() {
        // Covers all overlays in list order.
        return digest(overlays);
    }

    private static String digest(List<SemanticOverlay> overlays) {
        // Every token is written as length, colon, text: "ab" becomes "2:ab". The list ["a:b"]
        // therefore gives "3:a:b" and ["a","b"] gives "1:a1:b", so different field splits cannot
        // produce the same string.
        var b = new StringBuilder("semantic-overlays/v2");
        // The overlay count comes first, so a list and a longer list that starts with it never
        // share a prefix-aligned encoding.
        field(b, Integer.toString(overlays.size()));
        for (var o : overlays) {
            field(b, o.kind()); field(b, o.source().id()); field(b, Integer.toString(o.source().priority()));
            // The presence flag comes before the optional range fields, so the absent and present
            // cases are distinguished before any offsets are read.
            field(b, Boolean.toString(o.source().range().isPresent()));
            o.source().range().ifPresent(r -> { field(b, r.source().value()); field(b, Long.toString(r.revision().value())); field(b, Integer.toString(r.startOffset())); field(b, Integer.toString(r.endOffset())); });
            target(b, o.target());
            // The switch covers the sealed interface without a default, so adding a permitted
            // overlay type fails compilation until it gets a case here.
            switch (o) {
                case SemanticOverlay.TranslationOverlay t -> target(b, t.original());
                case SemanticOverlay.CrsOverlay c -> field(b, c.crs());
                // Metadata is written as the entry count, then for each key its name, its value
                // count and the values, in the sorted key order fixed by the constructor.
                case SemanticOverlay.MetaAttributeOverlay m -> { field(b, Integer.toString(m.attributes().size())); m.attributes().forEach((k,v) -> { field(b,k); field(b,Integer.toString(v.size())); v.forEach(x -> field(b,x)); }); }
            }
        }
        // The serialized string is hashed with Sha256.digestUtf16 and hex-encoded with Hex.encode.
        return guru.interlis.source.Hex.encode(guru.interlis.source.Sha256.digestUtf16(b.toString()));
    }

    /**
     * A target is written as the segment count and each segment, then a presence flag and value
     * for the model version and for the source hint.
     */
    private static void target(StringBuilder b, Target t) { field(b, Integer.toString(t.name().segments().size())); t.name().segments().forEach(s -> field(b, s)); field(b, Boolean.toString(t.modelVersion().isPresent())); t.modelVersion().ifPresent(s -> field(b, s)); field(b, Boolean.toString(t.sourceHint().isPresent())); t.sourceHint().ifPresent(s -> field(b, s.value())); }
    /** Appends a length-prefixed field. */
    private static void field(StringBuilder b, String value) { b.append(value.length()).append(':').append(value); }
}
