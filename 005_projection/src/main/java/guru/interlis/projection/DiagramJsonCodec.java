/*
 * Writes a diagram document as one line of JSON. Every record component appears under its own
 * name, in declaration order; empty optionals are written as null, enums by name, snapshot,
 * symbol and source ids as strings, cardinalities as {lower, upper} with "*" for an unbounded
 * upper bound, and ranges with their UTF-16 offsets. Lists keep document order, while source
 * revisions are sorted by source id and modifiers by name, so equal documents give equal text.
 * Strings are escaped here, since no other escaper in the tree produces valid JSON.
 */
package guru.interlis.projection;

import guru.interlis.model.Cardinality;
import guru.interlis.model.CardinalityUpper;
import guru.interlis.model.SymbolRef;
import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Deterministic JSON form of {@link DiagramDocument}. */
public final class DiagramJsonCodec {

  /** Returns the document as JSON without a trailing line break. */
  public String encode(DiagramDocument document) {
    // Rejects a null document before any component is read, so no partial output is built.
    Objects.requireNonNull(document, "document");
    // Source revisions are a map whose iteration order is not fixed, so they are turned into a
    // list of {source, revision} objects sorted by the string value of each source id; two
    // documents with equal maps then encode to the same text.
    List<Object> revisions = new ArrayList<>();
    document.sourceRevisions().entrySet().stream()
        .sorted(Map.Entry.comparingByKey(Comparator.comparing(source -> source.value())))
        .forEach(entry -> revisions.add(object(
            "source", entry.getKey().value(), "revision", entry.getValue().value())));
    StringBuilder out = new StringBuilder();
    // Key order here is the declaration order of the document's components, because object keeps
    // insertion order; optional values are passed unwrapped and write turns an empty one into
    // null.
    write(out, object(
        "schemaVersion", document.schemaVersion(),
        "snapshotId", document.snapshotId().value(),
        "sourceRevisions", revisions,
        "inputKind", document.inputKind(),
        "completeness", document.completeness(),
        "selection", document.selection().stream().map(DiagramJsonCodec::symbol).toList(),
        "optionsFingerprint", document.optionsFingerprint(),
        "containers", document.containers().stream().map(DiagramJsonCodec::container).toList(),
        "nodes", document.nodes().stream().map(DiagramJsonCodec::node).toList(),
        "edges", document.edges().stream().map(DiagramJsonCodec::edge).toList(),
        "notices", document.notices().stream().map(DiagramJsonCodec::notice).toList()));
    return out.toString();
  }

  /**
   * Optional components are mapped with Optional.map, so an absent symbol or anchor stays empty
   * and is written as null rather than as an empty object.
   */
  private static Map<String, Object> container(DiagramContainer container) {
    return object("id", container.id(), "kind", container.kind(), "parentId", container.parentId(),
        "label", container.label(), "qualifiedName", container.qualifiedName(),
        "symbol", container.symbol().map(DiagramJsonCodec::symbol),
        "anchor", container.anchor().map(DiagramJsonCodec::anchor));
  }

  /**
   * Modifiers arrive as a set with no fixed iteration order, so their names are sorted; the test's
   * abstract Party gives ["ABSTRACT"].
   */
  private static Map<String, Object> node(DiagramNode node) {
    return object("id", node.id(), "kind", node.kind(), "containerId", node.containerId(),
        "label", node.label(), "qualifiedName", node.qualifiedName(), "status", node.status(),
        "symbol", node.symbol().map(DiagramJsonCodec::symbol),
        "compartments", node.compartments().stream().map(DiagramJsonCodec::compartment).toList(),
        "anchor", node.anchor().map(DiagramJsonCodec::anchor),
        "modifiers", node.modifiers().stream().map(Enum::name).sorted().toList());
  }

  private static Map<String, Object> compartment(DiagramCompartment compartment) {
    return object("id", compartment.id(), "kind", compartment.kind(),
        "members", compartment.members().stream().map(DiagramJsonCodec::member).toList());
  }

  /**
   * declaredSymbol and effectiveOwner are SymbolId values and are written as bare strings, whereas
   * SymbolRef values go through symbol and become {snapshot, symbol} objects.
   */
  private static Map<String, Object> member(DiagramMember member) {
    return object("id", member.id(), "kind", member.kind(), "label", member.label(),
        "typeLabel", member.typeLabel(), "cardinality", member.cardinality(),
        "declaredSymbol", member.declaredSymbol().value(),
        "effectiveOwner", member.effectiveOwner().value(), "inherited", member.inherited(),
        "overridden", member.overridden(), "anchor", member.anchor().map(DiagramJsonCodec::anchor));
  }

  private static Map<String, Object> edge(DiagramEdge edge) {
    return object("id", edge.id(), "kind", edge.kind(), "source", endpoint(edge.source()),
        "target", endpoint(edge.target()), "origin", edge.origin().map(DiagramJsonCodec::symbol),
        "sourceEnd", end(edge.sourceEnd()), "targetEnd", end(edge.targetEnd()),
        "label", edge.label(), "anchor", edge.anchor().map(DiagramJsonCodec::anchor));
  }

