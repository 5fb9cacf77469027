/*
 * Immutable OID generation rule holding a basket flag, an optional domain name and a source range;
 * a basket rule without a domain fails construction.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.Objects;
import java.util.Optional;

/** A syntax-level OID generation rule; basket rules must name their domain. */
public record OidRuleSyntax(boolean basket, Optional<NameSyntax> domain, SourceRange range) {
  public OidRuleSyntax {
    Objects.requireNonNull(domain);
    Objects.requireNonNull(range);
    // With basket true and no domain, construction throws IllegalArgumentException.
    if (basket && domain.isEmpty()) {
      throw new IllegalArgumentException("basket rule requires a domain");
    }
  }
}
