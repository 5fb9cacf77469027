/*
 * Holds the metadata attributes and documentation texts for one source range, each item with its
 * own range so that a snapshot can check it against the source text.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

public record SourceMetadata(List<Attribute> attributes, List<Text> documentation) {
  public SourceMetadata {
    // List.copyOf makes both lists unmodifiable and throws on a null list or a null element.
    attributes = List.copyOf(attributes);
    documentation = List.copyOf(documentation);
  }


  public record Attribute(String key, String text, SourceRange range) {
    public Attribute {
      Objects.requireNonNull(key); Objects.requireNonNull(text); Objects.requireNonNull(range); if (key.isBlank()) throw new IllegalArgumentException("empty metadata key");
    }
  }

  public record Text(String text, SourceRange range) {
    public Text {
      Objects.requireNonNull(text); Objects.requireNonNull(range);
    }
  }

  public static SourceMetadata empty() { return new SourceMetadata(List.of(), List.of()); }
}
