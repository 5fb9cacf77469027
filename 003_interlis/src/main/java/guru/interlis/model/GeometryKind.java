/*
 * Kinds of geometry, pairing each line, surface and area form with its multi variant.
 */
package guru.interlis.model;

/** Geometry attribute kinds. */
public enum GeometryKind {
  POLYLINE,
  SURFACE,
  AREA,
  MULTIPOLYLINE,
  MULTISURFACE,
  MULTIAREA
}
