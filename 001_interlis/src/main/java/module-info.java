/**
 * Compiler module; reading it also gives consumers the model module through the transitive
 * requirement.
 */
module guru.interlis.compiler {
  requires transitive guru.interlis.model;
  requires org.antlr.antlr4.runtime;
  exports guru.interlis.compiler;
  exports guru.interlis.compiler.query;
  exports guru.interlis.syntax;
  exports guru.interlis.format;
}
