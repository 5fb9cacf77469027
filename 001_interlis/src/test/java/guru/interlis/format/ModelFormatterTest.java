/*
 * Tests the INTERLIS source formatter on indentation, blank lines around blocks, spacing around
 * attribute tokens, preserved comments, breaking of long constraints, line endings and indent
 * width, and also on rejection and cancellation. Every successful run goes through format, which
 * formats the output a second time and requires identical text, so each test also checks that
 * formatting is idempotent. HEADER and FOOTER wrap a class with two numeric attributes, and body
 * cuts out whatever the formatter emitted between them.
 */
package guru.interlis.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import guru.interlis.execution.CancellationReason;
import guru.interlis.execution.CancellationToken;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;
import guru.interlis.source.SourceText;

import org.junit.jupiter.api.Test;

class ModelFormatterTest {
  private static final FormatOptions DEFAULTS =
      new FormatOptions(2, FormatOptions.LineEnding.PRESERVE, true, 120);

  private static final String HEADER =
      "INTERLIS 2.3;\nMODEL M (de) AT \"http://example.org\" VERSION \"1\" =\nTOPIC T =\nCLASS A =\n"
          + "Nr : 0 .. 100;\nNr2 : 0 .. 100;\n";

  private static final String FOOTER = "END A;\nEND T;\nEND M.\n";

  private static FormatOutcome run(String text, FormatOptions options, CancellationToken token) {
    // Every run formats a source with one fixed id at revision 1.
    var source = new SourceText(new SourceId("file:///m.ili"), new SourceRevision(1), text);
    return ModelFormatters.create().format(source, options, token);
  }

  private static FormatOutcome.Formatted format(String text, FormatOptions options) {
    // Fails the test unless the outcome is Formatted, first for the input and then for the output
    // formatted again.
    var formatted = assertInstanceOf(FormatOutcome.Formatted.class, run(text, options, CancellationToken.none()));
    // Formatting the output again must change nothing.
    var again = assertInstanceOf(FormatOutcome.Formatted.class, run(formatted.text(), options, CancellationToken.none()));
    assertEquals(formatted.text(), again.text());
    return formatted;
  }

  private static String body(String formatted) {
    // The +16 skips the 15 characters of "Nr2 : 0 .. 100;" plus its line break, and the cut ends
    // where the class END sits at four spaces.
    return formatted.substring(formatted.indexOf("Nr2 : 0 .. 100;") + 16, formatted.indexOf("    END A;"));
  }

  @Test
  void formatsBadlyIndentedModelsOfBothVersionsKeepingComments() {
    var ili23 = """
        INTERLIS 2.3;
        MODEL Demo (de) AT "http://example.org" VERSION "2024-01-01" =
        DOMAIN
        Code = TEXT*10;
          TOPIC T =
        CLASS A =
        !!@ ili2db.dispName = "A"
        /** Doc of Name */
        Name : MANDATORY Code; !! trailing
                /* block
                   comment */
        Nr:0..100;
        MANDATORY CONSTRAINT Nr > 10;
        END A;
        END T;
        END Demo.
        """;
    // The output adds blank lines around the model, the topic and the class blocks, puts members
    // at six spaces and spaces out "Nr:0..100". The block comment's second line keeps its offset
    // from the first line.
    assertEquals("""
        INTERLIS 2.3;

        MODEL Demo (de) AT "http://example.org" VERSION "2024-01-01" =

          DOMAIN
            Code = TEXT*10;

          TOPIC T =

            CLASS A =
              !!@ ili2db.dispName = "A"
              /** Doc of Name */
              Name : MANDATORY Code; !! trailing
              /* block
                 comment */
              Nr : 0 .. 100;
              MANDATORY CONSTRAINT Nr > 10;
            END A;

          END T;

        END Demo.
        """, format(ili23, DEFAULTS).text());
    var ili24 = """
        INTERLIS 2.4;
        MODEL Demo24 (en) AT "http://example.org" VERSION "2024-01-01" =
             IMPORTS UNQUALIFIED INTERLIS;
        TOPIC T =
              CLASS A =
           Name:TEXT*20;
           Nr:0..100;
           UNIQUE Name, Nr;
           SET CONSTRAINT WHERE Nr > 5 : INTERLIS.objectCount(ALL) > 1;
         END A;
        END T;
        END Demo24.
        """;
    // In the INTERLIS 2.4 model, the IMPORTS, UNIQUE and SET CONSTRAINT lines are reindented
    // without changing their content.
    assertEquals("""
        INTERLIS 2.4;

        MODEL Demo24 (en) AT "http://example.org" VERSION "2024-01-01" =

          IMPORTS UNQUALIFIED INTERLIS;

          TOPIC T =

            CLASS A =
              Name : TEXT*20;
              Nr : 0 .. 100;
              UNIQUE Name, Nr;
              SET CONSTRAINT WHERE Nr > 5 : INTERLIS.objectCount(ALL) > 1;
            END A;

          END T;

        END Demo24.
        """, format(ili24, DEFAULTS).text());
  }

