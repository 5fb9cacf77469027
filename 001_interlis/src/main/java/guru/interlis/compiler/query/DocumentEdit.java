/*
 * Groups text edits for one source with the revision they expect; the edit list is copied
 * unmodifiable and nothing may be null.
 */
package guru.interlis.compiler.query;

import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;
import guru.interlis.source.TextEdit;

import java.util.List;
import java.util.Objects;

public record DocumentEdit(SourceId source, SourceRevision expected, List<TextEdit> edits) {
  public DocumentEdit {
    Objects.requireNonNull(source, "source");
    Objects.requireNonNull(expected, "expected");
    edits = List.copyOf(Objects.requireNonNull(edits, "edits"));
  }
}
