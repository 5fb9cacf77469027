/*
 * Bundles compiler options, resolution policy, resolver catalog, cache limits and global
 * resolution diagnostics, and derives string fingerprints that identify the configuration.
 * semanticFingerprint joins the fingerprints of the options, policy and catalog with a digest of
 * the diagnostics, and fullFingerprint appends the cache limits to that. Construction rejects any
 * diagnostic that has a source range or belongs to a phase other than SOURCE_RESOLUTION.
 */
package guru.interlis.workspace;

import guru.interlis.compiler.CompilerOptions;
import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.diagnostics.DiagnosticIds;
import guru.interlis.diagnostics.Phase;
import guru.interlis.execution.FailureId;
import guru.interlis.model.SymbolId;
import guru.interlis.source.Hex;
import guru.interlis.source.Sha256;
import guru.interlis.workspace.resolution.ResolutionPolicy;
import guru.interlis.workspace.resolution.ResolverCatalog;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Workspace configuration and its stable semantic fingerprint. */
public record WorkspaceConfiguration(CompilerOptions compilerOptions, ResolutionPolicy resolutionPolicy,
        ResolverCatalog resolverCatalog, CacheLimits cacheLimits,
        List<Diagnostic> resolutionDiagnostics) {
    public WorkspaceConfiguration(CompilerOptions compilerOptions, ResolutionPolicy resolutionPolicy,
            ResolverCatalog resolverCatalog, CacheLimits cacheLimits) {
        // Convenience constructor for a configuration with no resolution diagnostics.
        this(compilerOptions, resolutionPolicy, resolverCatalog, cacheLimits, List.of());
    }

    public WorkspaceConfiguration {
        resolutionDiagnostics = List.copyOf(Objects.requireNonNull(resolutionDiagnostics, "resolutionDiagnostics"));
        // The diagnostics check runs before the other null checks, so a bad diagnostic list is
        // reported even when another component is also null.
        if (resolutionDiagnostics.stream().anyMatch(each -> each.primaryRange().isPresent()
                || each.phase() != Phase.SOURCE_RESOLUTION)) {
            throw new IllegalArgumentException("configuration diagnostics must be global; source diagnostics belong to a SourceSet");
        }
        Objects.requireNonNull(compilerOptions, "compilerOptions");
        Objects.requireNonNull(resolutionPolicy, "resolutionPolicy");
        Objects.requireNonNull(resolverCatalog, "resolverCatalog");
        Objects.requireNonNull(cacheLimits, "cacheLimits");
    }

    /**
     * Combines each component's defaults with an empty resolver catalog, so the default
     * configuration carries no diagnostics.
     */
    public static WorkspaceConfiguration defaults() {
        return new WorkspaceConfiguration(CompilerOptions.defaults(), ResolutionPolicy.defaults(),
                ResolverCatalog.empty(), CacheLimits.defaults());
    }

    /**
     * Cache limits are left out, so two configurations that differ only in their limits share this
     * value.
     */
    public String semanticFingerprint() {
        return compilerOptions.fingerprint() + "|" + resolutionPolicy.fingerprint()
                + "|" + resolverCatalog.fingerprint() + "|" + diagnosticFingerprint();
    }

    private String diagnosticFingerprint() {
        StringBuilder value = new StringBuilder("workspace-resolution-diagnostics-v1");
        field(value, Integer.toString(resolutionDiagnostics.size()));
        for (Diagnostic diagnostic : resolutionDiagnostics) {
            field(value, diagnostic.id().value());
            // Next to the stored id, adds an id recomputed from code, phase, range, message key
            // and arguments, so the fingerprint also depends directly on that content.
            field(value, DiagnosticIds.create(diagnostic.code(), diagnostic.phase(),
                    diagnostic.primaryRange(), diagnostic.messageKey(), diagnostic.arguments()).value());
            field(value, diagnostic.severity().name());
            field(value, diagnostic.causeId().map(DiagnosticId::value).orElse(""));
            field(value, Integer.toString(diagnostic.dependsOn().size()));
            // dependsOn ids are written in list order, so reordering the same ids changes the
            // fingerprint.
            diagnostic.dependsOn().forEach(id -> field(value, id.value()));
            field(value, Integer.toString(diagnostic.relatedLocations().size()));
            // Each related location contributes an id built from the diagnostic's code and phase
            // together with the location's own range, message key and arguments.
            diagnostic.relatedLocations().forEach(related -> field(value, DiagnosticIds.create(
                    diagnostic.code(), diagnostic.phase(), Optional.of(related.range()),
                    related.messageKey(), related.arguments()).value()));
            field(value, diagnostic.symbolId().map(SymbolId::value).orElse(""));
            field(value, diagnostic.failureId().map(FailureId::value).orElse(""));
            field(value, Integer.toString(diagnostic.tags().size()));
            diagnostic.tags().forEach(tag -> field(value, tag.name()));
        }
        return Hex.encode(Sha256.digestUtf16(value.toString()));
    }

    private static void field(StringBuilder target, String value) {
        // Writes the length, a colon, then the value: "ab" becomes "2:ab", while the two fields
        // "a" and "b" give "1:a1:b", so different field splits cannot produce the same string.
        target.append(value.length()).append(':').append(value);
    }

    public String fullFingerprint() {
        // Appends the generated toString of the CacheLimits record, which lists every limit, so
        // any change to a limit changes this value.
        return semanticFingerprint() + "|" + cacheLimits;
    }
}
