/*
 * Describes one lexed token with its kind, range, channel, text and origin, that is, whether it
 * was read from the source or inserted. The channel must be zero or more.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.Objects;

public record SyntaxToken(SyntaxNodeId id, TokenKind kind, SourceRange range, int channel,
    TokenOrigin origin, String text) {
  public SyntaxToken {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(kind, "kind");
    Objects.requireNonNull(range, "range");
    if (channel < 0) {
      throw new IllegalArgumentException("channel must be non-negative");
    }
    Objects.requireNonNull(origin, "origin");
    Objects.requireNonNull(text, "text");
  }
}
