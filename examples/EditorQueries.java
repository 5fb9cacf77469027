/*
 * README example for the editor queries: analyzes a small INTERLIS 2.4 model and prints hover,
 * definition, references, completions and a rename plan for the domain it declares.
 */
import guru.interlis.compiler.CompilationRequest;
import guru.interlis.compiler.CompilerEngines;
import guru.interlis.compiler.CompilerOptions;
import guru.interlis.compiler.ModelSelector;
import guru.interlis.compiler.SourceSet;
import guru.interlis.compiler.query.CompletionQuery;
import guru.interlis.compiler.query.DefinitionTarget;
import guru.interlis.compiler.query.HoverInfo;
import guru.interlis.compiler.query.LanguageQueries;
import guru.interlis.compiler.query.ReferenceOptions;
import guru.interlis.compiler.query.RenameRequest;
import guru.interlis.execution.CancellationToken;
import guru.interlis.model.NamePrefix;
import guru.interlis.model.SymbolRef;
import guru.interlis.model.query.QueryResult;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;
import guru.interlis.source.SourceText;

import java.util.List;
import java.util.Map;

/**
 * Compiles one in-memory source into a snapshot, then runs the editor queries against that
 * snapshot with the same cancellation token and prints what they return. Hover, definition and
 * symbol lookup share one cursor. The symbol found there feeds both the references query and the
 * rename plan, so symbolAt has to resolve before either runs. Completion uses its own position in
 * the Discount line.
 */
public class EditorQueries {
  public static void main(String[] args) {
    var text = """
        INTERLIS 2.4;
        MODEL Shop (en) AT "https://example.org/shop" VERSION "2024-06-01" =
          DOMAIN Price = 0.00 .. 9999.99;
          TOPIC Sales =
            CLASS Article =
              Label : TEXT*40;
              Cost : Price;
              Discount : Price;
            END Article;
          END Sales;
        END Shop.
        """;
    // The same source id is the key in the SourceSet map and the selector naming what to compile,
    // so both must refer to this one source.
    var source = new SourceText(new SourceId("file:///shop.ili"), new SourceRevision(1), text);
    var token = CancellationToken.none();
    var request = new CompilationRequest(List.of(new ModelSelector.BySource(source.id())),
        SourceSet.of(Map.of(source.id(), source)), CompilerOptions.defaults());
    var snapshot = CompilerEngines.create().analyze(request, token);
    var queries = LanguageQueries.create();

    // The cursor sits inside the reference "Price" of attribute Cost.
    var use = text.indexOf("Price", text.indexOf("Cost"));
    // An empty range one character past the start of "Price" puts the cursor inside the
    // identifier, not on its edge: if "Price" starts at offset n, the range is n+1..n+1.
    var cursor = source.range(use + 1, use + 1);
    // Output appears only for the Known variant; any other result is skipped without printing.
    if (queries.hover(snapshot, cursor, token) instanceof QueryResult.Known<HoverInfo> hover) {
      System.out.println("hover:      " + hover.value().signature());
    }
    if (queries.definition(snapshot, cursor, token) instanceof QueryResult.Known<DefinitionTarget> target) {
      var declaration = target.value().declarationRange();
      System.out.println("definition: " + source.slice(declaration) + " at " + declaration.startOffset());
    }

    // The cast assumes the cursor resolves to a symbol; any other QueryResult variant throws
    // ClassCastException here.
    var symbol = ((QueryResult.Known<SymbolRef>) queries.symbolAt(snapshot, cursor, token)).value();
    var references = queries.references(snapshot, symbol, new ReferenceOptions(true), token);
    references.occurrences().forEach(occurrence -> System.out.println(
        "reference:  " + source.slice(occurrence.range()) + " at " + occurrence.range().startOffset()));

    // Completion after "Pr" in the type position of attribute Discount.
    var typed = text.indexOf("Price", text.indexOf("Discount")) + 2;
    var completion = queries.complete(snapshot,
        new CompletionQuery(source.range(typed, typed), new NamePrefix("Pr"), 10), token);
    completion.candidates().forEach(candidate ->
        System.out.println("completion: " + candidate.label() + " (" + candidate.detail() + ")"));

    // The map pairs the source id with revision 1, the revision the snapshot was analyzed from.
    var plan = queries.planRename(snapshot,
        new RenameRequest(symbol, "Amount", Map.of(source.id(), source.revision())), token);
    // The reason is an Optional, printed after a space only when present.
    System.out.println("rename ok:  " + plan.ok() + plan.reason().map(reason -> " " + reason).orElse(""));
    // Edits are grouped per document; each prints its start and end offsets and its replacement
    // text.
    plan.edits().forEach(document -> document.edits().forEach(edit -> System.out.println(
        "rename:     " + edit.range().startOffset() + ".." + edit.range().endOffset()
            + " -> " + edit.replacement())));
  }
}
