/*
 * Parses the INTERLIS 2.3 and 2.4 test models through the public syntax service, whole documents
 * and fragments, and checks where syntax and version diagnostics land.
 */
package guru.interlis.compiler.internal.antlr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import guru.interlis.execution.CancellationToken;
import guru.interlis.model.BinaryOperator;
import guru.interlis.model.LanguageVersion;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;
import guru.interlis.source.SourceText;
import guru.interlis.syntax.AttributeDeclarationSyntax;
import guru.interlis.syntax.BinaryExpressionSyntax;
import guru.interlis.syntax.FragmentKind;
import guru.interlis.syntax.FragmentSnapshot;
import guru.interlis.syntax.ModelSyntax;
import guru.interlis.syntax.ParseMode;
import guru.interlis.syntax.ParseOptions;
import guru.interlis.syntax.PathExpressionSyntax;
import guru.interlis.syntax.ReferenceTypeSyntax;
import guru.interlis.syntax.SourceMetadata;
import guru.interlis.syntax.SyntaxServices;
import guru.interlis.syntax.SyntaxSnapshot;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GrammarParseTest {
    private static SourceText load(String name) throws IOException {
        // Reads the model from the /parse/ classpath folder as UTF-8, with the file name as the
        // source id and revision 1.
        try (InputStream in = GrammarParseTest.class.getResourceAsStream("/parse/" + name)) {
            return new SourceText(new SourceId(name), new SourceRevision(1),
                    new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static SyntaxSnapshot parse(SourceText source) {
        // Each parse uses a new syntax service in STRICT mode without cancellation.
        return SyntaxServices.create().parse(source, ParseOptions.defaults(ParseMode.STRICT), CancellationToken.none());
    }

    private static FragmentSnapshot fragment(SourceText source, String text, FragmentKind kind) {
        // Finds the fragment at its first occurrence in the loaded model, and the assertion
        // message names the text that was missing.
        int start = source.text().indexOf(text);
        assertTrue(start >= 0, text);
        // The range covers exactly the matched text, and fragments are always parsed as INTERLIS
        // 2.4.
        FragmentSnapshot snapshot = SyntaxServices.create().parseFragment(source,
                source.range(start, start + text.length()), kind, LanguageVersion.ILI24, CancellationToken.none());
        // Fragments must parse without diagnostics and be consumed to their end, so callers only
        // inspect the tree.
        assertEquals(List.of(), snapshot.diagnostics(), text);
        assertTrue(snapshot.consumedEntireFragment(), text);
        return snapshot;
    }

    private static List<String> codesAndOffsets(SyntaxSnapshot snapshot) {
        // Each diagnostic becomes "code@offset", for example ILI-SYN-0002@57 for one that starts
        // at offset 57, with -1 when there is no primary range.
        return snapshot.diagnostics().stream()
                .map(d -> d.code().value() + "@" + d.primaryRange().map(r -> r.startOffset()).orElse(-1))
                .toList();
    }

    @Test
    void completeModelsOfBothVersionsParseWithoutDiagnostics() throws IOException {
        SyntaxSnapshot ili24 = parse(load("Complete24.ili"));
        SyntaxSnapshot ili23 = parse(load("Complete23.ili"));
        // Both versions must show no diagnostics, a complete parse, fully consumed input and no
        // unsupported features.
        for (SyntaxSnapshot snapshot : List.of(ili24, ili23)) {
            assertEquals(List.of(), snapshot.diagnostics());
            assertTrue(snapshot.coverage().parseComplete());
            assertTrue(snapshot.consumedEntireInput());
            assertEquals(Set.of(), snapshot.coverage().unsupportedFeatures());
        }
        // Models are listed in document order.
        assertEquals(List.of("Base24", "Parse24"), ili24.root().models().stream().map(ModelSyntax::name).toList());
        assertEquals(List.of("Parse23"), ili23.root().models().stream().map(ModelSyntax::name).toList());
        // Meta-attribute lines and the documentation comment attach to the first token of the model.
        SourceText source = ili24.source();
        int model = source.text().indexOf("TYPE MODEL");
        // The range model to model + 4 covers the word "TYPE", the first token of the model, and
        // metadata is keyed by that token's range.
        SourceMetadata metadata = ili24.metadata().get(source.range(model, model + 4));
        assertEquals(List.of("technicalContact", "furtherInformation"),
                metadata.attributes().stream().map(SourceMetadata.Attribute::key).toList());
        assertEquals("Units and a reference system basket shared by the second model.",
                metadata.documentation().getFirst().text());
    }

    @Test
    void fragmentsParseWithTheEntryRulesOfTheProgram() throws IOException {
        SourceText source = load("Complete24.ili");
        // The root is the => implication, so in this expression it binds more loosely than AND,
        // OR, NOT and the comparisons.
        BinaryExpressionSyntax implication = assertInstanceOf(BinaryExpressionSyntax.class, fragment(source,
                "Size * 2 > 10 AND (Size / 2 < 1000 OR NOT (Kind == #public)) => DEFINED(Number)",
                FragmentKind.EXPRESSION).root());
        assertEquals(BinaryOperator.IMPLIES, implication.operator());
        PathExpressionSyntax path = assertInstanceOf(PathExpressionSyntax.class,
                fragment(source, "Addresses[FIRST]->Street", FragmentKind.OBJECT_PATH).root());
        // Addresses[FIRST] and Street give the two segments of the path.
        assertEquals(2, path.segments().size());
        AttributeDeclarationSyntax attribute = assertInstanceOf(AttributeDeclarationSyntax.class, fragment(source,
                "Owner : REFERENCE TO (EXTERNAL) Parse24.Persons.Person RESTRICTION (Parse24.Persons.Person);",
                FragmentKind.ATTRIBUTE_DECLARATION).root());
        // The attribute's type is a reference marked EXTERNAL that has a single RESTRICTION class.
        ReferenceTypeSyntax reference = assertInstanceOf(ReferenceTypeSyntax.class, attribute.type());
        assertTrue(reference.external());
        assertEquals(1, reference.restrictions().size());
    }

    @Test
    void brokenModelReportsTheSyntaxErrorAtTheOffendingToken() throws IOException {
        SyntaxSnapshot snapshot = parse(load("Broken24.ili"));
        // The error is expected exactly at the first occurrence of TEXT*12, and no other
        // diagnostic may be reported.
        int offending = snapshot.source().text().indexOf("TEXT*12");
        assertEquals(List.of("ILI-SYN-0002@" + offending), codesAndOffsets(snapshot));
        // A syntax error leaves the parse coverage incomplete.
        assertFalse(snapshot.coverage().parseComplete());
    }

    @Test
    void ili23ModelUsingIli24ConstructsGetsVersionDiagnostics() throws IOException {
        SyntaxSnapshot snapshot = parse(load("Version23.ili"));
        String text = snapshot.source().text();
        // Each construct from version 2.4 in the 2.3 model gives one ILI-SYN-0006 at its first
        // occurrence, listed in source order.
        assertEquals(List.of(
                        "ILI-SYN-0006@" + text.indexOf("CONTEXT"),
                        "ILI-SYN-0006@" + text.indexOf("DEFERRED"),
                        "ILI-SYN-0006@" + text.indexOf("MANDATORY CONSTRAINT positive")),
                codesAndOffsets(snapshot));
        // Unlike a syntax error, version diagnostics leave the parse complete.
        assertTrue(snapshot.coverage().parseComplete());
    }
}
