/*
 * Tests symbol lookup, go to definition, hover, completion, references and rename, plus editor
 * help for meta-attributes, closing blocks and quick fixes. Most tests query one Shop model that
 * is analyzed once into static fields and shared read-only. Variants are made by editing the SHOP
 * text and analyzing it again. Cursor positions come from text searches after an anchor, so edits
 * to the model text do not break hard-coded offsets. SOURCE must be initialized before SNAPSHOT,
 * and the order of the field declarations ensures this.
 */
package guru.interlis.compiler.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import guru.interlis.compiler.AnalysisSnapshot;
import guru.interlis.compiler.CompilationRequest;
import guru.interlis.compiler.CompilerEngines;
import guru.interlis.compiler.CompilerOptions;
import guru.interlis.compiler.ModelSelector;
import guru.interlis.compiler.SourceSet;
import guru.interlis.execution.CancellationToken;
import guru.interlis.model.NamePrefix;
import guru.interlis.model.SymbolRef;
import guru.interlis.model.query.QueryResult;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRange;
import guru.interlis.source.SourceRevision;
import guru.interlis.source.SourceText;
import guru.interlis.source.TextEdit;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class LanguageQueriesTest {
  private static final CancellationToken NONE = CancellationToken.none();
  /**
   * In a text block \s is a space, so the line after Label reads "!!@ ", an empty meta-attribute
   * that comes just before the coordinate attribute Place.
   */
  private static final String SHOP = """
      INTERLIS 2.4;
      MODEL Shop (en) AT "https://example.org/shop" VERSION "2024-06-01" =
        DOMAIN
          !!@ ili2db.dispName = Preis
          Price = 0.00 .. 9999.99;
          Point = COORD 0.000 .. 1000.000, 0.000 .. 1000.000;
        TOPIC Sales =
          CLASS Article =
            Label : TEXT*40;
            !!@\s
            Place : Point;
            Cost : Price;
            Discount : Price;
          END Article;
        END Sales;
      END Shop.
      """;
  /**
   * Static fields initialize in declaration order, and SNAPSHOT and at() both depend on SOURCE.
   */
  private static final SourceText SOURCE = text(SHOP);
  private static final AnalysisSnapshot SNAPSHOT = analyze(SOURCE);
  private static final LanguageQueries QUERIES = LanguageQueries.create();

  private static SourceText text(String text) {
    // Every variant reuses one id and revision 1, so a snapshot of edited text is still looked up
    // with SOURCE.id().
    return new SourceText(new SourceId("file:///shop.ili"), new SourceRevision(1), text);
  }

  private static AnalysisSnapshot analyze(SourceText source) {
    // Only this one source is in the set and selected.
    var request = new CompilationRequest(List.of(new ModelSelector.BySource(source.id())),
        SourceSet.of(Map.of(source.id(), source)), CompilerOptions.defaults());
    return CompilerEngines.create().analyze(request, NONE);
  }

  /** Empty range offset characters into the first occurrence of text after anchor. */
  private static SourceRange at(String anchor, String text, int offset) {
    // For at("Cost", "Price", 2), the search finds the Price after Cost and moves two characters
    // in, landing between "Pr" and "ice". The returned range is empty.
    var index = SHOP.indexOf(text, SHOP.indexOf(anchor)) + offset;
    return SOURCE.range(index, index);
  }

  private static SymbolRef price() {
    // The cast inside assertInstanceOf fails the test unless the lookup was Known.
    return (SymbolRef) assertInstanceOf(QueryResult.Known.class,
        QUERIES.symbolAt(SNAPSHOT, at("Cost", "Price", 2), NONE)).value();
  }

  @Test
  void symbolAtDefinitionAndHoverLeadFromAReferenceToItsDeclaration() {
    var cursor = at("Cost", "Price", 2);
    var target = (DefinitionTarget) assertInstanceOf(QueryResult.Known.class,
        QUERIES.definition(SNAPSHOT, cursor, NONE)).value();
    // Definition from a use resolves to the same symbol as symbolAt. The name range covers only
    // the name, and the declaration range covers the whole domain line.
    assertEquals(price(), target.symbol());
    assertEquals("Price", SOURCE.slice(target.nameRange()));
    assertEquals("Price = 0.00 .. 9999.99;", SOURCE.slice(target.declarationRange()));
    var hover = (HoverInfo) assertInstanceOf(QueryResult.Known.class, QUERIES.hover(SNAPSHOT, cursor, NONE)).value();
    assertEquals("DOMAIN Price : NUMERIC", hover.signature());
    // A cursor on the colon of Label finds no symbol and gives Unresolved rather than Known.
    assertInstanceOf(QueryResult.Unresolved.class, QUERIES.symbolAt(SNAPSHOT, at("Label", ":", 0), NONE));
  }

  @Test
  void completionFiltersByPrefixAndMarksATruncatedList() {
    var cursor = at("Discount", "Price", 2);
    // The cursor is inside the Price after Discount, with "Pr" as the prefix already typed, and at
    // most 10 candidates are allowed.
    var result = QUERIES.complete(SNAPSHOT, new CompletionQuery(cursor, new NamePrefix("Pr"), 10), NONE);
    assertTrue(result.candidates().stream().anyMatch(candidate -> candidate.label().equals("Price")
        && candidate.kind() == CompletionKind.DOMAIN));
    assertTrue(result.candidates().stream().allMatch(candidate -> candidate.label().startsWith("Pr")));
    // The replacement range covers the whole word under the cursor, not only the typed prefix.
    assertEquals("Price", SOURCE.slice(result.replacementRange()));
    // A limit of 1 with an empty prefix keeps one candidate and sets incomplete, because more
    // names matched than the limit allowed.
    var truncated = QUERIES.complete(SNAPSHOT, new CompletionQuery(cursor, NamePrefix.empty(), 1), NONE);
    assertEquals(1, truncated.candidates().size());
    assertTrue(truncated.incomplete());
  }

  @Test
  void referencesListUsesAndOptionallyTheDeclaration() {
    var uses = QUERIES.references(SNAPSHOT, price(), new ReferenceOptions(false), NONE);
    // Without the declaration, only the two uses are listed, in source order: the type of Cost,
    // then the type of Discount.
    assertEquals(List.of(at("Cost", "Price", 0).startOffset(), at("Discount", "Price", 0).startOffset()),
        uses.occurrences().stream().map(occurrence -> occurrence.range().startOffset()).toList());
    assertTrue(uses.complete());
    var all = QUERIES.references(SNAPSHOT, price(), new ReferenceOptions(true), NONE);
    // With the declaration included there are three occurrences, the declaration first, and its
    // reference id is "declaration-" followed by the symbol value.
    assertEquals(3, all.occurrences().size());
    assertEquals("declaration-" + price().symbol().value(), all.occurrences().getFirst().reference().value());
  }

  @Test
  void renameIsPreparedAtTheNameAndPlannedOrRefusedWithAReason() {
    var preparation = QUERIES.prepareRename(SNAPSHOT, at("Cost", "Price", 2), NONE);
    assertTrue(preparation.allowed());
    assertEquals(Optional.of("Price"), preparation.range().map(SOURCE::slice));
    // The current-revision map holds revision 1, which matches the analyzed source.
    var current = Map.of(SOURCE.id(), SOURCE.revision());
    var plan = QUERIES.planRename(SNAPSHOT, new RenameRequest(price(), "Amount", current), NONE);
    assertTrue(plan.ok());
    var edits = plan.edits().getFirst().edits();
    // The three edits rename the declaration and both uses, each replacing exactly the text Price.
    assertEquals(3, edits.size());
    assertTrue(edits.stream().allMatch(edit -> edit.replacement().equals("Amount")
        && SOURCE.slice(edit.range()).equals("Price")));
    // The keyword CLASS is refused as an identifier, and Sales clashes with the existing topic
    // name.
    assertEquals(Optional.of("name is not an INTERLIS identifier"),
        QUERIES.planRename(SNAPSHOT, new RenameRequest(price(), "CLASS", current), NONE).reason());
    assertEquals(Optional.of("name collision"),
        QUERIES.planRename(SNAPSHOT, new RenameRequest(price(), "Sales", current), NONE).reason());
    // Revision 2 differs from the analyzed revision 1, so the plan is refused with
    // CONTENT_MODIFIED and carries no edits.
    var stale = QUERIES.planRename(SNAPSHOT,
        new RenameRequest(price(), "Amount", Map.of(SOURCE.id(), new SourceRevision(2))), NONE);
    assertFalse(stale.ok());
    assertEquals(Optional.of("CONTENT_MODIFIED"), stale.reason());
    assertTrue(stale.edits().isEmpty());
  }

  @Test
  void editorCompletionOffersMetaAttributeNamesAndValues() {
    var editor = new EditorAssistanceService();
    // The empty annotation precedes a coordinate attribute, so CRS fits there.
    var names = editor.complete(SNAPSHOT, new CompletionQuery(at("Label", "!!@", 4), NamePrefix.empty(), 20), NONE);
    assertEquals(List.of("CRS", "ili2db.dispName"), names.candidates().stream().map(CompletionCandidate::label).toList());
    // This variant drops the empty line before Place and puts an empty "!!@ " line before the text
    // attribute Label instead.
    var beforeText = analyze(text(SHOP.replace("!!@\s\n", "").replace("Label", "!!@ \n      Label")));
    // Offsets are taken from the analyzed variant's own source, because the edit has shifted every
    // position.
    var source = beforeText.syntaxSnapshot(SOURCE.id()).orElseThrow().source();
    // The +4 skips "!!@ " and places the cursor at the end of that line.
    var cursor = source.text().indexOf("!!@ \n") + 4;
    assertEquals(List.of("ili2db.dispName"), editor.complete(beforeText,
            new CompletionQuery(source.range(cursor, cursor), NamePrefix.empty(), 20), NONE)
        .candidates().stream().map(CompletionCandidate::label).toList());
    // The first "!!@" is the ili2db.dispName line; the cursor lands just after its "= ", where the
    // value starts.
    var values = editor.complete(SNAPSHOT, new CompletionQuery(at("!!@", "= ", 2), NamePrefix.empty(), 20), NONE);
    assertEquals(List.of("Preis"), values.candidates().stream().map(CompletionCandidate::label).toList());
  }

  @Test
  void completionOffersClassesWhileARoleIsBeingTyped() {
    // The text stops before the end of the Sales topic and ends inside an unfinished association
    // whose role "Item -- {0..*}" has no class yet.
    var typing = text(SHOP.substring(0, SHOP.indexOf("  END Sales;"))
        + "    ASSOCIATION Pricing =\n      Item -- {0..*}\n");
    // length() - 1 puts the cursor just before the final newline, right after {0..*}.
    var cursor = typing.length() - 1;
    var result = QUERIES.complete(analyze(typing), new CompletionQuery(typing.range(cursor, cursor),
        NamePrefix.empty(), 20), NONE);
    assertTrue(result.candidates().stream().anyMatch(candidate -> candidate.label().equals("Article")
        && candidate.kind() == CompletionKind.CLASS), result.candidates().toString());
  }

  @Test
  void blockCloseInsertsTheEndOfTheOpenBlock() {
    // The text ends inside CLASS C after six spaces of indentation, and no END follows.
    var open = text("INTERLIS 2.4;\nMODEL M (en) AT \"http://e.org\" VERSION \"1\" =\n  TOPIC T =\n    CLASS C =\n      ");
    var cursor = open.length();
    var plan = new EditorAssistanceService().planBlockClose(analyze(open), open.range(cursor, cursor),
        new EditorIndentOptions(2, true), NONE).orElseThrow();
    // The six trailing spaces are replaced by the same indentation, a newline and "    END C;" at
    // the class level of four spaces. The caret stays on the indented line above the inserted END.
    assertEquals(List.of(new TextEdit(open.range(cursor - 6, cursor), "      \n    END C;")), plan.edits());
    assertEquals(cursor, plan.caretOffset());
  }

  @Test
  void quickFixCorrectsAMisspelledEndName() {
    var misspelled = text(SHOP.replace("END Article;", "END Articl;"));
    // "Articl;" does not occur in the class header "CLASS Article =", so the search finds only the
    // misspelled END name.
    var end = misspelled.text().indexOf("Articl;");
    var fixes = new EditorAssistanceService().quickFixes(analyze(misspelled), misspelled.range(end, end), NONE);
    assertEquals(List.of("end.name"), fixes.stream().map(EditorEditPlan::id).toList());
    // The single fix with id end.name replaces the six characters "Articl" with "Article".
    assertEquals(List.of(new TextEdit(misspelled.range(end, end + 6), "Article")), fixes.getFirst().edits());
  }
}
