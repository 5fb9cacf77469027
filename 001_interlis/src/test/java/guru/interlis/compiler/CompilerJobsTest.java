/*
 * Runs compile and analyze end to end on fixed INTERLIS texts and checks what each job returns.
 * Compile results are matched as Succeeded, Rejected or Cancelled outcomes. Analyze returns a
 * snapshot even for a broken source, and throws OperationCancelledException where compile returns
 * Cancelled. The three shared sources are package-visible so that CompilerRulesTest can reuse
 * LIB_24 and APP_24 without copying them.
 */
package guru.interlis.compiler;

import static guru.interlis.compiler.CompilerTesting.compile;
import static guru.interlis.compiler.CompilerTesting.options;
import static guru.interlis.compiler.CompilerTesting.request;
import static guru.interlis.compiler.CompilerTesting.source;
import static guru.interlis.compiler.CompilerTesting.symbol;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import guru.interlis.diagnostics.Phase;
import guru.interlis.execution.CancellationReason;
import guru.interlis.execution.CancellationToken;
import guru.interlis.execution.OperationCancelledException;
import guru.interlis.model.AttributeSymbol;
import guru.interlis.model.ClassSymbol;
import guru.interlis.model.CoverageStatus;
import guru.interlis.model.DomainReferenceType;
import guru.interlis.model.EffectiveMember;
import guru.interlis.model.ModelSymbol;
import guru.interlis.model.RoleSymbol;
import guru.interlis.model.SemanticGraph;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.source.SourceText;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** One test per compiler job, each through CompilerEngines. */
class CompilerJobsTest {
    /**
     * Single-source 2.3 fixture in which Part extends Thing, so effective members show inheritance
     * order. Its attributes mix a local domain (Code) with the INTERLIS built-ins XMLDate and URI,
     * and target() follows each of them to its domain.
     */
    static final SourceText BASE_23 = source("base.ili", """
            INTERLIS 2.3;
            MODEL Base (en) AT "http://example.org/base" VERSION "2024-01-01" =
              UNIT
                Kilometer [km] = 1000 [INTERLIS.m];
              DOMAIN
                Code = TEXT*10;
                Color = (red, green, blue);
                Distance = 0.0 .. 100.0 [km];
              TOPIC Things =
                CLASS Thing =
                  Name : MANDATORY Code;
                  Col : Color;
                  Born : INTERLIS.XMLDate;
                  Home : INTERLIS.URI;
                  Far : Distance;
                END Thing;
                CLASS Part EXTENDS Thing =
                  Extra : TEXT*20;
                END Part;
                ASSOCIATION ThingPart =
                  Whole -- {0..1} Thing;
                  Piece -- {0..*} Part;
                END ThingPart;
              END Things;
            END Base.
            """);

    /**
     * Abstract topic and class that APP_24 extends from another source; Title, declared here, is
     * expected as the first effective member of App.Shop.Article.
     */
    static final SourceText LIB_24 = source("lib.ili", """
            INTERLIS 2.4;
            MODEL Lib (en) AT "http://example.org/lib" VERSION "2024-01-01" =
              DOMAIN
                Label = TEXT*40;
              TOPIC Stock (ABSTRACT) =
                CLASS Item (ABSTRACT) =
                  Title : MANDATORY Label;
                END Item;
              END Stock;
            END Lib.
            """);

    /**
     * Imports Lib and extends both its topic and its class. When compiled with LIB_24, only App
     * becomes a root model, while Lib still appears among the models.
     */
    static final SourceText APP_24 = source("app.ili", """
            INTERLIS 2.4;
            MODEL App (en) AT "http://example.org/app" VERSION "2024-01-01" =
              IMPORTS Lib;
              TOPIC Shop EXTENDS Lib.Stock =
                CLASS Article EXTENDS Lib.Stock.Item =
                  Price : 0.00 .. 9999.99;
                  When : INTERLIS.XMLDate;
                  Link : INTERLIS.URI;
                END Article;
              END Shop;
            END App.
            """);

    /**
     * Casts both the attribute symbol and its resolved type, so this only works for attributes
     * whose type the graph holds as a DomainReferenceType; any other type ends the test with
     * ClassCastException rather than an assertion failure.
     */
    private static SymbolId target(SemanticGraph graph, String attribute) {
        var type = graph.type(((AttributeSymbol) symbol(graph, attribute)).declaredType()).orElseThrow();
        return ((DomainReferenceType) type).targetDomain();
    }

    @Test
    void compileBindsAnInterlis23ModelIntoTheSchema() {
        var ok = assertInstanceOf(CompilationOutcome.Succeeded.class, compile(BASE_23));
        SemanticGraph graph = ok.schema().semanticGraph();
        // With a single source, its model is the first root model.
        assertEquals(symbol(graph, "Base").id(), ok.schema().rootModels().getFirst().symbol());
        assertEquals(symbol(graph, "Base.Code").id(), target(graph, "Base.Things.Thing.Name"));
        assertEquals(symbol(graph, "INTERLIS.XMLDate").id(), target(graph, "Base.Things.Thing.Born"));
        assertEquals(symbol(graph, "INTERLIS.URI").id(), target(graph, "Base.Things.Thing.Home"));
        // The unit is reached through its bracketed abbreviation km, under the model.
        assertEquals(SymbolKind.UNIT, symbol(graph, "Base.km").kind());
        var part = (ClassSymbol) symbol(graph, "Base.Things.Part");
        assertEquals(Optional.of(symbol(graph, "Base.Things.Thing").id()), part.baseType());
        // Inherited members come first, in their declaration order, followed by Extra from Part;
        // the names are read through each member's declaredSymbol.
        assertEquals(List.of("Name", "Col", "Born", "Home", "Far", "Extra"), graph.effectiveMembers(part.id())
                .stream().map(m -> graph.symbol(m.declaredSymbol()).orElseThrow().name().value()).toList());
        var whole = (RoleSymbol) symbol(graph, "Base.Things.ThingPart.Whole");
        // The role's first target has Thing, the class named after the cardinality, as its base.
        assertEquals(symbol(graph, "Base.Things.Thing").id(), whole.targets().getFirst().base());
        // A clean source must leave every coverage entry COMPLETE; a single blocked or partial
        // phase fails this check.
        assertTrue(ok.analysis().coverage().entries().stream().allMatch(e -> e.status() == CoverageStatus.COMPLETE));
    }

