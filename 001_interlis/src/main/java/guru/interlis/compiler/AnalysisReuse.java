/*
 * Carries an optional earlier analysis and earlier per-source syntax snapshots for an analysis to
 * draw on; none() holds neither.
 */
package guru.interlis.compiler;

import guru.interlis.source.SourceId;
import guru.interlis.syntax.SyntaxSnapshot;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public record AnalysisReuse(
    Optional<AnalysisSnapshot> previousAnalysis,
    Map<SourceId, SyntaxSnapshot> previousSyntax) {
  public AnalysisReuse {
    previousAnalysis = Objects.requireNonNull(previousAnalysis, "previousAnalysis");
    // A LinkedHashMap copy keeps the caller's iteration order before the map is wrapped read-only.
    previousSyntax = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(previousSyntax, "previousSyntax")));
  }

  public static AnalysisReuse none() {
    return new AnalysisReuse(Optional.empty(), Map.of());
  }
}
