/*
 * Holds two display settings, a suppression flag and a visible-count cap that must be zero or
 * more.
 */
package guru.interlis.diagnostics;

/** Policy for which diagnostics are displayed. */
public record DiagnosticDisplayPolicy(boolean suppressDependentOnVisibleError, int maxVisible) {
  public DiagnosticDisplayPolicy {
    if (maxVisible < 0) {
      throw new IllegalArgumentException("maxVisible must be non-negative");
    }
  }

  /**
   * No suppression, and the largest int value as the cap.
   */
  public static DiagnosticDisplayPolicy all() {
    return new DiagnosticDisplayPolicy(false, Integer.MAX_VALUE);
  }
}
