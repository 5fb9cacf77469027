/*
 * Column arithmetic for multi-line block comments that start a line. column reads an atom's
 * original column from the end of its gap, spaceMargin tells whether that margin is plain spaces,
 * and shift moves every continuation line of a comment by the same number of spaces. LayoutPlan
 * and FormatVerifier share these rules, so a shift planned by one is the shift expected by the
 * other.
 */
package guru.interlis.format;

import java.util.Optional;

final class CommentLayout {
  private CommentLayout() {}

  /**
   * Characters of the gap after its last line ending; with no ending, as for the first token, the
   * whole gap. A gap LF then four spaces gives 4.
   */
  static int column(FormatSource.Atom atom) {
    var gap = atom.gap();
    var last = Math.max(gap.lastIndexOf('\n'), gap.lastIndexOf('\r'));
    return gap.length() - last - 1;
  }

  /** True when the margin counted by column holds only spaces, so it can be re-created. */
  static boolean spaceMargin(FormatSource.Atom atom) {
    var gap = atom.gap();
    return gap.substring(gap.length() - column(atom)).chars().allMatch(character -> character == ' ');
  }

  /**
   * Adds delta spaces to, or removes -delta leading spaces from, every line after the first; empty
   * lines stay empty. Line endings are kept as written. Empty when some line lacks the spaces to
   * remove: a continuation line indented by two spaces shifts by -2 but not by -3.
   */
  static Optional<String> shift(String text, int delta) {
    if (delta == 0) {
      return Optional.of(text);
    }
    var output = new StringBuilder();
    var index = 0;
    var first = true;
    while (index <= text.length()) {
      var end = index;
      while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r') {
        end++;
      }
      var line = text.substring(index, end);
      if (!first && !line.isEmpty()) {
        if (delta > 0) {
          line = " ".repeat(delta) + line;
        } else if (line.length() >= -delta
            && line.substring(0, -delta).chars().allMatch(character -> character == ' ')) {
          line = line.substring(-delta);
        } else {
          return Optional.empty();
        }
      }
      output.append(line);
      first = false;
      if (end == text.length()) {
        break;
      }
      // CR LF is copied as one ending so the next line starts after both characters.
      var ending = text.startsWith("\r\n", end) ? 2 : 1;
      output.append(text, end, end + ending);
      index = end + ending;
    }
    return Optional.of(output.toString());
  }
}
