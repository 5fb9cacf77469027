/*
 * Non-instantiable factory; each create call returns a new DefaultModelFormatter.
 */
package guru.interlis.format;

public final class ModelFormatters {
  private ModelFormatters() {}

  public static ModelFormatter create() {
    return new DefaultModelFormatter();
  }
}
