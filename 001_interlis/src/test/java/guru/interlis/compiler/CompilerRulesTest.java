/*
 * Checks the rule diagnostics the compile job reports for small faulty models, asserting on
 * diagnostic codes, rule names, causes and rejection reasons. Diagnostics are read from the
 * analysis of a Rejected outcome, so a source that unexpectedly compiles fails with
 * ClassCastException. Two tests build each source from a format template and also compile a
 * corrected variant that must succeed.
 */
package guru.interlis.compiler;

import static guru.interlis.compiler.CompilerTesting.at;
import static guru.interlis.compiler.CompilerTesting.compile;
import static guru.interlis.compiler.CompilerTesting.only;
import static guru.interlis.compiler.CompilerTesting.request;
import static guru.interlis.compiler.CompilerTesting.source;
import static guru.interlis.compiler.CompilerTesting.sources;
import static guru.interlis.compiler.CompilerTesting.symbol;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.diagnostics.Phase;
import guru.interlis.execution.CancellationToken;
import guru.interlis.model.ModelSymbol;
import guru.interlis.source.SourceText;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;

import org.junit.jupiter.api.Test;

/** Name resolution, import, inheritance, type and constraint rules the compile job rests on. */
class CompilerRulesTest {
    /**
     * Finds the text argument named rule. It throws when a diagnostic has no such argument or that
     * argument is not a TextArgument. So any stream that applies rule to every diagnostic, as in
     * the duplicate and cross-topic tests, also requires each diagnostic to carry that argument.
     */
    private static String rule(Diagnostic diagnostic) {
        return diagnostic.arguments().stream().filter(a -> a.name().equals("rule"))
                .map(a -> ((DiagnosticArgument.TextArgument) a).value()).findFirst().orElseThrow();
    }

    /**
     * Casts without checking, so a Succeeded or Cancelled outcome fails here with
     * ClassCastException.
     */
    private static Set<RejectionReason> reasons(CompilationOutcome outcome) {
        return ((CompilationOutcome.Rejected) outcome).rejection().reasons();
    }

    @Test
    void namesResolveOnlyInScopeOrThroughImports() {
        // NoSuchDomain exists nowhere. Lib.Label names a domain of a source that is passed in, but
        // this model has no IMPORTS. Vehicle is reached from Rider through a class that plays two
        // roles in Ride.
        SourceText undefined = source("undefined.ili", """
                INTERLIS 2.4;
                MODEL Undefined AT "http://x" VERSION "1" =
                  TOPIC T =
                    CLASS A =
                      Name : NoSuchDomain;
                      Other : Lib.Label;
                    END A;
                    CLASS Car =
                    END Car;
                    ASSOCIATION Ride =
                      Driver -- {0..*} A;
                      Passenger -- {0..*} A;
                      Vehicle -- {0..1} Car;
                    END Ride;
                    CLASS Rider EXTENDS A =
                      MANDATORY CONSTRAINT DEFINED(Vehicle);
                    END Rider;
                  END T;
                END Undefined.
                """);
        // LIB_24 is passed to show that an available source does not make its names visible
        // without an import.
        CompilationOutcome outcome = compile(undefined, CompilerJobsTest.LIB_24);
        List<String> unresolved = ((CompilationOutcome.Rejected) outcome).analysis().requestDiagnostics().stream()
                .filter(d -> d.code().value().equals("ILI-SEM-0001")).map(d -> at(d, undefined)).toList();
        // The lists are compared in order, so the two ILI-SEM-0001 diagnostics must come in the
        // order the names appear in the source.
        assertEquals(List.of("NoSuchDomain", "Lib.Label"), unresolved);
        // A role reached through two roles of the same association is ambiguous.
        assertEquals("Vehicle", at(only(outcome, "ILI-SEM-0002"), undefined));
        // No import is involved, so the failures count only as source errors and not as missing
        // input.
        assertEquals(Set.of(RejectionReason.SOURCE_ERRORS), reasons(outcome));
    }

    @Test
    void unresolvableImportRejectsAsMissingInputAndCausesItsNameFailures() {
        // No source for Missing is given, so the import cannot be resolved and the qualified name
        // Missing.D fails too.
        SourceText importing = source("importing.ili", """
                INTERLIS 2.3;
                MODEL Importing AT "http://x" VERSION "1" =
                  IMPORTS Missing;
                  TOPIC T =
                    CLASS A =
                      X : Missing.D;
                    END A;
                  END T;
                END Importing.
                """);
        CompilationOutcome outcome = compile(importing);
        Diagnostic missing = only(outcome, "ILI-RES-0001");
        assertEquals("Missing", at(missing, importing));
        // The name failure is linked to the import diagnostic through causeId instead of standing
        // as an independent error.
        assertEquals(Optional.of(missing.id()), only(outcome, "ILI-SEM-0001").causeId());
        assertTrue(reasons(outcome).contains(RejectionReason.MISSING_INPUT));
    }

