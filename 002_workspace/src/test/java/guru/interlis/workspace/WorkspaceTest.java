/*
 * Tests a workspace that holds model sources, each with its own revision, under a shared workspace
 * revision. Each test creates a new workspace with the default configuration and, except the
 * closing test, closes it with try-with-resources. Every update names what it expects first: that
 * the source is Absent or At a given revision. When that check fails, the update is rejected with
 * a code and nothing changes. Receipts report why cached results were invalidated. Captures tie an
 * analysis to the workspace revision current at capture time, and acceptAnalysis turns down one
 * taken before a later update.
 */
package guru.interlis.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import guru.interlis.compiler.AnalysisSnapshot;
import guru.interlis.compiler.CompilationOutcome;
import guru.interlis.compiler.CompilerEngines;
import guru.interlis.compiler.ModelSelector;
import guru.interlis.execution.CancellationToken;
import guru.interlis.execution.RunContextFactory;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;
import guru.interlis.source.TextEdit;
import guru.interlis.workspace.resolution.ResolutionPolicy;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class WorkspaceTest {
    private static final SourceId BASE = new SourceId("Base.ili");
    private static final SourceId ROADS = new SourceId("Roads.ili");
    /**
     * Roads imports Base and uses Base.Name, so Roads only analyzes cleanly when Base is also in
     * the workspace.
     */
    private static final String BASE_TEXT = """
            INTERLIS 2.3;
            MODEL Base (en) AT "http://example.org" VERSION "1" =
              DOMAIN Name = TEXT*40;
            END Base.
            """;
    private static final String ROADS_TEXT = """
            INTERLIS 2.3;
            MODEL Roads (en) AT "http://example.org" VERSION "1" =
              IMPORTS Base;
              TOPIC Net =
                CLASS Road =
                  Label : Base.Name;
                END Road;
              END Net;
            END Roads.
            """;

    private static Workspace workspace() {
        return Workspaces.create(CompilerEngines.create(), WorkspaceConfiguration.defaults());
    }

    private static SourceUpdate add(SourceId id, String text) {
        // Absent succeeds only when no source with that id exists yet, so adding an existing id is
        // rejected with SOURCE_ALREADY_PRESENT.
        return new SourceUpdate(id, new SourceExpectation.Absent(), new SourceChange.Replace(text));
    }

    private static AnalysisRequest roads(Workspace workspace) {
        // The request is bound to the workspace revision current when it is built.
        return new AnalysisRequest(workspace.currentRevision(), List.of(new ModelSelector.BySource(ROADS)));
    }

    @Test
    void updatesCheckExpectedRevisionsAndBatchesApplyAllOrNothing() {
        try (Workspace workspace = workspace()) {
            UpdateReceipt added = workspace.update(add(BASE, BASE_TEXT));
            // The first add reports SOURCE_ADDED and returns the new source revision that later
            // updates must name.
            assertEquals(List.of(InvalidationReason.SOURCE_ADDED), added.reasons());
            SourceRevision revision = added.sourceRevision().orElseThrow();
            // Expecting the revision plus 5 never matches the real revision, so the replacement is
            // refused with VERSION_CONFLICT.
            UpdateRejectedException stale = assertThrows(UpdateRejectedException.class, () -> workspace.update(
                    new SourceUpdate(BASE, new SourceExpectation.At(new SourceRevision(revision.value() + 5)),
                            new SourceChange.Replace(""))));
            assertEquals(UpdateRejectionCode.VERSION_CONFLICT, stale.code());
            assertEquals(UpdateRejectionCode.SOURCE_ALREADY_PRESENT,
                    assertThrows(UpdateRejectedException.class, () -> workspace.update(add(BASE, ""))).code());

            WorkspaceRevision before = workspace.currentRevision();
            // The batch adds Roads and then re-adds Base. The second item fails, so the whole
            // batch is refused: the revision is unchanged and Roads was never stored.
            assertThrows(UpdateRejectedException.class, () -> workspace.applyBatch(
                    List.of(add(ROADS, ROADS_TEXT), add(BASE, "")), before));
            assertEquals(before, workspace.currentRevision());
            assertTrue(workspace.source(ROADS).isEmpty());

            // The stored text is BASE_TEXT, so the offset of "40" is the same in both. The earlier
            // rejected updates left Base at revision, so At(revision) still matches.
            int offset = BASE_TEXT.indexOf("40");
            workspace.update(new SourceUpdate(BASE, new SourceExpectation.At(revision), new SourceChange.ApplyEdits(
                    List.of(new TextEdit(workspace.source(BASE).orElseThrow().range(offset, offset + 2), "60")))));
            assertTrue(workspace.source(BASE).orElseThrow().text().contains("TEXT*60"));
            // Removal must name the current source revision, and it reports SOURCE_REMOVED.
            assertEquals(List.of(InvalidationReason.SOURCE_REMOVED), workspace.remove(BASE,
                    workspace.source(BASE).orElseThrow().revision()).reasons());
        }
    }

    @Test
    void configureReportsItsInvalidationReasons() {
        try (Workspace workspace = workspace()) {
            WorkspaceConfiguration defaults = WorkspaceConfiguration.defaults();
            // Only the cache limits differ from the defaults, so the only reason reported is
            // CACHE_LIMIT_CHANGED. Each configure call expects the current workspace revision.
            ConfigurationReceipt limits = workspace.configure(new WorkspaceConfiguration(defaults.compilerOptions(),
                    defaults.resolutionPolicy(), defaults.resolverCatalog(), new CacheLimits(1, 1, 1, 1_000_000)),
                    workspace.currentRevision());
            assertEquals(List.of(InvalidationReason.CACHE_LIMIT_CHANGED), limits.reasons());
            // Changing the resolution policy reports CONFIGURATION_CHANGED and moves the workspace
            // to a new revision.
            ConfigurationReceipt policy = workspace.configure(new WorkspaceConfiguration(defaults.compilerOptions(),
                    new ResolutionPolicy(false), defaults.resolverCatalog(), defaults.cacheLimits()),
                    workspace.currentRevision());
            assertEquals(List.of(InvalidationReason.CONFIGURATION_CHANGED), policy.reasons());
            assertFalse(policy.previousWorkspaceRevision().equals(policy.workspaceRevision()));
        }
    }

    @Test
    void captureShowsAnImportNoSourceHoldsAsPendingFetch() {
        try (Workspace workspace = workspace()) {
            // Only Roads is added, so the Base import cannot be resolved from the workspace
            // sources.
            workspace.update(add(ROADS, ROADS_TEXT));
            WorkspaceCapture capture = workspace.capture(roads(workspace));
            assertFalse(capture.resolution().complete());
            assertEquals("Base", capture.resolution().pendingFetches().getFirst().modelName());
            assertInstanceOf(CompilationOutcome.Rejected.class,
                    workspace.compile(new WorkspaceCompileRequest(workspace.currentRevision(),
                            List.of(new ModelSelector.BySource(ROADS))), CancellationToken.none()));
        }
    }

    @Test
    void analysisAndCompilationReuseUnchangedSyntaxAndAcceptOnlyCurrentCaptures() {
        try (Workspace workspace = workspace()) {
            // Both sources are added in one batch against the current revision.
            workspace.applyBatch(List.of(add(BASE, BASE_TEXT), add(ROADS, ROADS_TEXT)), workspace.currentRevision());
            AnalysisSnapshot analysis = workspace.analyze(roads(workspace), CancellationToken.none());
            assertTrue(analysis.diagnostics().isEmpty(), analysis.diagnostics()::toString);
            // The second analysis of unchanged text adds no parse, so the two parses come from the
            // first run, and the second run reuses both syntax trees.
            workspace.analyze(roads(workspace), CancellationToken.none());
            assertEquals(2, workspace.metrics().parses());
            assertEquals(2, workspace.metrics().syntaxReuses());

            // Compiling with capture needs a root run context and returns the outcome together
            // with the capture it used.
            WorkspaceCompilation compiled = workspace.compileCaptured(new WorkspaceCompileRequest(
                    workspace.currentRevision(), List.of(new ModelSelector.BySource(ROADS))),
                    RunContextFactory.defaults().createRoot(), CancellationToken.none());
            assertInstanceOf(CompilationOutcome.Succeeded.class, compiled.outcome());
            assertTrue(compiled.capture().isPresent());

            WorkspaceCapture capture = workspace.capture(roads(workspace));
            // The analysis runs outside the workspace on a new engine, using the capture's request
            // and its reuse data.
            AnalysisSnapshot captured = CompilerEngines.create().analyze(capture.request(), capture.reuse(),
                    CancellationToken.none());
            // Updating Base after the capture advances the workspace, so the older capture is
            // stale and its result is not committed.
            workspace.update(new SourceUpdate(BASE, new SourceExpectation.At(workspace.source(BASE).orElseThrow()
                    .revision()), new SourceChange.Replace(BASE_TEXT.replace("40", "50"))));
            assertEquals(AnalysisAcceptance.STALE_NO_COMMIT, workspace.acceptAnalysis(capture, captured));
            // A capture taken after the update matches the current revision, so its analysis is
            // accepted.
            WorkspaceCapture current = workspace.capture(roads(workspace));
            assertEquals(AnalysisAcceptance.ACCEPTED, workspace.acceptAnalysis(current, CompilerEngines.create()
                    .analyze(current.request(), current.reuse(), CancellationToken.none())));
        }
    }

    @Test
    void closedWorkspaceRefusesEveryCall() {
        // No try-with-resources here, because the test closes the workspace itself.
        Workspace workspace = workspace();
        workspace.update(add(BASE, BASE_TEXT));
        // ofNullable turns a missing entry into an empty Optional, so a missing revision fails the
        // comparison instead of throwing.
        assertEquals(Optional.of(workspace.source(BASE).orElseThrow().revision()),
                Optional.ofNullable(workspace.state().sourceRevisions().get(BASE)));
        workspace.close();
        assertTrue(workspace.state().closed());
        // After close, both update and capture throw WorkspaceClosedException, even for a request
        // at the initial revision.
        assertThrows(WorkspaceClosedException.class, () -> workspace.update(add(ROADS, ROADS_TEXT)));
        assertThrows(WorkspaceClosedException.class, () -> workspace.capture(
                new AnalysisRequest(WorkspaceRevision.initial(), List.of(new ModelSelector.BySource(BASE)))));
    }
}
