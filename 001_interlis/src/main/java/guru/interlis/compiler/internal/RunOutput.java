/*
 * Bundles the analysis snapshot, closure, root selection and graph result of one run.
 */
package guru.interlis.compiler.internal;

import guru.interlis.compiler.AnalysisSnapshot;

record RunOutput(AnalysisSnapshot analysis, Closure closure, RootSelection roots, GraphBuilder.GraphResult graphResult) {}
