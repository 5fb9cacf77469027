/*
 * Type node for coordinates built from one numeric type node per axis, with a multi-coordinate
 * flag and an optional reference system and rotation; the axes are its children.
 */
package guru.interlis.syntax;

import guru.interlis.model.CoordinateType;
import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record CoordinateTypeSyntax(SyntaxNodeId id, SourceRange range,
        int dimensions, List<NumericTypeSyntax> axes, boolean multiCoordinate,
        Optional<String> referenceSystem,
        Optional<CoordinateType.Rotation> rotation) implements TypeSyntax {
    public CoordinateTypeSyntax {
        Objects.requireNonNull(id, "id"); Objects.requireNonNull(range, "range");
        axes = List.copyOf(Objects.requireNonNull(axes, "axes"));
        // Dimensions must be 1 to 3 and must match the axis count: dimensions 2 with two axes
        // passes, while 2 with three axes, or 4 with four, throws.
        if (dimensions < 1 || dimensions > 3 || axes.size() != dimensions) throw new IllegalArgumentException("invalid coordinate syntax dimensions");
        referenceSystem = Objects.requireNonNull(referenceSystem, "referenceSystem");
        rotation = Objects.requireNonNull(rotation);
    }
    @Override public SyntaxKind kind() { return SyntaxKind.TYPE_COORDINATE; }
    @Override public List<SyntaxNode> children() { return List.copyOf(axes); }
}
