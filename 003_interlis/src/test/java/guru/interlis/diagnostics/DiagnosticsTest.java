package guru.interlis.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRange;
import guru.interlis.source.SourceRevision;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class DiagnosticsTest {
    private static final DiagnosticCode DUPLICATE = new DiagnosticCode("ILI-SEM-0003");
    private static final SourceRange NAME = new SourceRange(new SourceId("m.ili"), new SourceRevision(1), 10, 13);
    private static final SourceRange PRIOR = new SourceRange(new SourceId("m.ili"), new SourceRevision(1), 2, 5);

    private static Diagnostic duplicate(SourceRange range, Optional<DiagnosticId> cause) {
        List<DiagnosticArgument> arguments = List.of(new DiagnosticArgument.IdentifierArgument("name", "Foo"));
        return new Diagnostic(DiagnosticIds.create(DUPLICATE, Phase.DECLARATION_INDEXING, Optional.of(range),
                "diagnostic.semantics.duplicate", arguments), DUPLICATE, Severity.ERROR, Phase.DECLARATION_INDEXING,
                "diagnostic.semantics.duplicate", arguments, Optional.of(range),
                List.of(new RelatedLocation(PRIOR, "diagnostic.related.conflictingDeclaration", arguments)),
                cause, List.of(), Optional.empty(), Optional.empty(), List.of());
    }

    @Test
    void idsDependOnlyOnCanonicalValues() {
        Diagnostic first = duplicate(NAME, Optional.empty());
        assertEquals(first.id(), duplicate(NAME, Optional.empty()).id());
        assertTrue(first.id().value().matches("diag-[0-9a-f]{24}"));
        assertNotEquals(first.id(), duplicate(PRIOR, Optional.empty()).id());
        assertNotEquals(first.id(), DiagnosticIds.create(DUPLICATE, Phase.DECLARATION_INDEXING, Optional.of(NAME),
                "diagnostic.semantics.duplicate", List.of(new DiagnosticArgument.IdentifierArgument("name", "Bar"))));
    }

    @Test
    void catalogValidatesPhaseRangeAndArguments() {
        DiagnosticCatalog catalog = DiagnosticCatalog.initial();
        catalog.validate(DiagnosticDraft.of(DUPLICATE, Severity.ERROR, Phase.DECLARATION_INDEXING, "diagnostic.semantics.duplicate")
                .at(NAME).argument(new DiagnosticArgument.IdentifierArgument("name", "Foo")));
        assertThrows(IllegalStateException.class, () -> catalog.validate(
                DiagnosticDraft.of(DUPLICATE, Severity.ERROR, Phase.PARSING, "diagnostic.semantics.duplicate").at(NAME)));
        assertThrows(IllegalStateException.class, () -> catalog.validate(
                DiagnosticDraft.of(DUPLICATE, Severity.ERROR, Phase.DECLARATION_INDEXING, "diagnostic.semantics.duplicate")));
        assertThrows(IllegalStateException.class, () -> catalog.validate(
                DiagnosticDraft.of(DUPLICATE, Severity.ERROR, Phase.DECLARATION_INDEXING, "diagnostic.semantics.duplicate")
                        .at(NAME).argument(new DiagnosticArgument.TextArgument("name", "Foo"))));
        assertThrows(IllegalStateException.class, () -> catalog.require(new DiagnosticCode("ILI-SEM-9999")));
        assertThrows(IllegalArgumentException.class, () -> new DiagnosticCatalog(List.of(
                catalog.require(DUPLICATE), catalog.require(DUPLICATE))));
    }

    @Test
    void formatterRendersEnglishAndGermanWithRelatedLocations() {
        DiagnosticMessageFormatter formatter = new DiagnosticMessageFormatter();
        Diagnostic diagnostic = duplicate(NAME, Optional.empty());
        assertEquals("The name 'Foo' is already declared in this namespace.",
                formatter.format(diagnostic, DiagnosticLanguage.EN).text());
        assertEquals("Der Name 'Foo' ist in diesem Namensraum bereits deklariert.",
                formatter.format(diagnostic, DiagnosticLanguage.DE).text());
        RelatedLocation related = diagnostic.relatedLocations().getFirst();
        assertEquals("Conflicting declaration of 'Foo'.", formatter.formatRelated(related, DiagnosticLanguage.EN));
        assertEquals("Kollidierende Deklaration von 'Foo'.", formatter.formatRelated(related, DiagnosticLanguage.DE));
        assertEquals("Related source location.", formatter.formatRelated(
                new RelatedLocation(PRIOR, "diagnostic.related.other", List.of()), DiagnosticLanguage.EN));
    }

    @Test
    void formatterFallsBackWhenKeyDoesNotMatchCodeAndEscapesControls() {
        DiagnosticMessageFormatter formatter = new DiagnosticMessageFormatter();
        Diagnostic wrongKey = new Diagnostic(new DiagnosticId("d1"), DUPLICATE, Severity.ERROR, Phase.PARSING,
                "diagnostic.syntax.lexical", List.of(), Optional.empty(), List.of(), Optional.empty(), List.of(),
                Optional.empty(), Optional.empty(), List.of());
        assertEquals("No further explanation is available for this diagnostic.",
                formatter.format(wrongKey, DiagnosticLanguage.EN).text());
        assertEquals("a\\u000ab\\u202e", DiagnosticMessageFormatter.safeText("a\nb\u202e"));
    }

    @Test
    void presentationHidesDiagnosticsCausedByAVisibleOne() {
        Diagnostic root = duplicate(NAME, Optional.empty());
        Diagnostic dependent = duplicate(PRIOR, Optional.of(root.id()));
        DiagnosticView view = new DiagnosticPresentation().project(List.of(root, dependent),
                new DiagnosticDisplayPolicy(true, 10));
        assertEquals(List.of(root), view.visibleDiagnostics());
        assertEquals(1, view.hiddenCount());
        DiagnosticView limited = new DiagnosticPresentation().project(List.of(root, dependent),
                new DiagnosticDisplayPolicy(false, 1));
        assertEquals(DiagnosticView.SuppressionReason.DISPLAY_LIMIT, limited.suppressedDiagnostics().getFirst().reason());
        // When the first shown diagnostic is hidden as dependent, the display-limit entry names its shown root.
        Diagnostic later = duplicate(new SourceRange(new SourceId("m.ili"), new SourceRevision(1), 20, 23), Optional.empty());
        DiagnosticView both = new DiagnosticPresentation().project(List.of(dependent, root, later),
                new DiagnosticDisplayPolicy(true, 2));
        assertEquals(List.of(root), both.visibleDiagnostics());
        assertEquals(root.id(), both.suppressedDiagnostics().getFirst().visibleCause());
    }
}
