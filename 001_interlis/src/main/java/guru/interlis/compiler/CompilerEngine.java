/*
 * Entry points for analysis and compilation: analyze yields an AnalysisSnapshot and compile a
 * CompilationOutcome. Each has overloads that add an AnalysisReuse and then a RunContext, and all
 * of them take a CancellationToken.
 */
package guru.interlis.compiler;

import guru.interlis.execution.CancellationToken;
import guru.interlis.execution.RunContext;

public interface CompilerEngine {
  AnalysisSnapshot analyze(CompilationRequest request, CancellationToken cancellation);

  AnalysisSnapshot analyze(CompilationRequest request, AnalysisReuse reuse, CancellationToken cancellation);

  AnalysisSnapshot analyze(CompilationRequest request, AnalysisReuse reuse, RunContext runContext, CancellationToken cancellation);

  CompilationOutcome compile(CompilationRequest request, CancellationToken cancellation);

  CompilationOutcome compile(CompilationRequest request, AnalysisReuse reuse, CancellationToken cancellation);

  CompilationOutcome compile(CompilationRequest request, AnalysisReuse reuse, RunContext runContext, CancellationToken cancellation);
}
