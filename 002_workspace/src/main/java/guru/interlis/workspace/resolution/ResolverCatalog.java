/*
 * Holds resolver configuration as string key-value pairs in an unmodifiable, insertion-ordered
 * copy, and hashes them into a SHA-256 fingerprint that does not depend on insertion order.
 */
package guru.interlis.workspace.resolution;

import guru.interlis.source.Hex;
import guru.interlis.source.Sha256;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Resolver configuration entries. */
public record ResolverCatalog(Map<String, String> entries) {
    public ResolverCatalog {
        Objects.requireNonNull(entries, "entries").forEach((k, v) -> {
            Objects.requireNonNull(k, "key");
            Objects.requireNonNull(v, "value");
        });
        entries = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(entries, "entries")));
    }
    public static ResolverCatalog empty() { return new ResolverCatalog(Map.of()); }

    public String fingerprint() {
        var canonical = new StringBuilder("resolver-catalog-v2");
        // The canonical form is the entry count, then each key and value in key order, each
        // prefixed by its length and a colon; for example {a=xy} yields
        // resolver-catalog-v21:1:a2:xy.
        canonical.append(entries.size()).append(':');
        entries.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(e -> canonical.append(e.getKey().length()).append(':')
                        .append(e.getKey()).append(e.getValue().length()).append(':')
                        .append(e.getValue()));
        return "sha256:" + Hex.encode(
                Sha256.digestUtf16(canonical.toString()));
    }
}
