/*
 * Computes code-completion candidates at a cursor from an analysis snapshot. It takes the
 * identifier token under the cursor as the replacement range and the innermost enclosing
 * declaration as the scope, then checks whether a dotted qualifier precedes the cursor.
 * Unqualified completion offers the symbols visible from the scope plus the keywords of the
 * language version. Qualified completion resolves the dotted path one segment at a time and offers
 * the members of the final target; for an attribute or role with no members, it offers the members
 * common to all of its target types. Every stage checks the cancellation token, and the result is
 * marked incomplete whenever scope, qualifier, coverage or syntax is uncertain.
 */
package guru.interlis.compiler.query;

import guru.interlis.compiler.AnalysisSnapshot;
import guru.interlis.compiler.internal.antlr.LanguageProfile;
import guru.interlis.diagnostics.Severity;
import guru.interlis.execution.CancellationToken;
import guru.interlis.model.AttributeSymbol;
import guru.interlis.model.CollectionType;
import guru.interlis.model.DomainReferenceType;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.NamePrefix;
import guru.interlis.model.NameReference;
import guru.interlis.model.Origin;
import guru.interlis.model.ReferenceSegment;
import guru.interlis.model.ReferenceType;
import guru.interlis.model.RoleSymbol;
import guru.interlis.model.ScopeId;
import guru.interlis.model.ScopeRef;
import guru.interlis.model.StructureValueType;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.SymbolRef;
import guru.interlis.model.TypeId;
import guru.interlis.source.SourceRange;
import guru.interlis.syntax.SyntaxSnapshot;
import guru.interlis.syntax.SyntaxToken;
import guru.interlis.syntax.TokenKind;
import guru.interlis.syntax.TriviaSpan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

final class CompletionQueries {
  private CompletionQueries() {}

  /**
   * Symbol candidates are added before keywords, and the combined list is then cut to
   * query.limit(); if the cut drops anything, the result is marked incomplete.
   */
  static CompletionResult complete(
      AnalysisSnapshot snapshot, CompletionQuery query, CancellationToken token) {
    Objects.requireNonNull(snapshot, "snapshot");
    token.throwIfCancellationRequested();
    Optional<SyntaxSnapshot> syntax = snapshot.syntaxSnapshot(query.cursor().source());
    // The containment test is inclusive at both ends, so a cursor right after "Ab" (cursor offset
    // equal to the token's endOffset) still replaces "Ab". If no identifier contains the cursor,
    // the bare cursor range is replaced instead.
    SourceRange replacement =
        syntax.stream()
            .flatMap(value -> value.tokens().stream())
            .filter(value -> value.kind() == TokenKind.IDENTIFIER)
            .map(SyntaxToken::range)
            .filter(
                range ->
                    range.startOffset() <= query.cursor().startOffset()
                        && query.cursor().startOffset() <= range.endOffset())
            .findFirst()
            .orElse(query.cursor());
    // Null when the cursor lies inside no declaration; in that case no symbol candidates are
    // produced and the result is always incomplete.
    Symbol scope = completionScope(snapshot, query.cursor());
    CompletionQualifier qualifier =
        completionQualifier(snapshot, query.cursor(), replacement, scope, token);
    ArrayList<CompletionCandidate> candidates = new ArrayList<>();
    if (scope != null) {
      // Qualified completion uses only the resolved members. Otherwise the visible-symbol query is
      // asked for the prefix. An unknown answer from either source becomes an empty list rather
      // than an error.
      List<SymbolRef> visible =
          qualifier.qualified()
              ? qualifier.members()
              : snapshot
                  .queries()
                  .visibleSymbols(
                      new ScopeRef(snapshot.snapshotId(), ScopeId.forOwner(scope.id())),
                      query.prefix())
                  .known()
                  .orElse(List.of());
      for (SymbolRef reference : visible) {
        token.throwIfCancellationRequested();
        Symbol symbol = snapshot.semanticGraph().symbol(reference.symbol()).orElseThrow();
        // The prefix test is repeated because qualified members are not prefix-filtered. It is
        // case-sensitive. UNSUPPORTED symbols must be skipped here because kind(Symbol) throws for
        // them.
        if (symbol.kind() == SymbolKind.UNSUPPORTED
            || !symbol.name().value().startsWith(query.prefix().value())) {
          continue;
        }
        candidates.add(
            new CompletionCandidate(
                symbol.name().value(), symbol.name().value(), kind(symbol), symbol.kind().name()));
      }
    }
    // Keyword candidates use the scope's language version, or the version detected by the syntax
    // snapshot when there is no scope; with neither, no keywords are offered.
    Optional<LanguageVersion> language =
        scope == null
            ? syntax.flatMap(value -> value.language().version())
            : Optional.of(scope.languageVersion());
    // Keywords are offered only when no qualifier precedes the cursor. They are sorted
    // alphabetically, and their detail is "syntax/" followed by the version literal.
    if (!qualifier.qualified()) {
      language.ifPresent(
          version ->
              LanguageProfile.keywords(version).stream()
                  .filter(word -> word.startsWith(query.prefix().value()))
                  .sorted()
                  .forEach(
                      word -> {
                        token.throwIfCancellationRequested();
                        candidates.add(
                            new CompletionCandidate(
                                word,
                                word,
                                CompletionKind.KEYWORD,
                                "syntax/" + version.literal()));
                      }));
    }
    // Any of these conditions makes the result incomplete: the limit truncated the list, there is
    // no scope, the qualifier was unresolved, the snapshot has incomplete coverage, or the source
    // has a syntax error.
    boolean incomplete =
        candidates.size() > query.limit()
            || scope == null
            || !qualifier.complete()
            || !snapshot.coverage().incompleteEntries().isEmpty()
            || syntax.stream()
                .flatMap(value -> value.diagnostics().stream())
                .anyMatch(diagnostic -> diagnostic.severity() == Severity.ERROR);
    return new CompletionResult(
        candidates.stream().limit(query.limit()).toList(),
        replacement,
        incomplete,
        snapshot.snapshotId());
  }

