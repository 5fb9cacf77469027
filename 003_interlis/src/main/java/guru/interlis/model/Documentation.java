/*
 * Holds documentation text with the source ranges it came from; empty() builds a value with no
 * text and no ranges.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;

/** Concatenated documentation text with every source range that contributed to it. */
public record Documentation(String text, List<SourceRange> ranges) {

  public Documentation {
    Objects.requireNonNull(text, "text");
    // A null ranges list gets no named message but still throws from List.copyOf.
    ranges = List.copyOf(ranges);
  }

  public static Documentation empty() {
    return new Documentation("", List.of());
  }

  /**
   * Emptiness depends on the text alone, so a value that has ranges but empty text still counts as
   * empty.
   */
  public boolean isEmpty() {
    return text.isEmpty();
  }
}
