/*
 * Holds the observer, clock and run-context factory an engine uses; defaults() supplies a no-op
 * observer, the system clock and the default factory.
 */
package guru.interlis.compiler;

import guru.interlis.execution.ClockSource;
import guru.interlis.execution.RunContextFactory;
import guru.interlis.execution.RunObserver;

import java.util.Objects;

public record CompilerServices(
    RunObserver observer,
    ClockSource clock,
    RunContextFactory runContexts) {
  public CompilerServices {
    Objects.requireNonNull(observer, "observer");
    Objects.requireNonNull(clock, "clock");
    Objects.requireNonNull(runContexts, "runContexts");
  }

  public static CompilerServices defaults() {
    return new CompilerServices(RunObserver.noop(), ClockSource.system(), RunContextFactory.defaults());
  }
}
