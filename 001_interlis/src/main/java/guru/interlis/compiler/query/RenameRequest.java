/*
 * A rename request: the symbol, its new name, and the source revisions the client holds, which
 * the plan must match. The revision map is copied unmodifiable.
 */
package guru.interlis.compiler.query;

import guru.interlis.model.SymbolRef;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;

import java.util.Map;
import java.util.Objects;

public record RenameRequest(SymbolRef symbol, String newName, Map<SourceId, SourceRevision> expectedRevisions) {
  public RenameRequest {
    Objects.requireNonNull(symbol, "symbol");
    Objects.requireNonNull(newName, "newName");
    expectedRevisions = Map.copyOf(Objects.requireNonNull(expectedRevisions, "expectedRevisions"));
  }
}
