/*
 * Static factory that returns the ANTLR-based syntax service; the class itself cannot be
 * instantiated.
 */
package guru.interlis.syntax;

import guru.interlis.compiler.internal.antlr.AntlrSyntaxService;

public final class SyntaxServices {
  private SyntaxServices() {
  }

  public static SyntaxService create() {
    return new AntlrSyntaxService();
  }
}
