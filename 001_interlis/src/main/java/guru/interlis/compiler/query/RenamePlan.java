/*
 * Result of planRename: the document edits per source, the symbols renamed, and whether the plan
 * may be applied; a refused plan has a reason and no edits.
 */
package guru.interlis.compiler.query;

import guru.interlis.model.SymbolRef;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record RenamePlan(List<DocumentEdit> edits, List<SymbolRef> symbols, boolean ok, Optional<String> reason) {
  public RenamePlan {
    edits = List.copyOf(Objects.requireNonNull(edits, "edits"));
    symbols = List.copyOf(Objects.requireNonNull(symbols, "symbols"));
    reason = Objects.requireNonNull(reason, "reason");
    if (ok == reason.isPresent() || !ok && !edits.isEmpty()) {
      throw new IllegalArgumentException("a refused rename plan has a reason and no edits");
    }
  }
}
