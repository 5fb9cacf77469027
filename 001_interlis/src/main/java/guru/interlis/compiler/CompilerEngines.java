/*
 * Static factory for engines: create() uses CompilerServices.defaults(), and the other overload
 * refuses null services before building a DefaultCompilerEngine.
 */
package guru.interlis.compiler;

import guru.interlis.compiler.internal.DefaultCompilerEngine;

import java.util.Objects;

public final class CompilerEngines {
  private CompilerEngines() {}

  public static CompilerEngine create() {
    return create(CompilerServices.defaults());
  }

  public static CompilerEngine create(final CompilerServices services) {
    return new DefaultCompilerEngine(Objects.requireNonNull(services, "services"));
  }
}
