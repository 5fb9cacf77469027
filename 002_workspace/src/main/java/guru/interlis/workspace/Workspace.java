/*
 * Defines the stateful workspace contract. Source updates, batches, removals and configuration
 * replacement each state an expected source or workspace revision and return a receipt holding the
 * revisions before and after. capture binds an analysis request into a WorkspaceCapture, and
 * acceptAnalysis takes that capture and a snapshot and returns whether the result may be retained
 * or is stale. analyze and compile take a request with an expected workspace revision, an optional
 * RunContext and a cancellation token.
 */
package guru.interlis.workspace;

import guru.interlis.compiler.AnalysisSnapshot;
import guru.interlis.compiler.CompilationOutcome;
import guru.interlis.execution.CancellationToken;
import guru.interlis.execution.RunContext;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;
import guru.interlis.source.SourceText;

import java.util.List;
import java.util.Optional;

/** Stateful revised-input workspace. */
public interface Workspace extends AutoCloseable {
    WorkspaceRevision currentRevision();

    WorkspaceState state();

    WorkspaceConfiguration configuration();

    Optional<SourceText> source(SourceId source);

    UpdateReceipt update(SourceUpdate update);

    BatchUpdateReceipt applyBatch(List<SourceUpdate> updates, WorkspaceRevision expectedWorkspaceRevision);

    /**
     * These overloads also take a replacement configuration and, in the second form, the
     * configuration fingerprint the caller expects the workspace to hold.
     */
    BatchUpdateReceipt applyBatch(List<SourceUpdate> updates,
            WorkspaceRevision expectedWorkspaceRevision, WorkspaceConfiguration configuration);

    BatchUpdateReceipt applyBatch(List<SourceUpdate> updates,
            WorkspaceRevision expectedWorkspaceRevision,
            WorkspaceConfiguration configuration,
            String expectedConfigurationFingerprint);

    UpdateReceipt remove(SourceId source, SourceRevision expectedRevision);

    ConfigurationReceipt configure(WorkspaceConfiguration configuration,
            WorkspaceRevision expectedWorkspaceRevision);

    WorkspaceCapture capture(AnalysisRequest request);

    WorkspaceCapture capture(AnalysisRequest request, CancellationToken token);

    AnalysisAcceptance acceptAnalysis(WorkspaceCapture capture, AnalysisSnapshot snapshot);

    AnalysisSnapshot analyze(AnalysisRequest request, CancellationToken token);

    AnalysisSnapshot analyze(AnalysisRequest request, RunContext context, CancellationToken token);

    CompilationOutcome compile(WorkspaceCompileRequest request, CancellationToken token);

    CompilationOutcome compile(WorkspaceCompileRequest request, RunContext context,
            CancellationToken token);

    /**
     * The default delegates to compile with the same arguments and always returns an empty
     * capture, so callers must handle Optional.empty().
     */
    default WorkspaceCompilation compileCaptured(WorkspaceCompileRequest request, RunContext context,
            CancellationToken token) {
        return new WorkspaceCompilation(compile(request, context, token), Optional.empty());
    }

    WorkspaceMetrics metrics();

    /**
     * Redeclaring close without a checked exception lets try-with-resources use a Workspace
     * without catching Exception.
     */
    @Override
    void close();
}
