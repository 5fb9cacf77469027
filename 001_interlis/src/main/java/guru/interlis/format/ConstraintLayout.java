/*
 * Breaks constraints that do not fit the maximum line width. Each constraint is first joined onto
 * one line, keeping every break a comment needs; if some code token then ends past the width, the
 * constraint's own break points are applied, and after that each expression group inside it whose
 * line still overflows is broken, outer groups before inner ones. The decision depends only on the
 * tokens, the structure and the comment kinds, never on the original breaks, so formatted output
 * formats to itself. Works on LayoutPlan's arrays in place.
 */
package guru.interlis.format;

import guru.interlis.compiler.internal.antlr.FormatStructure;
import guru.interlis.execution.CancellationToken;

import java.util.Comparator;
import java.util.List;

final class ConstraintLayout {
  private final List<FormatSource.Atom> atoms;
  private final int[] lines;
  private final int[] levels;
  private final boolean[] space;
  private final boolean[] trailing;
  private final boolean[] mixed;
  private final FormatOptions options;
  private final CancellationToken cancellation;
  /** Atoms that start a line because a break point of a group was applied there. */
  private final boolean[] pinned;

  ConstraintLayout(
      List<FormatSource.Atom> atoms,
      int[] lines,
      int[] levels,
      boolean[] space,
      boolean[] trailing,
      boolean[] mixed,
      FormatOptions options,
      CancellationToken cancellation) {
    this.atoms = atoms;
    this.lines = lines;
    this.levels = levels;
    this.space = space;
    this.trailing = trailing;
    this.mixed = mixed;
    this.options = options;
    this.cancellation = cancellation;
    pinned = new boolean[atoms.size()];
  }

  void apply(FormatStructure structure) {
    // Outer groups come first: by first token, and for equal starts the longer group.
    var expressions = structure.expressionGroups().stream()
        .sorted(Comparator.comparingInt(FormatStructure.Group::first)
            .thenComparing(Comparator.comparingInt(FormatStructure.Group::last).reversed()))
        .toList();
    for (var constraint : structure.constraints()) {
      cancellation.throwIfCancellationRequested();
      var first = constraint.first();
      var last = constraint.last();
      for (var index = first + 1; index <= last; index++) {
        if (free(index)) {
          lines[index] = 0;
        }
      }
      settle(first, last);
      if (fits(first, last)) {
        continue;
      }
      breakGroup(constraint, levels[first], first, last);
      for (var group : expressions) {
        cancellation.throwIfCancellationRequested();
        if (group.first() >= first && group.last() <= last && !fits(group.first(), group.last())) {
          breakGroup(group, levels[lineStart(group.first())], first, last);
        }
      }
    }
  }

  /**
   * Only code tokens that neither are nor follow a comment may lose or gain breaks, so trailing,
   * standalone and mixed comments keep their place and a !! comment still ends its line.
   */
  private boolean free(int index) {
    return !atoms.get(index).comment() && !atoms.get(index - 1).comment();
  }

  /**
   * A break point on a comment or right after a mixed comment is skipped; extraIndent counts levels
   * from the level of the line the group starts on.
   */
  private void breakGroup(FormatStructure.Group group, int base, int first, int last) {
    for (var point : group.breaks()) {
      var ordinal = point.ordinal();
      if (ordinal <= first || ordinal > last || atoms.get(ordinal).comment() || mixed[ordinal - 1]) {
        continue;
      }
      if (free(ordinal)) {
        lines[ordinal] = 1;
      }
      levels[ordinal] = base + point.extraIndent();
      pinned[ordinal] = true;
    }
    settle(first, last);
  }

  /**
   * Lines a comment forces inside a constraint continue at the level of the last applied break
   * point, or one level deeper than the constraint before any.
   */
  private void settle(int first, int last) {
    var current = levels[first] + 1;
    for (var index = first + 1; index <= last; index++) {
      if (pinned[index]) {
        current = levels[index];
      } else if (lines[index] > 0 && !trailing[index]) {
        levels[index] = current;
      }
    }
  }

  /** True when no code token from first to last ends beyond the maximum line width. */
  private boolean fits(int first, int last) {
    var column = 0;
    for (var index = lineStart(first); index <= last; index++) {
      var text = atoms.get(index).text();
      if (index == 0 || lines[index] > 0) {
        column = levels[index] * options.indentWidth();
      } else if (space[index]) {
        column++;
      }
      // After a token spanning lines the column is the length of its last line.
      var ending = Math.max(text.lastIndexOf('\n'), text.lastIndexOf('\r'));
      column = ending < 0 ? column + text.length() : text.length() - ending - 1;
      if (index >= first && !atoms.get(index).comment() && column > options.maxLineWidth()) {
        return false;
      }
    }
    return true;
  }

  private int lineStart(int index) {
    var start = index;
    while (start > 0 && lines[start] == 0) {
      start--;
    }
    return start;
  }
}
