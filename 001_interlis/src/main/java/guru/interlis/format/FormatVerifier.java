/*
 * Checks that formatted output keeps the meaning of the original by comparing both parsed
 * snapshots and throwing IllegalStateException at the first mismatch. verify first demands a clean
 * reparse with the same language version and unsupported features. It then walks tokens by
 * ordinal: kind, channel and text must match, block comments may differ only by normalized endings
 * and a uniform margin shift, and no comment may switch between trailing and standalone. Finally
 * it maps metadata and documentation to token ordinals so each stays bound to the same token with
 * identical values.
 */
package guru.interlis.format;

import guru.interlis.diagnostics.Severity;
import guru.interlis.execution.CancellationToken;
import guru.interlis.source.SourceRange;
import guru.interlis.syntax.SourceMetadata;
import guru.interlis.syntax.SyntaxSnapshot;

import java.util.HashMap;
import java.util.Objects;

final class FormatVerifier {
  private FormatVerifier() {}

  /**
   * Any recovery, unconsumed input, budget overrun, cancellation or error diagnostic makes a
   * snapshot incomplete.
   */
  static boolean isComplete(SyntaxSnapshot syntax) {
    var coverage = syntax.coverage();
    return coverage.parseComplete()
        && coverage.lexicallyComplete()
        && coverage.consumedEntireInput()
        && coverage.recoveredRanges().isEmpty()
        && !coverage.budgetExceeded()
        && !coverage.cancelled()
        && syntax.diagnostics().stream().noneMatch(diagnostic -> diagnostic.severity() == Severity.ERROR);
  }

  static void verify(
      SyntaxSnapshot before,
      SyntaxSnapshot after,
      FormatOptions options,
      CancellationToken cancellation) {
    require(isComplete(after) && before.language().version().equals(after.language().version())
            && before.coverage().unsupportedFeatures().equals(after.coverage().unsupportedFeatures()),
        "the output did not reparse with the original syntax coverage");
    var beforeSource = new FormatSource(before, options, cancellation);
    var afterSource = new FormatSource(after, options, cancellation);
    var original = before.tokens();
    var formatted = after.tokens();
    require(original.size() == formatted.size(), "the token count changed");
    var beforeOrdinals = new HashMap<SourceRange, Integer>();
    var afterOrdinals = new HashMap<SourceRange, Integer>();
    for (var ordinal = 0; ordinal < original.size(); ordinal++) {
      cancellation.throwIfCancellationRequested();
      var left = original.get(ordinal);
      var right = formatted.get(ordinal);
      var expected = left.text();
      // Block comment text may change its line endings, so the expectation is normalized the same
      // way LayoutPlan.print does it.
      if (left.channel() != 0 && expected.startsWith("/*")) {
        expected = normalizeCommentEndings(expected, options.lineEnding());
      }
      var oldAtom = beforeSource.atoms().get(ordinal);
      var newAtom = afterSource.atoms().get(ordinal);
      // A multi-line block comment that starts a line in both versions may have been re-indented;
      // its text is then expected to move by the column delta, e.g. column 4 to 8 gives +4, and an
      // unshiftable result is an invariant failure.
      if (oldAtom.blockComment() && !FormatSource.lineEndings(left.text()).isEmpty()
          && atMargin(oldAtom, ordinal) && atMargin(newAtom, ordinal)) {
        var delta = CommentLayout.column(newAtom) - CommentLayout.column(oldAtom);
        if (delta != 0) {
          require(CommentLayout.spaceMargin(oldAtom) && CommentLayout.spaceMargin(newAtom),
              "comment margin uses non-space indentation at ordinal " + ordinal);
          expected = CommentLayout.shift(expected, delta)
              .orElseThrow(() -> new IllegalStateException(
                  "Formatter invariant: comment margin cannot shift uniformly"));
        }
      }
      require(
          left.kind() == right.kind()
              && left.channel() == right.channel()
              && expected.equals(right.text()),
          "token or comment changed at ordinal " + ordinal);
      // A comment with no line ending before it is trailing and must stay so; ordinal 0 is exempt
      // because nothing precedes it.
      require(
          !oldAtom.comment() || ordinal == 0
              || oldAtom.endings().isEmpty() == newAtom.endings().isEmpty(),
          "comment changed between trailing and standalone at ordinal " + ordinal);
      // Metadata and documentation are addressed by range, so these maps let them be compared by
      // position in the token stream.
      beforeOrdinals.put(left.range(), ordinal);
      afterOrdinals.put(right.range(), ordinal);
    }
    var annotations = new HashMap<Integer, SourceMetadata>();
    // After-side metadata is rekeyed by ordinal; the size check below fails if entries collapse
    // onto one ordinal.
    after.metadata().forEach((range, metadata) -> annotations.put(afterOrdinals.get(range), metadata));
    require(before.metadata().size() == annotations.size(), "annotation count changed");
    for (var entry : before.metadata().entrySet()) {
      cancellation.throwIfCancellationRequested();
      var ordinal = beforeOrdinals.get(entry.getKey());
      var left = entry.getValue();
      var right = annotations.get(ordinal);
      require(
          ordinal != null
              && right != null
              && left.attributes().size() == right.attributes().size()
              && left.documentation().size() == right.documentation().size(),
          "annotation binding changed");
      for (var index = 0; index < left.attributes().size(); index++) {
        var leftAttribute = left.attributes().get(index);
        var rightAttribute = right.attributes().get(index);
        // Beyond parsed key and text, the raw source slice of each attribute must match, so even
        // line endings inside a value cannot change.
        require(leftAttribute.key().equals(rightAttribute.key())
                && leftAttribute.text().equals(rightAttribute.text())
                && originalText(before, leftAttribute.range()).equals(originalText(after, rightAttribute.range())),
            "metadata value changed at ordinal " + ordinal);
      }
      for (var index = 0; index < left.documentation().size(); index++) {
        var leftText = left.documentation().get(index);
        var rightText = right.documentation().get(index);
        // Documentation entries are compared by the ordinal of their range, so each must stay
        // attached to the same token.
        require(Objects.equals(beforeOrdinals.get(leftText.range()), afterOrdinals.get(rightText.range())),
            "documentation binding changed at ordinal " + ordinal);
      }
    }
    cancellation.throwIfCancellationRequested();
  }

  /**
   * True when the atom begins a line: it is the first token or its gap holds a line ending.
   */
  private static boolean atMargin(FormatSource.Atom atom, int ordinal) {
    return ordinal == 0 || !atom.endings().isEmpty();
  }

  /**
   * CRLF is replaced before lone CR so it does not become two breaks; a CR LF b CR c becomes a LF
   * b LF c under LF, and every break becomes CRLF under CRLF.
   */
  static String normalizeCommentEndings(String text, FormatOptions.LineEnding ending) {
    if (ending == FormatOptions.LineEnding.PRESERVE) {
      return text;
    }
    var lf = text.replace("\r\n", "\n").replace('\r', '\n');
    return ending == FormatOptions.LineEnding.LF
        ? lf
        : lf.replace("\n", "\r\n");
  }

  private static String originalText(SyntaxSnapshot syntax, SourceRange range) {
    return syntax.source().text().substring(range.startOffset(), range.endOffset());
  }

  private static void require(boolean condition, String reason) {
    if (!condition) {
      throw new IllegalStateException("Formatter invariant: " + reason);
    }
  }
}