    @Test
    void compileFollowsImportsAcrossSourcesOfAnInterlis24Model() {
        // The importing source is passed first, so Lib has to be found in the second source.
        var ok = assertInstanceOf(CompilationOutcome.Succeeded.class, compile(APP_24, LIB_24));
        SemanticGraph graph = ok.schema().semanticGraph();
        var app = (ModelSymbol) symbol(graph, "App");
        assertEquals(Optional.of(symbol(graph, "Lib").id()), app.imports().getFirst().targetModel());
        assertEquals(List.of(app.id()), ok.schema().rootModels().stream().map(r -> r.symbol()).toList());
        // Compared as sets because the order of the models list is not part of the contract
        // checked here.
        assertEquals(Set.of(app.id(), symbol(graph, "Lib").id()),
                Set.copyOf(ok.schema().models().stream().map(r -> r.symbol()).toList()));
        List<EffectiveMember> members = graph.effectiveMembers(symbol(graph, "App.Shop.Article").id());
        // Title is declared in Lib and reached only through the cross-source class extension.
        assertEquals(symbol(graph, "Lib.Stock.Item.Title").id(), members.getFirst().declaredSymbol());
        assertEquals(symbol(graph, "INTERLIS.XMLDate").id(), target(graph, "App.Shop.Article.When"));
    }

    @Test
    void analyzeKeepsPartialResultsOfABrokenSource() {
        // The Name line lacks its semicolon, which makes the parse fail inside class A.
        SourceText broken = source("broken.ili", """
                INTERLIS 2.3;
                MODEL Broken AT "http://x" VERSION "1" =
                  TOPIC T =
                    CLASS A =
                      Name : TEXT*10
                    END A;
                  END T;
                END Broken.
                """);
        // Analyze yields a snapshot directly instead of an outcome, so partial results can be
        // inspected.
        var snapshot = CompilerEngines.create().analyze(request(CompilerOptions.defaults(), broken),
                CancellationToken.none());
        assertEquals("ILI-SYN-0002", snapshot.requestDiagnostics().getFirst().code().value());
        // Despite the syntax error, the attribute before the missing semicolon is still bound in
        // the semantic graph.
        assertEquals(SymbolKind.ATTRIBUTE, symbol(snapshot.semanticGraph(), "Broken.T.A.Name").kind());
        assertTrue(snapshot.coverage().entries().stream().anyMatch(e ->
                e.phase() == Phase.PARSING && e.status() == CoverageStatus.BLOCKED_BY_ERROR));
    }

    @Test
    void rejectWarningsPolicyTurnsAWarningIntoARejection() {
        // The ABSTRACT property is repeated on class A, which yields a warning but no error.
        SourceText warned = source("warned.ili", """
                INTERLIS 2.3;
                MODEL Warned AT "http://x" VERSION "1" =
                  TOPIC T (ABSTRACT) =
                    CLASS A (ABSTRACT, ABSTRACT) =
                    END A;
                  END T;
                END Warned.
                """);
        var engine = CompilerEngines.create();
        // Under the default options the warning alone does not stop the compile.
        assertInstanceOf(CompilationOutcome.Succeeded.class, engine.compile(
                request(CompilerOptions.defaults(), warned), CancellationToken.none()));
        var rejected = assertInstanceOf(CompilationOutcome.Rejected.class, engine.compile(
                request(options(WarningPolicy.REJECT_WARNINGS, AnalysisBudget.defaults()), warned),
                CancellationToken.none()));
        // The set holds only WARNINGS_REJECTED, which shows the source carries no errors.
        assertEquals(Set.of(RejectionReason.WARNINGS_REJECTED), rejected.rejection().reasons());
    }

    @Test
    void semanticWorkBudgetAndCancellationStopBothJobs() {
        var engine = CompilerEngines.create();
        // Fifty semantic work units are too few for BASE_23, so the budget runs out during
        // analysis.
        var tight = request(options(WarningPolicy.ALLOW_WARNINGS,
                AnalysisBudget.defaults().withMaxSemanticWorkUnits(50)), BASE_23);
        // Compile turns the overrun into a Cancelled outcome with RESOURCE_LIMIT, while analyze
        // throws with the same reason.
        assertEquals(new CompilationOutcome.Cancelled(Optional.empty(), CancellationReason.RESOURCE_LIMIT),
                engine.compile(tight, CancellationToken.none()));
        assertEquals(CancellationReason.RESOURCE_LIMIT, assertThrows(OperationCancelledException.class,
                () -> engine.analyze(tight, CancellationToken.none())).reason());
        // The token is already requested before either call, so neither job can finish.
        var cancelled = CancellationToken.requested(CancellationReason.USER_REQUESTED);
        var plain = request(CompilerOptions.defaults(), BASE_23);
        assertEquals(new CompilationOutcome.Cancelled(Optional.empty(), CancellationReason.USER_REQUESTED),
                engine.compile(plain, cancelled));
        assertThrows(OperationCancelledException.class, () -> engine.analyze(plain, cancelled));
    }
}