    @Test
    void resolverImportBindingsDecideTheImportTarget() {
        SourceText app = CompilerJobsTest.APP_24;
        SourceText lib = CompilerJobsTest.LIB_24;
        // The first "Lib;" in APP_24 is the one in the IMPORTS line; the EXTENDS clauses contain
        // only "Lib.", so the three-character range covers the imported name.
        int name = app.text().indexOf("Lib;");
        var site = new ImportSite(app.range(name, name + 3), "App", "Lib");
        var engine = CompilerEngines.create();
        // Each call compiles both sources, with one binding that decides this import site and with
        // app as the requested source.
        Function<ImportResolution, CompilationOutcome> compileWith = resolution ->
                engine.compile(request(CompilerOptions.defaults(), SourceSet.of(sources(app, lib),
                        List.of(new ImportBinding(site, resolution)), List.of(), ResolutionFingerprint.none()), app),
                        CancellationToken.none());
        // Builds a Resolved binding that points into lib.ili at the given offset.
        IntFunction<ImportResolution> location = offset -> new ImportResolution.Resolved(
                new ModelLocation(lib.id(), lib.revision(), "Lib", Optional.empty(), offset));

        var ok = assertInstanceOf(CompilationOutcome.Succeeded.class,
                compileWith.apply(location.apply(lib.text().indexOf("MODEL"))));
        var graph = ok.schema().semanticGraph();
        assertEquals(Optional.of(symbol(graph, "Lib").id()),
                ((ModelSymbol) symbol(graph, "App")).imports().getFirst().targetModel());
        // A location naming no model is an identity failure at the import name.
        CompilationOutcome wrong = compileWith.apply(location.apply(0));
        // Offset 0 lands on the INTERLIS header line of lib.ili, yet the diagnostic is placed on
        // the import name in app.ili.
        assertEquals("Lib", at(only(wrong, "ILI-RES-0004"), app));
        assertTrue(reasons(wrong).contains(RejectionReason.MISSING_INPUT));
        // A missing resolution is not bound by name, although Lib is in the source set.
        CompilationOutcome missing = compileWith.apply(new ImportResolution.Missing(
                new ResolutionProblem(new DiagnosticId("resolver-1"), ResolutionReason.NOT_FOUND, "not found")));
        // Only MISSING_INPUT is required; other reasons may accompany it.
        assertTrue(reasons(missing).contains(RejectionReason.MISSING_INPUT));
    }

    @Test
    void duplicateNamesAreReportedAtTheLaterDeclaration() {
        // Class A is declared twice in one topic, and the enumeration repeats the value red.
        SourceText duplicate = source("duplicate.ili", """
                INTERLIS 2.3;
                MODEL Duplicate AT "http://x" VERSION "1" =
                  TOPIC T =
                    CLASS A =
                    END A;
                    CLASS A =
                      Extra : TEXT*5;
                    END A;
                    DOMAIN Colour = (red, green, red);
                  END T;
                END Duplicate.
                """);
        CompilationOutcome outcome = compile(duplicate);
        // Takes the first diagnostic whose rule ends with the class uniqueness rule, and expects
        // it on the later declaration.
        Diagnostic unique = ((CompilationOutcome.Rejected) outcome).analysis().requestDiagnostics().stream()
                .filter(d -> rule(d).endsWith("TOPIC_CLASS_NAME_UNIQUE")).findFirst().orElseThrow();
        // The later CLASS A is recognised by the Extra line that follows it, indented six spaces
        // in the text block, so the reported range spans lines.
        assertTrue(at(unique, duplicate).startsWith("CLASS A =\n      Extra"));
        // A repeated enumeration value without a base is only a duplicate, not a repeated inherited value.
        assertEquals(1, ((CompilationOutcome.Rejected) outcome).analysis().requestDiagnostics().stream()
                .filter(d -> rule(d).endsWith("ENUM_VALUE_UNIQUE")).count());
    }

    @Test
    void inheritanceRulesCheckFinalBasesAndOverrides() {
        // Opened extends a FINAL class, and Derived declares Name again although Base already
        // declares it.
        SourceText inheriting = source("inheriting.ili", """
                INTERLIS 2.3;
                MODEL Inheriting AT "http://x" VERSION "1" =
                  TOPIC T =
                    CLASS Closed (FINAL) =
                    END Closed;
                    CLASS Opened EXTENDS Closed =
                    END Opened;
                    CLASS Base =
                      Name : TEXT*10;
                    END Base;
                    CLASS Derived EXTENDS Base =
                      Name : TEXT*10;
                    END Derived;
                  END T;
                END Inheriting.
                """);
        // Keeps only the part of each rule after the first slash, so the prefix before it is not
        // checked.
        List<String> rules = ((CompilationOutcome.Rejected) compile(inheriting)).analysis().requestDiagnostics()
                .stream().filter(d -> d.code().value().equals("ILI-SEM-0010"))
                .map(d -> rule(d).substring(rule(d).indexOf('/') + 1)).toList();
        // The two rules come in source order, the FINAL violation before the override.
        assertEquals(List.of("OBJECT_FINAL", "OVERRIDE"), rules);
    }

