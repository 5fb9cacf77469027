/*
 * Stores metadata pairs in two forms: the full ordered entry list, which may repeat keys, and a
 * map from each key to its first value. The compact constructor derives the map from the entries
 * and requires the caller's map to match it, so both forms always agree.
 */
package guru.interlis.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Immutable metadata name-value set preserving first insertion order. */
public record MetaAttributeSet(Map<String, MetaAttributeSet.Value> values, List<MetaAttributeSet.Entry> entries) {
    public MetaAttributeSet {
        Objects.requireNonNull(values, "values");
        entries = List.copyOf(Objects.requireNonNull(entries, "entries"));
        // Rebuilds the index with putIfAbsent, so the first entry for each key wins. For example,
        // entries a=1, b=2, a=3 give {a=1, b=2}. Map equality ignores order, so the stored map
        // follows entry order whatever order the caller's map had.
        LinkedHashMap<String, Value> first = new LinkedHashMap<>();
        for (Entry entry : entries) first.putIfAbsent(entry.key(), entry.value());
        if (!first.equals(values)) throw new IllegalArgumentException("metadata index differs from first occurrences");
        values = Collections.unmodifiableMap(first);
    }
    /**
     * Builds the entries from the map in its iteration order. Map keys are unique, so the derived
     * index always equals the map.
     */
    public MetaAttributeSet(Map<String, Value> values) {
        this(values, Objects.requireNonNull(values, "values").entrySet().stream().map(e -> new Entry(e.getKey(), e.getValue())).toList());
    }
    public record Entry(String key, Value value) { public Entry { Objects.requireNonNull(key, "key"); Objects.requireNonNull(value, "value"); } }
    public record Value(String text, Origin origin) {
        public Value { Objects.requireNonNull(text, "text"); Objects.requireNonNull(origin, "origin"); }
    }
    /** Returns insertion-ordered values of a key. */
    public List<Value> values(String key) { Objects.requireNonNull(key, "key"); return entries.stream().filter(e -> e.key().equals(key)).map(Entry::value).toList(); }
    public static MetaAttributeSet empty() { return new MetaAttributeSet(Map.of()); }
}