  /**
   * qualified means the cursor follows a dot; members lists its candidates; complete is false when
   * the path could not be resolved to one target.
   */
  private record CompletionQualifier(boolean qualified, List<SymbolRef> members, boolean complete) {
    CompletionQualifier {
      members = List.copyOf(members);
    }
  }

  /**
   * First tries a name reference the semantic graph already resolved at the replacement start.
   * Failing that, it rebuilds the qualifier path from the tokens before the replacement range.
   */
  private static CompletionQualifier completionQualifier(
      AnalysisSnapshot snapshot,
      SourceRange cursor,
      SourceRange replacement,
      Symbol scope,
      CancellationToken token) {
    Optional<SyntaxSnapshot> syntax = snapshot.syntaxSnapshot(cursor.source());
    if (syntax.isEmpty()) return new CompletionQualifier(false, List.of(), true);
    // Tokens whose range equals a trivia span are ignored, so they cannot hide a preceding dot.
    Set<SourceRange> trivia =
        syntax.get().trivia().stream().map(TriviaSpan::range).collect(Collectors.toSet());
    List<SyntaxToken> before =
        syntax.get().tokens().stream()
            .filter(
                value ->
                    value.kind() != TokenKind.EOF
                        && value.range().endOffset() <= replacement.startOffset()
                        && !trivia.contains(value.range()))
            .toList();
    // With no earlier token, or a last token other than ".", completion is unqualified but still
    // complete.
    if (before.isEmpty() || !before.getLast().text().equals(".")) {
      return new CompletionQualifier(false, List.of(), true);
    }
    // For "M.T.C" with the cursor on C, segment 2 starts at the replacement start, and the
    // resolved target of segment 1 (T) supplies the members.
    for (NameReference reference : snapshot.semanticGraph().references()) {
      if (!reference.range().source().equals(cursor.source())) continue;
      for (int i = 1; i < reference.segments().size(); i++) {
        ReferenceSegment segment = reference.segments().get(i);
        if (segment.range().startOffset() != replacement.startOffset()
            || reference.segments().get(i - 1).target().isEmpty()) continue;
        SymbolRef target =
            new SymbolRef(
                snapshot.snapshotId(), reference.segments().get(i - 1).target().orElseThrow());
        return new CompletionQualifier(true, completionMembers(snapshot, target, token), true);
      }
    }
    // Walk back over "Name.Name." to collect the qualifier path before the cursor.
    ArrayList<String> parts = new ArrayList<>();
    // The last token is ".", so the name sits at size()-2, and the walk steps back in pairs. For
    // tokens [A, ., B, .], i=2 takes B, then i=0 takes A and stops, giving [A, B]. "INTERLIS" is
    // accepted even though it is not an IDENTIFIER token.
    for (int i = before.size() - 2; i >= 0; i -= 2) {
      SyntaxToken segment = before.get(i);
      if (segment.kind() != TokenKind.IDENTIFIER && !segment.text().equals("INTERLIS")) break;
      parts.addFirst(segment.text());
      if (i < 2 || !before.get(i - 1).text().equals(".")) break;
    }
    // A dot without a name before it, or a missing scope, yields a qualified but empty and
    // incomplete answer.
    if (parts.isEmpty() || scope == null) return new CompletionQualifier(true, List.of(), false);
    List<SymbolRef> choices;
    // "INTERLIS" stands for the top-level predefined symbols of the scope's language version.
    // "INTERLIS." alone lists them all. Otherwise the next part is matched among them and INTERLIS
    // is dropped, so the loop below continues after that part.
    if (parts.getFirst().equals("INTERLIS")) {
      choices =
          snapshot.semanticGraph().symbols().stream()
              .filter(
                  symbol ->
                      symbol.origin() instanceof Origin.PredefinedOrigin
                          && symbol.owner().isEmpty()
                          && symbol.languageVersion() == scope.languageVersion())
              .map(symbol -> new SymbolRef(snapshot.snapshotId(), symbol.id()))
              .toList();
      if (parts.size() == 1) return new CompletionQualifier(true, choices, true);
      choices = exactCompletionName(snapshot, choices, parts.get(1));
      parts = new ArrayList<>(parts.subList(1, parts.size()));
    } else {
      // The first part is looked up among the visible symbols, using the part as prefix, then
      // narrowed to exact matches.
      choices =
          exactCompletionName(
              snapshot,
              snapshot
                  .queries()
                  .visibleSymbols(
                      new ScopeRef(snapshot.snapshotId(), ScopeId.forOwner(scope.id())),
                      new NamePrefix(parts.getFirst()))
                  .known()
                  .orElse(List.of()),
              parts.getFirst());
    }
    // Each further part needs exactly one match for the previous part; zero or several matches end
    // with an empty, incomplete answer.
    for (int i = 1; i < parts.size(); i++) {
      if (choices.size() != 1) return new CompletionQualifier(true, List.of(), false);
      choices =
          exactCompletionName(
              snapshot, completionMembers(snapshot, choices.getFirst(), token), parts.get(i));
    }
    return choices.size() == 1
        ? new CompletionQualifier(true, completionMembers(snapshot, choices.getFirst(), token), true)
        : new CompletionQualifier(true, List.of(), false);
  }

