/*
 * Holds a dot-separated name path as an immutable, non-empty list of non-blank segments; of and
 * child build new validated instances and toString joins the segments with dots.
 */
package guru.interlis.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Repraesentation eines punktgetrennten Namenspfads.
 *
 * <p>Die Validierung erlaubt syntaktisch zulaessige Pfadsegmente; englische
 * Bezeichner mit Leerzeichen wie {@code SELECTION BASKET} bleiben ebenfalls
 * erhalten. Welche INTERLIS-Schluesselwoerter in einem konkreten Kontext als
 * Name zulaessig sind, entscheidet der Parser mit seiner Version und seinem
 * Parsing-Modus.</p>
 *
 * @param segments nicht leere Segmentfolge
 */
public record QualifiedName(List<String> segments) {
    /** Erstellt einen validierten Namenspfad. */
    public QualifiedName {
        // List.copyOf takes an unmodifiable snapshot and throws on a null element, so later
        // changes to the caller's list do not reach this record.
        segments = List.copyOf(Objects.requireNonNull(segments, "segments"));
        // One blank segment rejects the whole path, e.g. of("A", " ") throws
        // IllegalArgumentException.
        if (segments.isEmpty() || segments.stream().anyMatch(String::isBlank)) {
            throw new IllegalArgumentException("qualified name needs non-blank segments");
        }
    }

    /** Erzeugt einen Namenspfad aus Segmenten. */
    public static QualifiedName of(String... segments) {
        // List.of already throws NullPointerException on a null segment, before the constructor
        // runs.
        return new QualifiedName(List.of(segments));
    }

    /** Haengt ein Segment an den Pfad an. */
    public QualifiedName child(String segment) {
        // The stored list is unmodifiable, so a copy is extended; the new path is validated again,
        // so child(" ") throws.
        List<String> copy = new ArrayList<>(segments);
        copy.add(segment);
        return new QualifiedName(copy);
    }

    /** Liefert das letzte Segment. */
    public String last() {
        // Cannot fail on an empty list, because the constructor forbids empty paths.
        return segments.getLast();
    }

    @Override
    public String toString() {
        // Segments are joined without escaping, so of("A.B") and of("A", "B") print the same text.
        return String.join(".", segments);
    }
}