    @Test
    void constraintsAreTypeCheckedAndUniquelyNamed() {
        // Count > 0 type-checks, but Name > 3 compares a text attribute with a number, and both
        // constraints are named Positive.
        SourceText constrained = source("constrained.ili", """
                INTERLIS 2.4;
                MODEL Constrained AT "http://x" VERSION "1" =
                  TOPIC T =
                    CLASS A =
                      Name : TEXT*10;
                      Count : 0 .. 10;
                      MANDATORY CONSTRAINT Positive: Count > 0;
                      MANDATORY CONSTRAINT Positive: Name > 3;
                    END A;
                  END T;
                END Constrained.
                """);
        CompilationOutcome outcome = compile(constrained);
        // Exactly one type mismatch is expected, so the numeric constraint on Count must pass the
        // check.
        Diagnostic mismatch = only(outcome, "ILI-SEM-0005");
        assertEquals(Phase.TYPE_CHECKING, mismatch.phase());
        assertEquals("Name > 3", at(mismatch, constrained));
        assertTrue(rule(only(outcome, "ILI-SEM-0010")).endsWith("CONSTRAINT_NAME"));
    }

    @Test
    void crossTopicRolesNeedExternalAndDependsOn() {
        // The first %s follows the TOPIC T2 header for a DEPENDS ON clause; the second sits before
        // the role's -- for a role property.
        String model = """
                INTERLIS 2.3;
                MODEL Topics AT "http://x" VERSION "1" =
                  TOPIC T1 =
                    CLASS A =
                    END A;
                  END T1;
                  TOPIC T2 =%s
                    CLASS B =
                    END B;
                    ASSOCIATION R =
                      a %s-- {0..*} Topics.T1.A;
                      b -- {0..1} B;
                    END R;
                  END T2;
                END Topics.
                """;
        // With both placeholders empty, every diagnostic must carry a rule argument, because all
        // of them are mapped.
        List<String> rules = ((CompilationOutcome.Rejected) compile(source("topics.ili", model.formatted("", ""))))
                .analysis().requestDiagnostics().stream().map(d -> rule(d).substring(rule(d).indexOf('/') + 1))
                .toList();
        // Exactly these two diagnostics are expected, in this order: the missing EXTERNAL property
        // on the role, then the missing dependency.
        assertEquals(List.of("ROLE_EXTERNAL", "REFERENCE_DEPENDS_ON"), rules);
        // Adding the DEPENDS ON line and marking role a as EXTERNAL removes both errors.
        assertInstanceOf(CompilationOutcome.Succeeded.class, compile(source("topics.ili",
                model.formatted("\n    DEPENDS ON Topics.T1;", "(EXTERNAL) "))));
    }

    @Test
    void translationsJoinTheirOriginalAndMustMatchIt() {
        SourceText original = source("place.ili", """
                INTERLIS 2.3;
                MODEL Place (en) AT "http://x" VERSION "1" =
                  TOPIC Places =
                    CLASS Location =
                      Title : TEXT*20;
                    END Location;
                  END Places;
                END Place.
                """);
        // Each element of Ort mirrors one of Place; the %s can add an attribute that Place lacks.
        String translated = """
                INTERLIS 2.3;
                MODEL Ort (de) AT "http://x" VERSION "1" TRANSLATION OF Place ["1"] =
                  TOPIC Orte =
                    CLASS Stelle =
                      Titel : TEXT*20;%s
                    END Stelle;
                  END Orte;
                END Ort.
                """;
        // The translation source is passed first and still resolves its original from the second
        // source.
        var ok = assertInstanceOf(CompilationOutcome.Succeeded.class,
                compile(source("ort.ili", translated.formatted("")), original));
        var graph = ok.schema().semanticGraph();
        // The translation and its original both end up among the schema's models.
        assertEquals(Set.of(symbol(graph, "Ort").id(), symbol(graph, "Place").id()),
                Set.copyOf(ok.schema().models().stream().map(r -> r.symbol()).toList()));
        // One extra attribute breaks the structural match with Location, which has only Title.
        CompilationOutcome mismatch = compile(source("ort.ili", translated.formatted("\n      Extra : TEXT*5;")),
                original);
        assertTrue(rule(only(mismatch, "ILI-SEM-0010")).endsWith("TRANSLATION_STRUCTURE"));
    }
}
