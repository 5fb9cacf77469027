/*
 * Immutable bundle of resolved source texts keyed by id, import bindings, resolution diagnostics,
 * a resolution fingerprint and translation bindings. The public factories validate their inputs
 * and fill in defaults. The private constructor then stores unmodifiable copies, and the getters
 * return those copies directly. The shorter overloads default the translations to empty. The
 * single-map form also defaults imports and diagnostics to empty and the fingerprint to
 * ResolutionFingerprint.none().
 */
package guru.interlis.compiler;

import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceText;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Resolved source texts, import bindings, translation bindings, and resolution diagnostics.
 */
public final class SourceSet {
    private final Map<SourceId, SourceText> sources;

    private final List<ImportBinding> imports;

    private final List<Diagnostic> resolutionDiagnostics;

    private final ResolutionFingerprint fingerprint;

    private final List<TranslationBinding> translations;

    private SourceSet(
            Map<SourceId, SourceText> sources,
            List<ImportBinding> imports,
            List<Diagnostic> resolutionDiagnostics,
            ResolutionFingerprint fingerprint,
            List<TranslationBinding> translations) {

        // The unmodifiable LinkedHashMap copy keeps the insertion order built in of(), so iteration
        // over sources() follows that order.
        this.sources = Collections.unmodifiableMap(new LinkedHashMap<>(sources));
        // List.copyOf rejects null elements, so a null binding or diagnostic fails here with
        // NullPointerException.
        this.imports = List.copyOf(imports);
        this.resolutionDiagnostics = List.copyOf(resolutionDiagnostics);
        // Stored as given; the non-null check happens in the factory.
        this.fingerprint = fingerprint;
        this.translations = List.copyOf(translations);
    }

    /**
     * Creates a source set.
     *
     * @param sources resolved source text records
     * @param imports resolved import bindings
     * @param resolutionDiagnostics resolution diagnostics
     * @param fingerprint resolution fingerprint
     * @return source set
     */
    public static SourceSet of(
            Map<SourceId, SourceText> sources,
            List<ImportBinding> imports,
            List<Diagnostic> resolutionDiagnostics,
            ResolutionFingerprint fingerprint) {
        // Delegates with no translation bindings, so all validation lives in one place.
        return of(sources, imports, resolutionDiagnostics, fingerprint, List.of());
    }

    /**
     * Creates a source set with resolved translations.
     * @param sources resolved sources
     * @param imports import bindings
     * @param resolutionDiagnostics resolution diagnostics
     * @param fingerprint resolution fingerprint
     * @param translations resolved translation bindings
     * @return source set
     */
    public static SourceSet of(
            Map<SourceId, SourceText> sources,
            List<ImportBinding> imports,
            List<Diagnostic> resolutionDiagnostics,
            ResolutionFingerprint fingerprint,
            List<TranslationBinding> translations) {
        // Null keys and values are rejected entry by entry before anything is stored.
        Objects.requireNonNull(sources, "sources");
        var copy = new LinkedHashMap<SourceId, SourceText>();
        for (var e : sources.entrySet()) {
            Objects.requireNonNull(e.getKey(), "source key");
            var text = Objects.requireNonNull(e.getValue(), "source text");
            // Example: an entry keyed by id X whose text reports id() Y throws
            // IllegalArgumentException. Every lookup by id therefore returns the text with that
            // same id.
            if (!e.getKey().equals(text.id()))
                throw new IllegalArgumentException("source map key does not match SourceText.id()");
            copy.put(e.getKey(), text);
        }
        // Each list is null-checked here; the constructor then copies them.
        return new SourceSet(
                copy,
                Objects.requireNonNull(imports, "imports"),
                Objects.requireNonNull(resolutionDiagnostics, "resolutionDiagnostics"),
                Objects.requireNonNull(fingerprint, "fingerprint"),
                Objects.requireNonNull(translations, "translations"));
    }

    /** Returns resolved translation bindings. @return translation bindings */
    public List<TranslationBinding> translations() {
        return translations;
    }

    /**
     * Creates a compact source set.
     *
     * @param sources resolved source text records
     * @return source set
     */
    public static SourceSet of(Map<SourceId, SourceText> sources) {
        // The shortest form: only sources, everything else empty or none.
        return of(sources, List.of(), List.of(), ResolutionFingerprint.none());
    }

    /**
     * Returns resolved source text records.
     *
     * @return source text records
     */
    public Map<SourceId, SourceText> sources() {
        return sources;
    }

    /**
     * Returns resolved import bindings.
     *
     * @return import bindings
     */
    public List<ImportBinding> imports() {
        return imports;
    }

    /**
     * Returns resolution diagnostics.
     *
     * @return resolution diagnostics
     */
    public List<Diagnostic> resolutionDiagnostics() {
        return resolutionDiagnostics;
    }

    /**
     * Returns the resolver fingerprint.
     *
     * @return fingerprint
     */
    public ResolutionFingerprint fingerprint() {
        return fingerprint;
    }
}