  /**
   * An endpoint without a member gives "memberId":null.
   */
  private static Map<String, Object> endpoint(DiagramEndpoint endpoint) {
    return object("elementId", endpoint.elementId(), "memberId", endpoint.memberId());
  }

  private static Map<String, Object> end(DiagramEdgeEnd end) {
    return object("roleName", end.roleName(),
        "cardinality", end.cardinality().map(DiagramJsonCodec::cardinality),
        "aggregation", end.aggregation());
  }

  /**
   * Only a Finite upper bound is written as a number; any other upper bound becomes "*". For
   * example, {0..*} gives {"lower":0,"upper":"*"} and {1} gives {"lower":1,"upper":1}.
   */
  private static Map<String, Object> cardinality(Cardinality cardinality) {
    return object("lower", cardinality.lower(), "upper",
        cardinality.upper() instanceof CardinalityUpper.Finite finite ? finite.value() : "*");
  }

  /**
   * The arguments list is handed to write unchanged, so each element is encoded by its runtime
   * type.
   */
  private static Map<String, Object> notice(ProjectionNotice notice) {
    return object("code", notice.code(), "severity", notice.severity(),
        "messageKey", notice.messageKey(), "arguments", notice.arguments(),
        "symbol", notice.symbol().map(DiagramJsonCodec::symbol),
        "range", notice.range().map(DiagramJsonCodec::range));
  }

  private static Map<String, Object> symbol(SymbolRef ref) {
    return object("snapshot", ref.snapshot().value(), "symbol", ref.symbol().value());
  }

  /**
   * nameRange is required and always written as an object, while declarationRange may be null.
   */
  private static Map<String, Object> anchor(SourceAnchor anchor) {
    return object("snapshotId", anchor.snapshotId().value(), "nameRange", range(anchor.nameRange()),
        "declarationRange", anchor.declarationRange().map(DiagramJsonCodec::range));
  }

  private static Map<String, Object> range(SourceRange range) {
    return object("source", range.source().value(), "revision", range.revision().value(),
        "startOffset", range.startOffset(), "endOffset", range.endOffset());
  }

  /** Pairs alternate key and value; the map keeps that order and, unlike Map.of, allows null. */
  private static Map<String, Object> object(Object... pairs) {
    // A LinkedHashMap keeps the order in which the pairs are given and accepts null values, which
    // the Optional-bearing components need.
    Map<String, Object> map = new LinkedHashMap<>();
    // Pairs must have an even length with a String at each even index; an odd count throws when
    // reading pairs[i + 1], and a non-String key fails the cast.
    for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
    return map;
  }

  private static void write(StringBuilder out, Object value) {
    // The case order matters: null must be matched explicitly, Optional is unwrapped before any
    // other test, and Enum must come before default so that constants are written by name rather
    // than by toString.
    switch (value) {
      case null -> out.append("null");
      // Recursion means an empty Optional becomes null and a present one is encoded as its
      // content.
      case Optional<?> optional -> write(out, optional.orElse(null));
      case Map<?, ?> map -> {
        out.append('{');
        String separator = "";
        // The separator starts empty and becomes a comma after the first entry, so no leading or
        // trailing comma appears.
        for (Map.Entry<?, ?> entry : map.entrySet()) {
          out.append(separator);
          // Keys are cast to String; every map written here comes from object, whose keys are all
          // strings.
          string(out, (String) entry.getKey());
          out.append(':');
          write(out, entry.getValue());
          separator = ",";
        }
        out.append('}');
      }
      case List<?> list -> {
        out.append('[');
        for (int i = 0; i < list.size(); i++) {
          if (i > 0) out.append(',');
          write(out, list.get(i));
        }
        out.append(']');
      }
      // Numbers are appended unquoted through their toString, so Integer 0 gives 0.
      case Number number -> out.append(number);
      case Boolean flag -> out.append(flag);
      case Enum<?> constant -> string(out, constant.name());
      // Strings and every other type, such as ids, land here and are quoted and escaped.
      default -> string(out, value.toString());
    }
  }

  /**
   * Escapes quotes, backslashes and every control character, and also the line and paragraph
   * separators and lone surrogates, as \\uXXXX, so the text stays valid JSON and one line long.
   */
  private static void string(StringBuilder out, String value) {
    out.append('"');
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      boolean paired = Character.isHighSurrogate(c)
          ? i + 1 < value.length() && Character.isLowSurrogate(value.charAt(i + 1))
          : Character.isLowSurrogate(c) && i > 0 && Character.isHighSurrogate(value.charAt(i - 1));
      if (c == '"' || c == '\\') out.append('\\').append(c);
      else if (c < 0x20 || c == 0x2028 || c == 0x2029 || (Character.isSurrogate(c) && !paired))
        out.append(String.format("\\u%04x", (int) c));
      else out.append(c);
    }
    out.append('"');
  }
}