  /**
   * The name match is exact and case-sensitive, and only kinds listed below may act as a path
   * segment; for example, a FUNCTION or UNIT with the same name is dropped.
   */
  private static List<SymbolRef> exactCompletionName(
      AnalysisSnapshot snapshot, List<SymbolRef> choices, String name) {
    return choices.stream()
        .filter(
            ref ->
                snapshot.semanticGraph().symbol(ref.symbol()).orElseThrow().name().value().equals(name))
        .filter(
            ref ->
                switch (snapshot.semanticGraph().symbol(ref.symbol()).orElseThrow().kind()) {
                  case MODEL,
                      TOPIC,
                      CLASS,
                      STRUCTURE,
                      ASSOCIATION,
                      VIEW,
                      DOMAIN,
                      ATTRIBUTE,
                      ROLE,
                      VIEW_BASE -> true;
                  default -> false;
                })
        .toList();
  }

  /**
   * Direct members are returned unless the target is an attribute or role with none. In that case
   * the members are taken from the target's roots: a role's target roots, or the roots derived
   * from an attribute's effective type.
   */
  private static List<SymbolRef> completionMembers(
      AnalysisSnapshot snapshot, SymbolRef target, CancellationToken token) {
    token.throwIfCancellationRequested();
    List<SymbolRef> direct = snapshot.queries().membersOf(target).known().orElse(List.of());
    Symbol symbol = snapshot.semanticGraph().symbol(target.symbol()).orElseThrow();
    if (!(symbol instanceof AttributeSymbol) && !(symbol instanceof RoleSymbol)) return direct;
    if (!direct.isEmpty()) return direct;
    List<SymbolId> roots =
        switch (symbol) {
          case RoleSymbol role -> role.targetRoots();
          default ->
              snapshot
                  .queries()
                  .effectiveType(target)
                  .known()
                  .map(
                      type ->
                          completionTypeRoots(snapshot, type.effectiveType(), new HashSet<>()))
                  .orElse(List.of());
        };
    // Keep only the members whose names all target roots share.
    List<SymbolRef> common = null;
    // Only attributes, roles and enum elements are kept, intersected by name across all roots, and
    // the references come from the first root. Roots {a, b} and {b, c} give [b] from the first
    // root.
    for (SymbolId root : roots) {
      token.throwIfCancellationRequested();
      List<SymbolRef> members =
          snapshot.queries().membersOf(new SymbolRef(snapshot.snapshotId(), root)).known().orElse(List.of())
              .stream()
              .filter(
                  ref ->
                      Set.of(SymbolKind.ATTRIBUTE, SymbolKind.ROLE, SymbolKind.ENUM_ELEMENT)
                          .contains(snapshot.semanticGraph().symbol(ref.symbol()).orElseThrow().kind()))
              .toList();
      if (common == null) {
        common = members;
      } else {
        Set<String> names =
            members.stream()
                .map(ref -> snapshot.semanticGraph().symbol(ref.symbol()).orElseThrow().name().value())
                .collect(Collectors.toSet());
        common =
            common.stream()
                .filter(
                    ref ->
                        names.contains(
                            snapshot.semanticGraph().symbol(ref.symbol()).orElseThrow().name().value()))
                .toList();
      }
    }
    // Null here means there were no roots, so there are no members.
    return common == null ? List.of() : common;
  }

