/*
 * Decides for each atom how many line breaks precede it, its indent level and whether a space
 * separates it from the previous atom, then prints the atoms from those decisions. The constructor
 * starts from the original breaks and the structure's indent spans, then applies header indents,
 * boundaries and comment rules in a fixed order where later passes override earlier ones. print
 * reuses source line endings and adds a notice where a comment margin must be kept.
 */
package guru.interlis.format;

import guru.interlis.compiler.internal.antlr.FormatStructure;
import guru.interlis.execution.CancellationToken;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

final class LayoutPlan {
  private final FormatSource source;
  private final List<FormatSource.Atom> atoms;
  private final FormatOptions options;
  /**
   * Arrays indexed by ordinal: lines counts breaks before the atom, levels its indent level, space
   * a separating space, trailing a comment on its predecessor's line, mixed a block comment
   * followed by code on the same line.
   */
  private final int[] lines;
  private final int[] levels;
  private final boolean[] space;
  private final boolean[] trailing;
  private final boolean[] mixed;
  private final List<FormattingNotice> notices;

  LayoutPlan(
      FormatSource source,
      FormatStructure structure,
      FormatOptions options,
      CancellationToken cancellation) {
    this.source = source;
    atoms = source.atoms();
    this.options = options;
    var size = atoms.size();
    lines = new int[size];
    levels = new int[size];
    space = new boolean[size];
    trailing = new boolean[size];
    mixed = new boolean[size];
    notices = new ArrayList<>(source.notices());
    // Each indent span adds one at its first atom and removes it at endExclusive, so the running
    // sum is the nesting depth; spans [2,5) and [3,4) give depths 0,0,1,2,1,0.
    var events = new int[size];
    for (var indent : structure.indents()) {
      events[indent.first()]++;
      events[indent.endExclusive()]--;
    }
    var tight = new boolean[size];
    for (var ordinal : structure.tight()) {
      tight[ordinal] = true;
    }
    var depth = 0;
    for (var index = 0; index < size; index++) {
      cancellation.throwIfCancellationRequested();
      var atom = atoms.get(index);
      depth += events[index];
      levels[index] = depth;
      if (index == 0) {
        continue;
      }
      var previous = atoms.get(index - 1);
      // Original breaks are capped at two, so runs of blank lines shrink to one.
      lines[index] = Math.min(2, atom.endings().size());
      space[index] = atom.comment() || previous.comment()
          || (!tight[index] && needsSpace(previous.text(), atom.text()));
      if (atom.comment()) {
        trailing[index] = lines[index] == 0;
        if (trailing[index]) {
          levels[index] = levels[index - 1];
        }
        mixed[index] = atom.blockComment() && index + 1 < size && !atoms.get(index + 1).eof()
            && atoms.get(index + 1).endings().isEmpty();
      }
    }
    var boundaries = structure.boundaries();
    var exactBoundary = new boolean[size];
    for (var boundary : boundaries) {
      exactBoundary[boundary.ordinal()] = boundary.exact();
    }
    for (var header : structure.headers()) {
      var base = levels[header.first()];
      // Header atoms after the first that start a line at the header's level get one extra indent,
      // unless an exact boundary sits there.
      for (var index = header.first() + 1; index <= header.last(); index++) {
        cancellation.throwIfCancellationRequested();
        if (lines[index] > 0 && levels[index] == base && !exactBoundary[index]) {
          levels[index]++;
        }
      }
    }
    for (var boundary : boundaries) {
      cancellation.throwIfCancellationRequested();
      var ordinal = boundary.ordinal();
      var anchor = ordinal;
      // The anchor backs up over standalone comments just before the boundary token so breaks go
      // above them, then moves past trailing comments, which cannot take breaks.
      while (anchor > 0 && atoms.get(anchor - 1).comment() && !trailing[anchor - 1]) {
        anchor--;
      }
      while (anchor < size && trailing[anchor]) {
        anchor++;
      }
      if (anchor == 0 || anchor == size) {
        continue;
      }
      // Exact boundaries set the break count; others only raise it, so two original breaks against
      // a boundary asking for one stay two.
      if (boundary.exact()) {
        lines[anchor] = boundary.lines();
      } else {
        lines[anchor] = Math.max(lines[anchor], boundary.lines());
      }
      // Comments pulled in by the anchor take the boundary token's level, each on its own line
      // unless a mixed comment precedes it, except when the boundary token is END.
      if (anchor < ordinal && !atoms.get(ordinal).text().equals("END")) {
        for (var index = anchor; index < ordinal; index++) {
          levels[index] = levels[ordinal];
          if (index > anchor && !mixed[index - 1]) {
            lines[index] = 1;
          }
        }
        if (!mixed[ordinal - 1]) {
          lines[ordinal] = 1;
        }
      }
    }
    // Exact counts are applied again at the boundary token itself, replacing the single break the
    // previous pass may have set.
    for (var boundary : boundaries) {
      if (!boundary.exact()) {
        continue;
      }
      var anchor = boundary.ordinal();
      while (anchor < size && trailing[anchor]) {
        anchor++;
      }
      if (anchor < size && anchor != 0) {
        if (atoms.get(anchor).text().equals("END")) {
          lines[anchor] = boundary.lines();
        } else if (!mixed[anchor - 1]) {
          lines[anchor] = boundary.lines();
        }
      }
    }
    // Runs last so it overrides everything: trailing comments and code after a mixed comment stay
    // on the line, and anything after a !! comment, which runs to line end, gets at least one
    // break.
    for (var index = 1; index < size; index++) {
      if (trailing[index] || mixed[index - 1]) {
        lines[index] = 0;
      }
      if (atoms.get(index - 1).lineComment()) {
        lines[index] = Math.max(1, lines[index]);
      }
    }
    // ConstraintLayout receives these same arrays, not copies, so any change it makes is what
    // print uses.
    if (!structure.constraints().isEmpty()) {
      new ConstraintLayout(atoms, lines, levels, space, trailing, mixed, options, cancellation)
          .apply(structure);
    }
  }

