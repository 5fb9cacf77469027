/*
 * Completion candidates inside a "!!@" meta-attribute comment. Names are the keys already used in
 * the snapshot, from bound symbol headers and from the parsed metadata of every source, plus CRS,
 * the one key the compiler reads itself, when the declaration the comment attaches to has a
 * coordinate type. Values are the distinct texts already given for a key. Both lists are sorted.
 */
package guru.interlis.compiler.query;

import guru.interlis.compiler.AnalysisSnapshot;
import guru.interlis.model.CoordinateType;
import guru.interlis.model.Origin;
import guru.interlis.model.Symbol;
import guru.interlis.syntax.SyntaxSnapshot;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;

final class MetaAttributeCatalog {
  private MetaAttributeCatalog() {}

  static List<CompletionCandidate> names(AnalysisSnapshot snapshot, SyntaxSnapshot syntax, int commentEnd) {
    var keys = new TreeSet<String>();
    used(snapshot).forEach(entry -> keys.add(entry.getKey()));
    // Metadata binds to the declaration that follows the comment, so that declaration decides
    // whether a reference system fits.
    var graph = snapshot.semanticGraph();
    graph.symbols().stream()
        .filter(symbol -> symbol.origin() instanceof Origin.DeclaredOrigin declared
            && declared.range().source().equals(syntax.source().id())
            && declared.range().startOffset() >= commentEnd)
        .min(Comparator.comparingInt((Symbol symbol) -> symbol.origin() instanceof Origin.DeclaredOrigin declared
            ? declared.range().startOffset() : Integer.MAX_VALUE))
        .flatMap(symbol -> graph.effectiveType(symbol.id()))
        .flatMap(type -> graph.type(type.effectiveType()))
        .filter(CoordinateType.class::isInstance)
        .ifPresent(ignored -> keys.add("CRS"));
    return keys.stream()
        .map(key -> new CompletionCandidate(key, key, CompletionKind.KEYWORD, "meta-attribute"))
        .toList();
  }

  static List<CompletionCandidate> values(AnalysisSnapshot snapshot, SyntaxSnapshot syntax, int commentEnd, String name) {
    var texts = new TreeSet<String>();
    used(snapshot).filter(entry -> entry.getKey().equals(name)).forEach(entry -> texts.add(entry.getValue()));
    return texts.stream()
        .map(text -> new CompletionCandidate(text, text, CompletionKind.KEYWORD, "meta-attribute " + name))
        .toList();
  }

  /** Key and value text of every symbol header entry and every parsed metadata attribute. */
  private static Stream<Map.Entry<String, String>> used(AnalysisSnapshot snapshot) {
    var bound = snapshot.semanticGraph().symbols().stream()
        .flatMap(symbol -> symbol.header().metaAttributes().entries().stream())
        .map(entry -> Map.entry(entry.key(), entry.value().text()));
    var parsed = snapshot.syntaxSnapshots().values().stream()
        .flatMap(syntax -> syntax.metadata().values().stream())
        .flatMap(metadata -> metadata.attributes().stream())
        .map(attribute -> Map.entry(attribute.key(), attribute.text()));
    return Stream.concat(bound, parsed);
  }
}
