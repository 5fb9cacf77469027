/*
 * Where cache events go inside this package. Both adapters drop an exception the consumer throws,
 * since observers only present what happened and must not change the outcome. publish takes two
 * arguments, so a one-argument lambda never matches this type in overload resolution.
 */
package guru.interlis.repository;

import guru.interlis.source.SourceId;

import java.util.function.Consumer;

interface CacheObservations {
  void publish(RepositoryCacheEvent event, SourceId source);

  /** Passes on only the event. */
  static CacheObservations legacy(Consumer<RepositoryCacheEvent> observer) {
    return (event, source) -> {
      try { observer.accept(event); } catch (RuntimeException ignored) { }
    };
  }

  /** Passes on the event with the source it concerns. */
  static CacheObservations detailed(Consumer<RepositoryCacheObservation> observer) {
    return (event, source) -> {
      try { observer.accept(new RepositoryCacheObservation(event, source)); } catch (RuntimeException ignored) { }
    };
  }
}
