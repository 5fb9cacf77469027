/*
 * Receives every event a run emits; noop returns an observer that ignores them all.
 */
package guru.interlis.execution;

@FunctionalInterface public interface RunObserver {
  void onEvent(RunEvent event);
  static RunObserver noop() { return event -> {}; }
}
