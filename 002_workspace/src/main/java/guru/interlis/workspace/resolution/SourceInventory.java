/*
 * Builds an immutable snapshot of workspace sources, pairing each source with a matching syntax
 * snapshot and extracting one model header per declared model. The constructor validates the
 * pairs, collects the headers in a deterministic order and computes the inventory fingerprint
 * once; accessors only return the stored values. The fingerprint covers the sources and the
 * resolver catalog, but not the syntax snapshots or the workspace revision.
 */
package guru.interlis.workspace.resolution;

import guru.interlis.compiler.ResolutionFingerprint;
import guru.interlis.source.Hex;
import guru.interlis.source.Sha256;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceText;
import guru.interlis.syntax.ModelSyntax;
import guru.interlis.syntax.SyntaxSnapshot;
import guru.interlis.workspace.WorkspaceRevision;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Immutable source and header overlay consumed by resolution. */
public final class SourceInventory {
    private final WorkspaceRevision workspaceRevision;
    private final Map<SourceId, SourceText> sources;
    private final Map<SourceId, SyntaxSnapshot> syntax;
    /**
     * Headers are kept in source-id order, then in the order each snapshot's root lists its
     * models.
     */
    private final List<ModelHeader> headers;
    private final ResolverCatalog catalog;
    private final ResolutionFingerprint fingerprint;

    public SourceInventory(WorkspaceRevision workspaceRevision,
            Map<SourceId, SourceText> sources,
            ResolverCatalog catalog,
            Map<SourceId, SyntaxSnapshot> syntax) {
        this.workspaceRevision = Objects.requireNonNull(workspaceRevision, "workspaceRevision");
        this.sources = Map.copyOf(Objects.requireNonNull(sources, "sources"));
        this.catalog = Objects.requireNonNull(catalog, "catalog");
        var parsed = new LinkedHashMap<SourceId, SyntaxSnapshot>();
        var extractedHeaders = new ArrayList<ModelHeader>();
        Objects.requireNonNull(syntax, "syntax");
        var ids = new ArrayList<SourceId>(sources.keySet());
        // The incoming map's iteration order is not relied on; sorting ids by value makes the
        // header order reproducible.
        ids.sort(Comparator.comparing(SourceId::value));
        for (var id : ids) {
            var text = sources.get(id);
            // Every source needs a snapshot; a missing one throws NullPointerException, and
            // snapshots for ids not in sources are never read.
            var snap = Objects.requireNonNull(syntax.get(id), "missing syntax");
            // The snapshot must describe exactly this source, with the same id, revision and text,
            // so headers cannot come from an out-of-date parse.
            if (!snap.source().id().equals(id)
                    || !snap.source().revision().equals(text.revision())
                    || !snap.source().text().equals(text.text()))
                throw new IllegalArgumentException("syntax does not match inventory source");
            parsed.put(id, snap);
            for (ModelSyntax model : snap.root().models()) {
                extractedHeaders.add(ModelHeader.of(id, text.revision(), model));
            }
        }
        this.syntax = Map.copyOf(parsed);
        this.headers = List.copyOf(extractedHeaders);
        this.fingerprint = new ResolutionFingerprint(computeFingerprint(sources, catalog));
    }

    private static String computeFingerprint(Map<SourceId, SourceText> sources, ResolverCatalog catalog) {
        var canonical = new StringBuilder("inventory-v2");
        field(canonical, Integer.toString(sources.size()));
        // After the source count, each source contributes its id, revision number and content
        // fingerprint as length-prefixed fields in id order; the catalog's own fingerprint is
        // appended last, so changing either changes the result.
        sources.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(SourceId::value)))
                .forEach(e -> {
                    field(canonical, e.getKey().value());
                    field(canonical, Long.toString(e.getValue().revision().value()));
                    field(canonical, e.getValue().contentFingerprint().value());
                });
        field(canonical, catalog.fingerprint());
        return "sha256:" + Hex.encode(
                Sha256.digestUtf16(canonical.toString()));
    }
    private static void field(StringBuilder out, String value) {
        out.append(value.length()).append(':').append(value);
    }
    public WorkspaceRevision workspaceRevision() { return workspaceRevision; }
    public Map<SourceId, SourceText> sources() { return sources; }
    public Map<SourceId, SyntaxSnapshot> syntax() { return syntax; }
    public List<ModelHeader> headers() { return headers; }
    public ResolverCatalog catalog() { return catalog; }
    public ResolutionFingerprint fingerprint() { return fingerprint; }
}
