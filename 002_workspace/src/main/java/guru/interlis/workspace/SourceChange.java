/*
 * Models a source mutation as either a full text replacement or a list of text edits; the sealed
 * hierarchy permits only these two forms, so a switch over it can be exhaustive.
 */
package guru.interlis.workspace;

import guru.interlis.source.TextEdit;

import java.util.List;
import java.util.Objects;

/** Structured source mutation. */
public sealed interface SourceChange permits SourceChange.Replace, SourceChange.ApplyEdits {
    record Replace(String text) implements SourceChange {
        public Replace {
            Objects.requireNonNull(text, "text");
        }
    }

    record ApplyEdits(List<TextEdit> edits) implements SourceChange {
        public ApplyEdits {
            edits = List.copyOf(Objects.requireNonNull(edits, "edits"));
        }
    }
}
