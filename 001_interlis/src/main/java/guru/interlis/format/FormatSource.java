/*
 * Splits a parsed snapshot into atoms, each pairing a token with the raw text between it and the
 * previous token, and gathers what the layout needs to reproduce line endings. The constructor
 * walks the tokens in order, marks gaps lying inside metadata attribute values as protected, and
 * tallies endings from ordinary gaps and block comments to pick a dominant ending. It records a
 * notice wherever a requested ending cannot be applied inside a value. Callers read the atoms,
 * call ending for each line break they emit, and collect the notices.
 */
package guru.interlis.format;

import guru.interlis.execution.CancellationToken;
import guru.interlis.source.SourceRange;
import guru.interlis.syntax.SourceMetadata;
import guru.interlis.syntax.SyntaxSnapshot;
import guru.interlis.syntax.SyntaxToken;
import guru.interlis.syntax.TokenKind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

final class FormatSource {
  private final List<Atom> atoms;
  private final String defaultEnding;
  private final String requestedEnding;

  /**
   * Holds a token plus the gap before it, the gap's line endings in order, and whether that gap
   * must be copied unchanged.
   */
  record Atom(
      SyntaxToken token,
      String gap,
      List<String> endings,
      boolean protectedGap) {
    int start() {
      return token.range().startOffset();
    }

    int end() {
      return token.range().endOffset();
    }

    String text() {
      return token.text();
    }

    boolean comment() {
      // Any token off the default channel 0 counts as a comment.
      return token.channel() != 0;
    }

    boolean lineComment() {
      return comment() && text().startsWith("!!");
    }

    boolean blockComment() {
      return comment() && text().startsWith("/*");
    }

    boolean eof() {
      return token.kind() == TokenKind.EOF;
    }
  }

  private final List<FormattingNotice> notices = new ArrayList<>();

  FormatSource(
      SyntaxSnapshot syntax,
      FormatOptions options,
      CancellationToken cancellation) {
    var text = syntax.source().text();
    var attributes =
        syntax.metadata().values().stream()
            .flatMap(metadata -> metadata.attributes().stream())
            .map(SourceMetadata.Attribute::range)
            .sorted(Comparator.comparingInt(SourceRange::startOffset))
            .toList();
    requestedEnding = switch (options.lineEnding()) {
      case LF -> "\n";
      case CRLF -> "\r\n";
      case PRESERVE -> null;
    };
    var parsed = new ArrayList<Atom>();
    var counts = new LinkedHashMap<String, Integer>();
    var end = 0;
    var attribute = 0;
    for (var token : syntax.tokens()) {
      cancellation.throwIfCancellationRequested();
      var start = token.range().startOffset();
      // end is the previous token's end offset, so the gap is exactly the skipped text before this
      // token; for the first token it starts at offset 0.
      var gap = text.substring(end, start);
      var endings = lineEndings(gap);
      // Attributes are sorted by start, so one forward cursor skips those ending before this gap;
      // with an attribute at [10,30), a gap from 15 to 18 is protected while one starting at 30 is
      // not.
      while (attribute < attributes.size() && attributes.get(attribute).endOffset() <= end) {
        attribute++;
      }
      // A gap that lies inside a metadata attribute value must be kept verbatim.
      var protectedGap =
          attribute < attributes.size()
              && attributes.get(attribute).startOffset() < end
              && start < attributes.get(attribute).endOffset();
      // Protected gaps stay out of the tally so verbatim value text does not sway the chosen
      // ending.
      if (!protectedGap) {
        count(counts, endings);
      }
      var atom = new Atom(token, gap, endings, protectedGap);
      parsed.add(atom);
      var internalEndings = lineEndings(token.text());
      if (atom.blockComment()) {
        count(counts, internalEndings);
      }
      // Endings inside non-comment tokens are kept as written, so a different requested ending
      // only produces a notice.
      if (!atom.comment() && differs(internalEndings)) {
        notice(token.range());
      }
      end = token.range().endOffset();
    }
    for (var range : attributes) {
      cancellation.throwIfCancellationRequested();
      if (differs(lineEndings(text.substring(range.startOffset(), range.endOffset())))) {
        notice(range);
      }
    }
    notices.sort(Comparator.comparingInt(notice -> notice.range().orElseThrow().startOffset()));
    atoms = List.copyOf(parsed);
    // The most frequent ending wins, so three CRLF gaps against one LF give CRLF; with no endings
    // at all LF is used.
    defaultEnding = counts.entrySet().stream()
        .max(Map.Entry.comparingByValue())
        .map(Map.Entry::getKey)
        .orElse("\n");
  }

  List<Atom> atoms() {
    return atoms;
  }

  List<FormattingNotice> notices() {
    return List.copyOf(notices);
  }

  /**
   * Without a requested ending, the index-th original ending of the atom's gap is reused, falling
   * back to the dominant ending when the layout emits more breaks than the gap had.
   */
  String ending(Atom atom, int index) {
    if (requestedEnding != null) {
      return requestedEnding;
    }
    return index < atom.endings().size() ? atom.endings().get(index) : defaultEnding;
  }

  private boolean differs(List<String> endings) {
    return requestedEnding != null && endings.stream()
        .anyMatch(ending -> !ending.equals(requestedEnding));
  }

  private void notice(SourceRange range) {
    notices.add(
        new FormattingNotice(
            "VALUE_LINE_ENDING_PRESERVED",
            "Original line endings inside a value were preserved to retain its meaning.",
            Optional.of(range)));
  }

  private static void count(Map<String, Integer> counts, List<String> endings) {
    for (var ending : endings) {
      counts.merge(ending, 1, Integer::sum);
    }
  }

  /**
   * CR LF counts as one ending, so a CR LF b CR c LF yields CRLF, CR, LF.
   */
  static List<String> lineEndings(String text) {
    var endings = new ArrayList<String>();
    for (var index = 0; index < text.length(); index++) {
      if (text.charAt(index) == '\r') {
        if (index + 1 < text.length() && text.charAt(index + 1) == '\n') {
          endings.add("\r\n");
          index++;
        } else {
          endings.add("\r");
        }
      } else if (text.charAt(index) == '\n') {
        endings.add("\n");
      }
    }
    return List.copyOf(endings);
  }
}
