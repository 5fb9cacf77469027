/*
 * Type descriptor of kind GEOMETRY that describes a geometry by its kind, its line form symbols,
 * an optional vertex domain and line attributes, a directed flag, a without-overlaps flag and an
 * optional overlap tolerance.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Geometry type with its line forms and optional overlap tolerance. */
public record GeometryType(
    TypeId id,
    Origin origin,
    GeometryKind geometryKind,
    List<SymbolId> lineForms,
    Optional<SymbolId> vertexDomain,
    Optional<SymbolId> lineAttributes,
    boolean directed,
    boolean withoutOverlaps,
    Optional<GeometryType.Tolerance> overlap)
    implements TypeDescriptor {

  /**
   * An overlap tolerance is either an explicit decimal value or a TrackWidth naming a coordinate
   * domain; the sealed interface lets callers switch over just these two.
   */
  public sealed interface Tolerance permits Explicit, TrackWidth {}
  public record Explicit(DecimalLiteral value) implements Tolerance {
    public Explicit {
      java.util.Objects.requireNonNull(value);
    }
  }
  public record TrackWidth(SymbolId coordinateDomain) implements Tolerance {
    public TrackWidth {
      java.util.Objects.requireNonNull(coordinateDomain);
    }
  }

  public GeometryType {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(origin, "origin");
    Objects.requireNonNull(geometryKind, "geometryKind");
    // LineForms is copied without a named null check, so a null list throws from List.copyOf.
    lineForms = List.copyOf(lineForms);
    vertexDomain = Objects.requireNonNull(vertexDomain, "vertexDomain");
    lineAttributes = Objects.requireNonNull(lineAttributes, "lineAttributes");
    overlap = Objects.requireNonNull(overlap);
  }

  @Override
  public TypeKind kind() {
    return TypeKind.GEOMETRY;
  }
}
