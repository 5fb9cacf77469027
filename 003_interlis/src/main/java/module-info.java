/**
 * Exports five packages to everyone and guru.interlis.model.internal only to
 * guru.interlis.compiler.
 */
module guru.interlis.model {
    exports guru.interlis.model;
    exports guru.interlis.model.query;
    exports guru.interlis.source;
    exports guru.interlis.diagnostics;
    exports guru.interlis.execution;
    exports guru.interlis.model.internal to guru.interlis.compiler;
}
