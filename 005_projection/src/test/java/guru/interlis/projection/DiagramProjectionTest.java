package guru.interlis.projection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import guru.interlis.compiler.AnalysisSnapshot;
import guru.interlis.compiler.CompilationOutcome;
import guru.interlis.compiler.CompilationRequest;
import guru.interlis.compiler.CompilerEngines;
import guru.interlis.compiler.CompilerOptions;
import guru.interlis.compiler.ModelSelector;
import guru.interlis.compiler.SourceSet;
import guru.interlis.diagnostics.Severity;
import guru.interlis.execution.CancellationToken;
import guru.interlis.model.CompiledSchema;
import guru.interlis.model.RoleAggregation;
import guru.interlis.model.SnapshotId;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolRef;
import guru.interlis.model.VersionManifest;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;
import guru.interlis.source.SourceText;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DiagramProjectionTest {
  private static final SourceId SOURCE = new SourceId("file:///shop.ili");

  private static final String SHOP = """
      INTERLIS 2.4;
      MODEL Shop (en) AT "https://example.org" VERSION "1" =
        DOMAIN Colour = (red, green, blue);
        TOPIC Orders =
          STRUCTURE Address =
            Street : TEXT*40;
          END Address;
          CLASS Party (ABSTRACT) =
            Name : MANDATORY TEXT*40;
            Home : Address;
            Tint : Colour;
          END Party;
          CLASS Customer EXTENDS Party =
            Kind : (person, company);
          END Customer;
          CLASS Order =
            Number : MANDATORY 1 .. 9999;
          END Order;
          ASSOCIATION Places =
            buyer -<#> {1} Customer;
            order -- {0..*} Order;
          END Places;
        END Orders;
      END Shop.
      """;

  private static CompilationRequest request(String text) {
    return new CompilationRequest(List.of(new ModelSelector.BySource(SOURCE)),
        SourceSet.of(Map.of(SOURCE, new SourceText(SOURCE, SourceRevision.initial(), text))),
        CompilerOptions.defaults());
  }

  private static CompiledSchema schema(String text) {
    var outcome = CompilerEngines.create().compile(request(text), CancellationToken.none());
    return assertInstanceOf(CompilationOutcome.Succeeded.class, outcome, outcome::toString).schema();
  }

  private static DiagramDocument project(DiagramInput input, SymbolRef root, AssociationPresentation presentation) {
    var outcome = DiagramProjectors.create().project(input,
        DiagramOptions.defaults(new DiagramSelection(List.of(root)), presentation), CancellationToken.none());
    var document = assertInstanceOf(DiagramProjectionOutcome.Produced.class, outcome, outcome::toString).document();
    assertEquals(List.of(), new DiagramValidator().validate(document));
    return document;
  }

  private static DiagramDocument project(String text, AssociationPresentation presentation) {
    var schema = schema(text);
    return project(new DiagramInput.FromSchema(schema), schema.rootModels().getFirst(), presentation);
  }

  @Test
  void mermaidDrawsBinaryAssociationAsOneEdge() {
    var document = project(SHOP, AssociationPresentation.COMPACT_BINARY);
    var text = new MermaidRenderer().render(document);
    assertEquals(ProjectionCompleteness.COMPLETE, document.completeness());
    assertTrue(text.startsWith("classDiagram\n"), text);
    assertTrue(text.contains("  class N3[\"Party\"] {\n    Name : TEXT*40\n"), text);
    assertTrue(text.contains("  N4 --|> N3\n"), text);
    assertTrue(text.contains("  N4 \"buyer 1\" *-- \"order 0..*\" N5 : Places\n"), text);
    assertTrue(document.nodes().stream().noneMatch(node -> node.kind() == DiagramNodeKind.ASSOCIATION), text);
  }

  @Test
  void plantUmlDrawsAssociationAsEntity() {
    var text = new PlantUmlRenderer().render(project(SHOP, AssociationPresentation.ENTITY));
    assertTrue(text.startsWith("@startuml\n") && text.endsWith("@enduml\n"), text);
    assertTrue(text.contains("class \"Places\" as N6 {\n  buyer {1..1}\n  order {0..*}\n}\n"), text);
    assertTrue(text.contains("N3 <|-- N4\n"), text);
    assertTrue(text.contains("N6 --> N4 : buyer\nN6 --> N5 : order\n"), text);
  }

  @Test
  void jsonCarriesEveryDocumentComponent() {
    var text = new DiagramJsonCodec().encode(project(SHOP, AssociationPresentation.ENTITY));
    assertTrue(text.startsWith("{\"schemaVersion\":\"" + VersionManifest.DIAGRAM_SCHEMA_VERSION
        + "\",\"snapshotId\":\""), text);
    assertTrue(text.contains("\"sourceRevisions\":[{\"source\":\"file:///shop.ili\",\"revision\":0}],"
        + "\"inputKind\":\"CHECKED_SCHEMA\",\"completeness\":\"COMPLETE\""), text);
    assertTrue(text.contains("\"kind\":\"TOPIC\",\"parentId\":\"container-"), text);
    assertTrue(text.contains("\"label\":\"Party\",\"qualifiedName\":\"Shop.Orders.Party\",\"status\":\"RESOLVED\""), text);
    assertTrue(text.contains("\"modifiers\":[\"ABSTRACT\"]"), text);
    assertTrue(text.contains("\"targetEnd\":{\"roleName\":\"order\",\"cardinality\":{\"lower\":0,\"upper\":\"*\"},"
        + "\"aggregation\":\"NONE\"}"), text);
    assertTrue(text.contains("\"cardinality\":{\"lower\":1,\"upper\":1},\"aggregation\":\"COMPOSITION\""), text);
    assertTrue(text.endsWith(",\"notices\":[]}"), text);
  }

  @Test
  void analysisWithErrorsIsPartial() {
    var snapshot = CompilerEngines.create().analyze(request(SHOP.replace("Street : TEXT*40;", "Street : Undefined;")),
        CancellationToken.none());
    assertTrue(snapshot.diagnostics().stream().anyMatch(d -> d.severity() == Severity.ERROR));
    var document = project(new DiagramInput.FromAnalysis(snapshot), root(snapshot), AssociationPresentation.ENTITY);
    assertEquals(InputKind.ANALYSIS, document.inputKind());
    assertEquals(ProjectionCompleteness.PARTIAL, document.completeness());
  }

  private static SymbolRef root(AnalysisSnapshot snapshot) {
    return new SymbolRef(snapshot.snapshotId(), snapshot.semanticGraph().rootModels().getFirst());
  }

  @Test
  void onlyPlainBinaryAssociationsCollapse() {
    var document = project("""
        INTERLIS 2.4;
        MODEL Net (en) AT "https://example.org" VERSION "1" =
          TOPIC T =
            CLASS A = END A;
            CLASS B = END B;
            CLASS C = END C;
            ASSOCIATION Plain = a1 -- {0..*} A; b1 -<> {0..1} B; END Plain;
            ASSOCIATION Triple = a2 -- {0..*} A; b2 -- {0..*} B; c2 -- {0..*} C; END Triple;
            ASSOCIATION Noted = a3 -- {0..*} A; b3 -- {0..*} B; Note : TEXT*10; END Noted;
            ASSOCIATION Base = a4 -- {0..*} A; b4 -- {0..*} B; END Base;
            ASSOCIATION Derived EXTENDS Base = END Derived;
          END T;
        END Net.
        """, AssociationPresentation.COMPACT_BINARY);
    var compact = document.edges().stream().filter(edge -> edge.kind() == DiagramEdge.EdgeKind.ASSOCIATION).toList();
    assertEquals(List.of("Plain"), compact.stream().map(DiagramEdge::label).toList());
    assertEquals(RoleAggregation.AGGREGATION, compact.getFirst().targetEnd().aggregation());
    assertEquals(List.of("Triple", "Noted", "Base", "Derived"), document.nodes().stream()
        .filter(node -> node.kind() == DiagramNodeKind.ASSOCIATION).map(DiagramNode::label).toList());
  }

  @Test
  void jsonEscapesControlCharactersSeparatorsAndLoneSurrogates() {
    var snapshot = new SnapshotId("s");
    var document = new DiagramDocument("1.0", snapshot, Map.of(), InputKind.CHECKED_SCHEMA,
        ProjectionCompleteness.COMPLETE, List.of(new SymbolRef(snapshot, new SymbolId("m"))), "f",
        List.of(new DiagramContainer("c", DiagramContainer.ContainerKind.MODEL, Optional.empty(),
            "q\"\\\t\u0001\u2028\ud800x\ud83d\ude00", "M", Optional.empty(), Optional.empty())),
        List.of(), List.of(), List.of());
    assertTrue(new DiagramJsonCodec().encode(document).contains(
        "\"label\":\"q\\\"\\\\\\u0009\\u0001\\u2028\\ud800x\ud83d\ude00\""));
  }
}
