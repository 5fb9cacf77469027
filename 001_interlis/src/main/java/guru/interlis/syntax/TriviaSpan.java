/*
 * One trivia span with its kind, source range and text; all three are required.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.Objects;

public record TriviaSpan(TriviaKind kind, SourceRange range, String text) {
  public TriviaSpan {
    Objects.requireNonNull(kind, "kind");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(text, "text");
  }
}
