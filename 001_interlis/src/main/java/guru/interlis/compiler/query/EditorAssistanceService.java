/*
 * Builds editor edit plans for INTERLIS sources: block completion after a header's `=`, quick
 * fixes for END names, missing semicolons and unused imports, with completion handed on to
 * EditorCompletions. Every entry point resolves the cursor's syntax snapshot through syntax(),
 * which rejects ranges whose revision or length no longer match, so plans always carry the
 * snapshot id, source id and revision they were computed against. Each proposal is one TextEdit
 * wrapped in an EditorEditPlan. Cancellation is checked at entry or once per loop iteration.
 */
package guru.interlis.compiler.query;

import guru.interlis.compiler.AnalysisSnapshot;
import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.Severity;
import guru.interlis.execution.CancellationToken;
import guru.interlis.model.BindingResolution;
import guru.interlis.model.ModelSymbol;
import guru.interlis.model.SemanticGraph;
import guru.interlis.model.SymbolId;
import guru.interlis.source.SourceRange;
import guru.interlis.source.SourceText;
import guru.interlis.source.TextEdit;
import guru.interlis.syntax.AttributeDeclarationSyntax;
import guru.interlis.syntax.DomainDeclarationSyntax;
import guru.interlis.syntax.ModelSyntax;
import guru.interlis.syntax.SyntaxServices;
import guru.interlis.syntax.SyntaxSnapshot;
import guru.interlis.syntax.TokenKind;
import guru.interlis.syntax.UnitDeclarationSyntax;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class EditorAssistanceService {
  /**
   * Pure delegation; the snapshot is not validated here, unlike the other entry points.
   */
  public CompletionResult complete(AnalysisSnapshot snapshot, CompletionQuery query, CancellationToken token) {
    return EditorCompletions.complete(snapshot, query, token);
  }

  /**
   * Returns a plan only when the cursor sits on a fresh, blank line directly after a block
   * header's `=` and that block has no END yet. Any failed check yields empty rather than a
   * partial edit.
   */
  public Optional<EditorEditPlan> planBlockClose(
      AnalysisSnapshot snapshot, SourceRange cursor, EditorIndentOptions indent, CancellationToken token) {
    token.throwIfCancellationRequested();
    var syntax = syntax(snapshot, cursor);
    int offset = cursor.startOffset();
    var source = syntax.source();
    var text = source.text();
    if (EditorSyntax.inert(syntax, offset)) {
      return Optional.empty();
    }
    // Only tokens ending at or before the cursor count, so the last one is the token just before
    // the caret.
    var before = EditorSyntax.tokens(syntax).stream()
        .filter(t -> t.range().endOffset() <= offset)
        .toList();
    if (before.isEmpty() || !before.getLast().text().equals("=")) {
      return Optional.empty();
    }
    var equals = before.getLast();
    var gap = text.substring(equals.range().endOffset(), offset);
    // The text between `=` and the cursor must contain a line break and nothing but whitespace, so
    // typing `=` and pressing Enter qualifies, while `= X` or a same-line cursor does not.
    if (!gap.contains("\n") || !gap.isBlank()) {
      return Optional.empty();
    }
    var block = EditorSyntax.enclosing(syntax, equals.range().startOffset()).orElse(null);
    // Names starting with `<` are skipped, and a block that already has an END name needs no
    // closing.
    if (block == null || block.name().startsWith("<") || block.endName().isPresent()) {
      return Optional.empty();
    }
    // An `=` inside an attribute, domain or unit declaration belongs to that declaration,
    // not to a block header.
    boolean insideDeclaration = EditorSyntax.nodes(syntax).stream().anyMatch(n -> (n instanceof AttributeDeclarationSyntax
            || n instanceof DomainDeclarationSyntax
            || n instanceof UnitDeclarationSyntax)
        && n.range().startOffset() <= equals.range().startOffset()
        && equals.range().endOffset() <= n.range().endOffset());
    if (insideDeclaration) {
      return Optional.empty();
    }
    // A syntax diagnostic starting anywhere from the block start up to the `=` means the header is
    // unreliable, so no edit is offered.
    if (syntax.diagnostics().stream().anyMatch(d -> d.primaryRange()
        .filter(r -> r.startOffset() >= block.node().range().startOffset()
            && r.startOffset() < equals.range().startOffset())
        .isPresent())) {
      return Optional.empty();
    }
    var header = EditorSyntax.tokens(syntax).stream().filter(t -> t.range().startOffset() >= block.node().range().startOffset()
        && t.range().endOffset() <= equals.range().endOffset()).toList();
    if (header.stream().filter(t -> t.text().equals("=")).count() != 1 || header.stream().anyMatch(t -> t.text().equals(";") || t.text().equals(":"))) {
      // The header must hold exactly one `=` and no `;` or `:`.
      return Optional.empty();
    }
    // Finds the start of the line holding the block keyword; the indentation copied below is that
    // line's leading spaces and tabs. For a block at offset 10 with the last newline at 4,
    // lineStart is 5.
    int lineStart = text.lastIndexOf('\n', Math.max(0, block.node().range().startOffset() - 1)) + 1;
    var indentText = new StringBuilder();
    for (int i = lineStart; i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t'); i++) {
      indentText.append(text.charAt(i));
    }
    // Reuses CRLF if the file contains it anywhere, otherwise LF.
    var eol = text.contains("\r\n") ? "\r\n" : "\n";
    var body = indentText + indent.unit();
    // The cursor line's leading whitespace up to the caret; it is replaced rather than kept, so
    // the inserted body indent is not doubled.
    var existing = text.substring(text.lastIndexOf('\n', Math.max(0, offset - 1)) + 1, offset);
    if (!existing.isBlank()) {
      return Optional.empty();
    }
    int start = offset - existing.length();
    // Worked example: indentText "  ", unit "  ", model M gives "    " + eol + "  END M."; a view
    // topic gets "DEPENDS ON " on the body line and an extra blank line, and non-model blocks end
    // with `;`.
    var first = body + (block.viewTopic() ? "DEPENDS ON " : "");
    var replacement = first + eol + (block.viewTopic() ? eol : "")
        + indentText + "END " + block.name() + (block.model() ? "." : ";");
    // The caret is placed at the end of the first inserted line, after the body indent or after
    // "DEPENDS ON ".
    return Optional.of(new EditorEditPlan("block.close", "Complete INTERLIS block", snapshot.snapshotId(),
        source.id(), source.revision(),
        List.of(new TextEdit(source.range(start, offset), replacement)),
        start + first.length()));
  }

  public List<EditorEditPlan> quickFixes(AnalysisSnapshot snapshot, SourceRange requested, CancellationToken token) {
    var s = syntax(snapshot, requested);
    var source = s.source();
    var tokens = EditorSyntax.tokens(s);
    var out = new ArrayList<EditorEditPlan>();
    for (var n : EditorSyntax.nodes(s)) {
      token.throwIfCancellationRequested();
      // END-name fixes are only computed when the parse produced no diagnostics at all; otherwise
      // the loop stops at once.
      if (!s.diagnostics().isEmpty()) {
        break;
      }
      // withActualEnd supplies the END name actually written, so a mismatch with the declared name
      // can be detected.
      var b = EditorSyntax.block(n).map(v -> EditorSyntax.withActualEnd(s, v)).orElse(null);
      if (b == null || b.endName().isEmpty() || b.name().equals(b.endName().orElseThrow())
          || b.name().startsWith("<")) {
        continue;
      }
      var within = tokens.stream().filter(t -> t.range().startOffset() >= n.range().startOffset()
          && t.range().endOffset() <= n.range().endOffset()).toList();
      // Scans backwards from the second-last token to find the last END inside the node, then
      // checks that the following identifier is the wrong name and touches the requested range;
      // only that last END is examined.
      for (int i = within.size() - 2; i >= 0; i--) {
        if (within.get(i).text().equals("END")) {
          var name = within.get(i + 1);
          if (name.kind() == TokenKind.IDENTIFIER && name.text().equals(b.endName().orElseThrow())
              && near(requested, name.range())) {
            out.add(plan(snapshot, source, "end.name", "Correct END name to " + b.name(), name.range(), b.name()));
          }
          break;
        }
      }
    }
    for (var d : s.diagnostics()) {
      token.throwIfCancellationRequested();
      // The diagnostic must list `';'` as expected and nothing besides `';'` or `'CONSTRAINTS'`;
      // broader expectation lists are ignored.
      boolean expectedSemicolon = d.arguments().stream().anyMatch(a -> a instanceof DiagnosticArgument.IdentifierListArgument v
          && v.name().equals("expected") && v.values().contains("';'")
          && v.values().stream().allMatch(x -> Set.of("';'", "'CONSTRAINTS'").contains(x)));
      // Match only the real `expected ';'` token and prove the exact repair by reparsing
      // instead of scraping the human message.
      if (expectedSemicolon && !d.primaryRange().isEmpty()) {
        var at = d.primaryRange().orElseThrow();
        if (!near(requested, at)) {
          continue;
        }
        // The semicolon goes right after the last token ending before the diagnostic, not at the
        // diagnostic position, which may be on the next line.
        var previous = tokens.stream().filter(t -> t.range().endOffset() <= at.startOffset())
            .reduce((a, b) -> b).orElse(null);
        if (previous == null || previous.text().equals(";")) {
          continue;
        }
        int pos = previous.range().endOffset();
        // The candidate repair is tested by reparsing the changed text with the same options and
        // offered only when it lowers the diagnostic count, e.g. from 2 to 1.
        var changed = source.text().substring(0, pos) + ";" + source.text().substring(pos);
        var parsed = SyntaxServices.create().parse(
            new SourceText(source.id(), source.revision(), changed), s.options(), token);
        if (parsed.diagnostics().size() < s.diagnostics().size()) {
          out.add(plan(snapshot, source, "semicolon", "Insert missing semicolon", source.range(pos, pos), ";"));
        }
      }
    }
    if (s.diagnostics().isEmpty()
        && snapshot.diagnostics().stream().noneMatch(d -> d.severity() == Severity.ERROR)
        && snapshot.coverage().incompleteEntries().isEmpty()
        && !snapshot.coverage().entries().isEmpty()
        && snapshot.semanticGraph().references().stream().allMatch(r -> r.resolution() instanceof BindingResolution.BoundTarget)) {
      // Unused imports are only proposed when the whole analysis is error-free and fully resolved.
      unusedImports(snapshot, s, requested, out, token);
    }
    // Returns an unmodifiable copy, so callers cannot change the collected plans.
    return List.copyOf(out);
  }

  /**
   * For each import touching the requested range, resolves the imported model and proposes removal
   * when no reference inside the importing model points into it. Results are appended to out.
   */
  private static void unusedImports(
      AnalysisSnapshot snapshot, SyntaxSnapshot syntax, SourceRange requested,
      List<EditorEditPlan> out, CancellationToken token) {
    var graph = snapshot.semanticGraph();
    var tokens = EditorSyntax.tokens(syntax);
    for (var n : EditorSyntax.nodes(syntax)) {
      if (!(n instanceof ModelSyntax model)) {
        continue;
      }
      for (var imp : model.imports()) {
        token.throwIfCancellationRequested();
        if (!near(requested, imp.range())) {
          continue;
        }
        // Exactly one model symbol with this name and the same language version must exist; zero
        // or several matches skip the import.
        var targets = graph.symbols().stream().filter(v -> v instanceof ModelSymbol
            && v.name().value().equals(imp.modelName()) && v.languageVersion() == model.languageVersion()).toList();
        if (targets.size() != 1) {
          continue;
        }
        var target = targets.getFirst();
        // A reference counts when it lies in this source within the model's range but outside
        // every import clause, and any of its segment targets is owned, through the owner chain,
        // by the imported model.
        boolean used = graph.references().stream()
            .filter(r -> r.range().source().equals(syntax.source().id())
                && r.range().startOffset() >= model.range().startOffset()
                && r.range().endOffset() <= model.range().endOffset())
            .filter(r -> model.imports().stream().noneMatch(i -> i.range().startOffset() <= r.range().startOffset()
                && r.range().endOffset() <= i.range().endOffset()))
            .anyMatch(r -> r.segments().stream().flatMap(seg -> seg.target().stream())
                .anyMatch(id -> modelOf(graph, id).filter(target.id()::equals).isPresent()));
        if (used) {
          continue;
        }
        // Remove the name together with UNQUALIFIED and a neighbouring comma, or the whole
        // IMPORTS clause when it is the only import.
        var named = tokens.stream().filter(t -> t.text().equals(imp.modelName())
            && t.range().startOffset() >= imp.range().startOffset()
            && t.range().endOffset() <= imp.range().endOffset()).findFirst().orElse(null);
        if (named == null) {
          continue;
        }
        // Worked examples: in `IMPORTS A, B;` removing A deletes `A,`, removing B deletes `, B`;
        // with `IMPORTS A;` the whole span from IMPORTS through `;` is removed. A preceding
        // UNQUALIFIED is always removed with the name.
        int i = tokens.indexOf(named), start = named.range().startOffset(), end = named.range().endOffset();
        int first = i;
        if (i > 0 && tokens.get(i - 1).text().equals("UNQUALIFIED")) {
          first = i - 1;
          start = tokens.get(first).range().startOffset();
        }
        if (i + 1 < tokens.size() && tokens.get(i + 1).text().equals(",")) {
          end = tokens.get(i + 1).range().endOffset();
        } else if (first > 0 && tokens.get(first - 1).text().equals(",")) {
          start = tokens.get(first - 1).range().startOffset();
        } else {
          // The nearest IMPORTS before the name is used; the fallback applies only when the name
          // is directly followed by `;`.
          var keyword = tokens.subList(0, i).reversed().stream().filter(t -> t.text().equals("IMPORTS")).findFirst().orElse(null);
          if (keyword == null || i + 1 >= tokens.size() || !tokens.get(i + 1).text().equals(";")) {
            continue;
          }
          start = keyword.range().startOffset();
          end = tokens.get(i + 1).range().endOffset();
        }
        out.add(plan(snapshot, syntax.source(), "import.unused", "Remove unused import " + imp.modelName(),
            syntax.source().range(start, end), ""));
      }
    }
  }

  /**
   * Walks from the symbol up through its owners and returns the first model symbol. The seen set
   * stops an owner cycle, and an unknown id or a chain without a model gives empty.
   */
  private static Optional<SymbolId> modelOf(SemanticGraph g, SymbolId id) {
    var seen = new HashSet<SymbolId>();
    for (var s = g.symbol(id).orElse(null); s != null && seen.add(s.id()); s = s.owner().flatMap(g::symbol).orElse(null)) {
      if (s instanceof ModelSymbol) {
        return Optional.of(s.id());
      }
    }
    return Optional.empty();
  }

  private static boolean near(SourceRange a, SourceRange b) {
    // Ends are inclusive, so ranges that merely touch count as near; a zero-width cursor at a
    // token's end still matches.
    return a.source().equals(b.source()) && a.startOffset() <= b.endOffset() && b.startOffset() <= a.endOffset();
  }

  private static EditorEditPlan plan(
      AnalysisSnapshot s, SourceText text, String id, String title, SourceRange range, String replacement) {
    // Quick-fix plans carry -1 as the caret offset, unlike planBlockClose, which gives an explicit
    // position.
    return new EditorEditPlan(id, title, s.snapshotId(), text.id(), text.revision(),
        List.of(new TextEdit(range, replacement)), -1);
  }

  /**
   * Fails with IllegalArgumentException when the snapshot lacks the source, when the cursor's
   * revision differs, or when the cursor ends beyond the text, so no plan is built from outdated
   * offsets.
   */
  private static SyntaxSnapshot syntax(AnalysisSnapshot s, SourceRange cursor) {
    var syntax = s.syntaxSnapshot(cursor.source())
        .orElseThrow(() -> new IllegalArgumentException("source unavailable"));
    if (!syntax.source().revision().equals(cursor.revision()) || cursor.endOffset() > syntax.source().length()) {
      throw new IllegalArgumentException("stale editor range");
    }
    return syntax;
  }
}
