/*
 * One place where a symbol is named: the source range of the name and the reference it belongs
 * to, or a "declaration-" id for the declaration name itself.
 */
package guru.interlis.compiler.query;

import guru.interlis.model.ReferenceId;
import guru.interlis.source.SourceRange;

import java.util.Objects;

public record ReferenceOccurrence(SourceRange range, ReferenceId reference) {
  public ReferenceOccurrence {
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(reference, "reference");
  }
}