  @Test
  void syntaxErrorIsRejectedAndCancelledTokenStopsTheRun() {
    // Removing the attribute type makes the parse fail, so the formatter returns Rejected with the
    // syntax diagnostic instead of text.
    var broken = HEADER.replace("Nr2 : 0 .. 100;", "Nr2 : ;") + FOOTER;
    var rejected = assertInstanceOf(FormatOutcome.Rejected.class, run(broken, DEFAULTS, CancellationToken.none()));
    assertEquals("ILI-SYN-0002", rejected.diagnostics().getFirst().code().value());
    // A token that is already cancelled gives Cancelled with the same reason, even for valid
    // input.
    var cancelled = assertInstanceOf(FormatOutcome.Cancelled.class,
        run(HEADER + FOOTER, DEFAULTS, CancellationToken.requested(CancellationReason.USER_REQUESTED)));
    assertEquals(CancellationReason.USER_REQUESTED, cancelled.reason());
  }

  @Test
  void blockCommentMarginMovesOnlyWhenItShiftsUniformly() {
    // The continuation line sits left of the new column, so it cannot lose six spaces.
    var text = HEADER + "          /* first\n  second */\n" + FOOTER;
    var formatted = format(text, DEFAULTS);
    assertTrue(formatted.text().contains("\n          /* first\n  second */\n"));
    assertEquals("COMMENT_MARGIN_PRESERVED", formatted.notices().getFirst().code());
    // Here the second line sits at eleven spaces, so both lines move left by four, to six and
    // seven, and no notice is given.
    var movable = format(HEADER + "          /* first\n           second */\n" + FOOTER, DEFAULTS);
    assertTrue(movable.text().contains("\n      /* first\n       second */\n"));
    assertTrue(movable.notices().isEmpty());
  }

  @Test
  void longConstraintBreaksAtItsBreakPointsAndNestedGroupsOnlyWhenNeeded() {
    // A 40-column width with LF endings forces the long constraint to break.
    var options = new FormatOptions(2, FormatOptions.LineEnding.LF, true, 40);
    var constraint = "MANDATORY CONSTRAINT Nr > 10 AND (Nr < 90 OR Nr2 > 10) AND Nr2 < 90;\n";
    // The keyword stands alone, each top-level AND starts a line two spaces deeper, and the
    // parenthesized group stays on one line because it fits.
    assertEquals("""
              MANDATORY CONSTRAINT
                Nr > 10
                AND (Nr < 90 OR Nr2 > 10)
                AND Nr2 < 90;
        """, body(format(HEADER + constraint + FOOTER, options).text()));
    // A constraint that fits is joined onto one line; a !! comment still ends its line.
    assertEquals("      MANDATORY CONSTRAINT Nr > 1;\n",
        body(format(HEADER + "MANDATORY CONSTRAINT\nNr > 1;\n" + FOOTER, options).text()));
    // The !! comment runs to the end of its line, so the formatter must break after it, and the
    // rest of the constraint continues two spaces deeper.
    assertEquals("      MANDATORY CONSTRAINT Nr > 1 !! low\n        AND Nr2 < 9;\n",
        body(format(HEADER + "MANDATORY CONSTRAINT Nr > 1 !! low\nAND Nr2 < 9;\n" + FOOTER, options).text()));
  }

  @Test
  void lineEndingsFollowTheOptionOrTheDominantSourceEnding() {
    // Every line break becomes CRLF except the first, which replaceFirst turns back into LF.
    var mixed = (HEADER + "/* a\nb */\n" + FOOTER).replace("\n", "\r\n").replaceFirst("\r\n", "\n");
    // With CRLF requested, LF-only input gets CRLF everywhere, including inside the block comment.
    var crlf = format(mixed.replace("\r\n", "\n"), new FormatOptions(2, FormatOptions.LineEnding.CRLF, true, 120));
    // Once every CRLF is removed, no bare LF may be left.
    assertFalse(crlf.text().replace("\r\n", "").contains("\n"));
    assertTrue(crlf.text().contains("/* a\r\n"));
    // Under PRESERVE the first break keeps its LF and added blank lines take the dominant CRLF.
    var preserved = format(mixed, DEFAULTS);
    assertTrue(preserved.text().startsWith("INTERLIS 2.3;\n\r\nMODEL"));
    // The text ends with CRLF because DEFAULTS asks for a trailing line break, and CRLF is the
    // dominant ending here.
    assertTrue(preserved.text().endsWith("END M.\r\n"));
  }

  @Test
  void indentWidthSetsEveryLevel() {
    // With an indent of 4, the levels fall at 4, 8 and 12 spaces, and false leaves no line break
    // after "END M.".
    var text = format(HEADER + FOOTER, new FormatOptions(4, FormatOptions.LineEnding.LF, false, 120)).text();
    assertTrue(text.contains("\n    TOPIC T =\n\n        CLASS A =\n            Nr : 0 .. 100;\n"));
    assertTrue(text.endsWith("END M."));
    // With an indent of 0, every line starts at column zero, but the blank lines around blocks
    // remain.
    assertTrue(format(HEADER + FOOTER, new FormatOptions(0, FormatOptions.LineEnding.LF, true, 120)).text()
        .contains("\nTOPIC T =\n\nCLASS A =\nNr : 0 .. 100;\n"));
  }
}