  FormatOutcome.Formatted print(CancellationToken cancellation) {
    var output = new StringBuilder();
    for (var index = 0; index < atoms.size(); index++) {
      cancellation.throwIfCancellationRequested();
      var atom = atoms.get(index);
      if (atom.eof()) {
        if (options.finalNewline()) {
          output.append(source.ending(atom, 0));
        }
        break;
      }
      var column = levels[index] * options.indentWidth();
      var indent = " ".repeat(column);
      var text = atom.text();
      // A multi-line block comment starting a line moves to the new column when its margin is
      // spaces; otherwise it keeps its original indentation, taken from the end of its gap, and a
      // notice is recorded.
      if (atom.blockComment() && (index == 0 || lines[index] > 0)
          && !FormatSource.lineEndings(text).isEmpty()) {
        var shifted = CommentLayout.spaceMargin(atom)
            ? CommentLayout.shift(text, column - CommentLayout.column(atom))
            : Optional.<String>empty();
        if (shifted.isPresent()) {
          text = shifted.get();
        } else {
          indent = atom.gap().substring(atom.gap().length() - CommentLayout.column(atom));
          notices.add(new FormattingNotice(
              "COMMENT_MARGIN_PRESERVED",
              "The original comment margin was preserved because it cannot be shifted uniformly.",
              Optional.of(atom.token().range())));
        }
      }
      if (atom.blockComment()) {
        text = FormatVerifier.normalizeCommentEndings(text, options.lineEnding());
      }
      // Protected gaps are copied verbatim, ignoring planned breaks and indent, because they lie
      // inside a metadata value.
      if (atom.protectedGap()) {
        output.append(atom.gap());
      } else if (index > 0 && lines[index] > 0) {
        var previousEnding = "";
        for (var line = 0; line < lines[index]; line++) {
          var ending = source.ending(atom, line);
          // Keep a lone "\r" followed by "\n" from merging into one "\r\n" ending.
          if (previousEnding.equals("\r") && ending.equals("\n")) {
            output.append(' ');
          }
          output.append(ending);
          previousEnding = ending;
        }
        output.append(indent);
      } else if (index == 0) {
        output.append(indent);
      } else if (space[index]) {
        output.append(' ');
      }
      output.append(text);
    }
    notices.sort(Comparator.comparingInt(notice -> notice.range().orElseThrow().startOffset()));
    return new FormatOutcome.Formatted(output.toString(), notices);
  }

  /**
   * No space before closing or separating punctuation, after opening brackets, dot, # or
   * backslash, or before %: a then comma prints a, and ( then b prints (b.
   */
  private static boolean needsSpace(String left, String right) {
    return switch (right) {
      case "," , ";", ")", "]", "}", "." -> false;
      default -> switch (left) {
        case "(", "[", "{", ".", "#", "\\" -> false;
        default -> !right.equals("%");
      };
    };
  }
}