  /**
   * The seen set stops cycles by returning nothing for a type already visited. Collections unwrap
   * to their element type, and domain references follow the declared type of the target domain.
   */
  private static List<SymbolId> completionTypeRoots(
      AnalysisSnapshot snapshot, TypeId id, Set<TypeId> seen) {
    if (!seen.add(id)) return List.of();
    return switch (snapshot.semanticGraph().type(id).orElse(null)) {
      case StructureValueType value -> value.targetRoots();
      case ReferenceType value -> value.targetRoots();
      case CollectionType value -> completionTypeRoots(snapshot, value.elementType(), seen);
      case DomainReferenceType value ->
          snapshot
              .semanticGraph()
              .declaredType(value.targetDomain())
              .map(next -> completionTypeRoots(snapshot, next, seen))
              .orElse(List.of());
      // A type id missing from the graph arrives as null and, like any other type kind, has no
      // roots.
      case null, default -> List.of();
    };
  }

  /**
   * Picks the smallest declared range in the cursor's source that fully contains the cursor, which
   * is the innermost enclosing declaration of a scope-forming kind. Predefined symbols are never
   * chosen.
   */
  private static Symbol completionScope(AnalysisSnapshot snapshot, SourceRange cursor) {
    return snapshot.semanticGraph().symbols().stream()
        .filter(
            symbol ->
                switch (symbol.kind()) {
                  case MODEL, TOPIC, CLASS, STRUCTURE, ASSOCIATION, VIEW, DOMAIN, GRAPHIC, FUNCTION ->
                      true;
                  default -> false;
                })
        .filter(
            symbol ->
                symbol.origin() instanceof Origin.DeclaredOrigin declared
                    && declared.range().source().equals(cursor.source())
                    && declared.range().startOffset() <= cursor.startOffset()
                    && cursor.endOffset() <= declared.range().endOffset())
        .min(
            Comparator.comparingInt(
                symbol -> ((Origin.DeclaredOrigin) symbol.origin()).range().length()))
        .orElse(null);
  }

  /**
   * Maps every symbol kind one-to-one to a completion kind. UNSUPPORTED throws, so callers must
   * filter such symbols out first.
   */
  private static CompletionKind kind(Symbol symbol) {
    return switch (symbol.kind()) {
      case MODEL -> CompletionKind.MODEL;
      case TOPIC -> CompletionKind.TOPIC;
      case CLASS -> CompletionKind.CLASS;
      case STRUCTURE -> CompletionKind.STRUCTURE;
      case ASSOCIATION -> CompletionKind.ASSOCIATION;
      case VIEW -> CompletionKind.VIEW;
      case DOMAIN -> CompletionKind.DOMAIN;
      case ATTRIBUTE -> CompletionKind.ATTRIBUTE;
      case ROLE -> CompletionKind.ROLE;
      case VIEW_BASE -> CompletionKind.VIEW_BASE;
      case GRAPHIC -> CompletionKind.GRAPHIC;
      case FUNCTION -> CompletionKind.FUNCTION;
      case PARAMETER -> CompletionKind.PARAMETER;
      case DRAWING_RULE -> CompletionKind.DRAWING_RULE;
      case LINE_FORM -> CompletionKind.LINE_FORM;
      case METADATA_BASKET -> CompletionKind.METADATA_BASKET;
      case METAOBJECT -> CompletionKind.METAOBJECT;
      case CONSTRAINT -> CompletionKind.CONSTRAINT;
      case UNIT -> CompletionKind.UNIT;
      case CONTEXT -> CompletionKind.CONTEXT;
      case ENUM_ELEMENT -> CompletionKind.ENUM_ELEMENT;
      case UNSUPPORTED ->
          throw new IllegalArgumentException("unsupported declarations have no semantic completion kind");
    };
  }
}
