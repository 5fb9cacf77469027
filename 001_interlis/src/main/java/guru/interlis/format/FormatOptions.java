/*
 * Immutable formatting options: indent width per level (0 to 16), the line ending to write, whether
 * the output ends with a line ending, and the maximum line width (40 to 240) at which constraints
 * are broken. The ranges are those the command line accepts.
 */
package guru.interlis.format;

import java.util.Objects;

public record FormatOptions(int indentWidth, LineEnding lineEnding, boolean finalNewline, int maxLineWidth) {
  /** PRESERVE keeps the endings found in the source. */
  public enum LineEnding { LF, CRLF, PRESERVE }

  public FormatOptions {
    Objects.requireNonNull(lineEnding, "lineEnding");
    if (indentWidth < 0 || indentWidth > 16) {
      throw new IllegalArgumentException("indentWidth must be between 0 and 16");
    }
    if (maxLineWidth < 40 || maxLineWidth > 240) {
      throw new IllegalArgumentException("maxLineWidth must be between 40 and 240");
    }
  }
}
