/** Transactional revised-input workspace owning source-set revisions and analysis acceptance. */
module guru.interlis.workspace {
    // Transitive requires make the compiler and model modules readable to every module that
    // requires this one.
    requires transitive guru.interlis.compiler;
    requires transitive guru.interlis.model;

    exports guru.interlis.workspace;
    exports guru.interlis.workspace.resolution;
}
