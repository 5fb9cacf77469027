/*
 * Answers editor queries by scanning one analysis snapshot's semantic graph and syntax tokens,
 * with symbolAt as the shared lookup that definition, hover and prepareRename build on. Lookup
 * tries declaration names first, then reference segments, then the name repeated after a closing
 * END. References and rename gather every segment bound to a symbol; rename adds the declaration
 * and closing names, then checks source revisions and the current text before returning edits.
 * Both rename steps refuse to work while referenceCoverageComplete is false. The class keeps no
 * state, so every call reads only its arguments.
 */
package guru.interlis.compiler.query;

import guru.interlis.compiler.AnalysisSnapshot;
import guru.interlis.compiler.internal.DeclarationNamespaces;
import guru.interlis.compiler.internal.antlr.LanguageProfile;
import guru.interlis.diagnostics.Severity;
import guru.interlis.execution.CancellationToken;
import guru.interlis.model.BindingResolution;
import guru.interlis.model.FunctionSymbol;
import guru.interlis.model.NameReference;
import guru.interlis.model.Origin;
import guru.interlis.model.ReferenceId;
import guru.interlis.model.ReferenceSegment;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.model.SymbolRef;
import guru.interlis.model.SyntheticReason;
import guru.interlis.model.UnresolvedReason;
import guru.interlis.model.query.QueryResult;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRange;
import guru.interlis.source.SourceRevision;
import guru.interlis.source.SourceText;
import guru.interlis.source.TextEdit;
import guru.interlis.syntax.SyntaxSnapshot;
import guru.interlis.syntax.SyntaxToken;
import guru.interlis.syntax.TokenKind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Package-private; callers reach it through LanguageQueries.create.
 */
final class LanguageQueryService implements LanguageQueries {
    @Override
    public QueryResult<SymbolRef> symbolAt(AnalysisSnapshot snapshot, SourceRange cursor, CancellationToken token) {
        Objects.requireNonNull(snapshot, "snapshot");
        // The cursor is validated before the cancellation check, so a bad cursor throws
        // IllegalArgumentException even when the token is already cancelled.
        validateCursor(snapshot, cursor);
        token.throwIfCancellationRequested();
        Symbol match = null;
        for (Symbol symbol : snapshot.semanticGraph().symbols()) {
            // A declaration matches only when its name range is exactly as long as the name text;
            // among matches the narrowest name range wins. Because contains treats the end as
            // inclusive, a cursor at offset 14 still hits a name "Road" spanning offsets 10 to 14.
            if (symbol.nameRange().filter(r -> contains(r, cursor)).filter(r -> r.length() == symbol.name().value().length()).isPresent()
                && (match == null || width(symbol) < width(match)))
                match = symbol;
        }
        if (match != null) return new QueryResult.Known<>(new SymbolRef(snapshot.snapshotId(), match.id()));
        // Second pass over reference segments: the first segment that contains the cursor decides
        // the result, and later overlapping segments are never consulted.
        for (NameReference reference : snapshot.semanticGraph().references())
            for (ReferenceSegment segment : reference.segments()) {
                if (!contains(segment.range(), cursor)) continue;
                if (segment.target().isPresent()) return new QueryResult.Known<>(new SymbolRef(snapshot.snapshotId(), segment.target().orElseThrow()));
                // A segment without its own target takes its outcome from the whole reference's
                // resolution. A reference that is bound overall but has no target on this segment
                // is reported as NAME_NOT_FOUND with no candidates.
                return switch (reference.resolution()) {
                    case BindingResolution.UnresolvedTarget unresolved -> new QueryResult.Unresolved<>(unresolved.reason(), unresolved.candidates().stream().map(id -> new SymbolRef(snapshot.snapshotId(), id)).toList());
                    case BindingResolution.InvalidTarget invalid -> new QueryResult.Invalid<>(invalid.diagnosticIds());
                    case BindingResolution.NotAnalyzedTarget not -> new QueryResult.NotAnalyzed<>(not.reason());
                    case BindingResolution.BoundTarget ignored -> new QueryResult.Unresolved<>(UnresolvedReason.NAME_NOT_FOUND, List.of());
                };
            }
        // Last resort: the name repeated after END at the close of a declaration also identifies
        // that declaration.
        for (Symbol symbol : snapshot.semanticGraph().symbols()) {
            if (closingName(snapshot, symbol).filter(r -> contains(r, cursor)).isPresent())
                return new QueryResult.Known<>(new SymbolRef(snapshot.snapshotId(), symbol.id()));
        }
        return new QueryResult.Unresolved<>(UnresolvedReason.NAME_NOT_FOUND, List.of());
    }

    @Override
    public QueryResult<DefinitionTarget> definition(AnalysisSnapshot snapshot, SourceRange cursor, CancellationToken token) {
        QueryResult<SymbolRef> symbol = symbolAt(snapshot, cursor, token);
        // A known reference that the graph cannot look up yields UNKNOWN_ID instead of an
        // exception. Without a name range the cursor stands in for it, and the declaration range
        // is the declared origin's range, falling back to the name range.
        if (symbol instanceof QueryResult.Known<SymbolRef> known) {
            Symbol resolved = snapshot.semanticGraph().symbol(known.value().symbol()).orElse(null);
            if (resolved == null) return new QueryResult.Unresolved<>(UnresolvedReason.UNKNOWN_ID, List.of());
            SourceRange nameRange = resolved.nameRange().orElse(cursor);
            SourceRange declarationRange = resolved.origin() instanceof Origin.DeclaredOrigin declared ? declared.range() : nameRange;
            return new QueryResult.Known<>(new DefinitionTarget(known.value(), declarationRange, nameRange, resolved.origin()));
        }
        // Only non-Known results reach this line; the lambda gives any mapped target a
        // cursor-sized range and a MISSING_REFERENCE synthetic origin.
        return symbol.map(ref -> new DefinitionTarget(ref, cursor, cursor, new Origin.SyntheticOrigin(SyntheticReason.MISSING_REFERENCE, Optional.of(cursor))));
    }

    @Override
    public QueryResult<HoverInfo> hover(AnalysisSnapshot snapshot, SourceRange cursor, CancellationToken token) {
        QueryResult<SymbolRef> symbol = symbolAt(snapshot, cursor, token);
        if (symbol instanceof QueryResult.Known<SymbolRef> known) {
            Symbol resolved = snapshot.semanticGraph().symbol(known.value().symbol()).orElseThrow();
            // The type part is the declared type's kind name when declaredType reports it as
            // known, otherwise the symbol's own kind name, so the signature reads kind, name, a
            // colon and that type.
            String type = snapshot.queries().declaredType(known.value()).known().map(t -> t.kind().name()).orElse(resolved.kind().name());
            String signature = resolved.kind() + " " + resolved.name().value() + " : " + type;
            return new QueryResult.Known<>(new HoverInfo(known.value(), signature, hoverDocumentation(resolved), resolved.nameRange().orElse(cursor)));
        }
        // Each non-Known case is rebuilt because the type parameter changes from SymbolRef to
        // HoverInfo; the Known case has already returned above and cannot occur here.
        return switch (symbol) {
            case QueryResult.Unresolved<SymbolRef> unresolved -> new QueryResult.Unresolved<>(unresolved.reason(), unresolved.candidates());
            case QueryResult.Invalid<SymbolRef> invalid -> new QueryResult.Invalid<>(invalid.diagnosticIds());
            case QueryResult.NotAnalyzed<SymbolRef> not -> new QueryResult.NotAnalyzed<>(not.reason());
            case QueryResult.Known<SymbolRef> ignored -> throw new IllegalStateException();
        };
    }

    @Override
    public CompletionResult complete(AnalysisSnapshot snapshot, CompletionQuery query, CancellationToken token) {
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(token, "token");
        // Completion applies the same cursor rules as the other queries before handing off to
        // CompletionQueries.
        validateCursor(snapshot, query.cursor());
        return CompletionQueries.complete(snapshot, query, token);
    }

    @Override
    public ReferenceResult references(AnalysisSnapshot snapshot, SymbolRef symbol, ReferenceOptions options, CancellationToken token) {
        Objects.requireNonNull(snapshot, "snapshot");
        token.throwIfCancellationRequested();
        List<ReferenceOccurrence> occurrences = new ArrayList<>();
        snapshot.queries().symbol(symbol);
        // Every segment bound to the symbol counts, including segments inside qualified names;
        // cancellation is checked once per reference.
        for (NameReference reference : snapshot.semanticGraph().references()) {
            token.throwIfCancellationRequested();
            for (ReferenceSegment segment : reference.segments())
                if (segment.target().filter(symbol.symbol()::equals).isPresent())
                    occurrences.add(new ReferenceOccurrence(segment.range(), reference.id()));
        }
        // The declaration name is added under a ReferenceId built from "declaration-" and the
        // symbol id value, and is left out when the symbol has no name range.
        if (options.includeDeclaration())
            snapshot.semanticGraph().symbol(symbol.symbol()).flatMap(Symbol::nameRange)
                .ifPresent(range -> occurrences.add(new ReferenceOccurrence(range, new ReferenceId("declaration-" + symbol.symbol().value()))));
        // Sorting by source id text, then start offset, then end offset makes the output order
        // independent of the graph's iteration order.
        occurrences.sort(Comparator.comparing((ReferenceOccurrence occurrence) -> occurrence.range().source().value())
            .thenComparingInt(occurrence -> occurrence.range().startOffset())
            .thenComparingInt(occurrence -> occurrence.range().endOffset()));
        // The coverage flag tells the caller whether the list may miss occurrences because
        // analysis was incomplete or had errors.
        return new ReferenceResult(occurrences, referenceCoverageComplete(snapshot), snapshot.snapshotId());
    }

    /**
     * Joins header documentation and a function's explanation with a blank line; when one side is
     * empty only the other is returned, and non-function symbols get the header text alone.
     */
    private static String hoverDocumentation(Symbol symbol) {
        String documentation = symbol.header().documentation().text();
        if (symbol instanceof FunctionSymbol function && !function.explanation().isEmpty())
            return documentation.isEmpty() ? function.explanation().text()
                                           : documentation + "\n\n" + function.explanation().text();
        return documentation;
    }

    @Override
    public RenamePreparation prepareRename(AnalysisSnapshot snapshot, SourceRange cursor, CancellationToken token) {
        QueryResult<SymbolRef> symbol = symbolAt(snapshot, cursor, token);
        // The checks run in a fixed order and the first failure gives the reason: coverage, then
        // an editable declaration name, then an occurrence under the cursor.
        if (symbol instanceof QueryResult.Known<SymbolRef> known) {
            if (!referenceCoverageComplete(snapshot))
                return RenamePreparation.reject("analysis is incomplete");
            Symbol resolved = snapshot.semanticGraph().symbol(known.value().symbol()).orElse(null);
            if (resolved == null || resolved.name().synthetic() || resolved.nameRange().isEmpty())
                return RenamePreparation.reject("symbol has no editable declaration name");
            // The allowed range is the specific occurrence under the cursor, which may be the
            // declaration, a reference segment or the closing END name.
            return editableOccurrence(snapshot, resolved, cursor)
                .map(RenamePreparation::allow)
                .orElseGet(() -> RenamePreparation.reject("no editable name at cursor"));
        }
        // Unresolved, invalid and not-analyzed lookups all collapse into this single rejection.
        return RenamePreparation.reject("no editable symbol at cursor");
    }

    @Override
    public RenamePlan planRename(AnalysisSnapshot snapshot, RenameRequest request, CancellationToken token) {
        Objects.requireNonNull(snapshot, "snapshot");
        token.throwIfCancellationRequested();
        snapshot.queries().symbol(request.symbol());
        Symbol resolved = snapshot.semanticGraph().symbol(request.symbol().symbol()).orElse(null);
        // Every rejection returns no edits, ok set to false, the requested symbol and a reason;
        // checking stops at the first failure.
        if (resolved == null || resolved.name().synthetic() || resolved.nameRange().isEmpty())
            return new RenamePlan(List.of(), List.of(request.symbol()), false, Optional.of("symbol is not editable"));
        // The new name is judged against the language version recorded in the declaration's
        // header.
        if (!LanguageProfile.isIdentifier(request.newName(), resolved.header().languageVersion()))
            return new RenamePlan(List.of(), List.of(request.symbol()), false, Optional.of("name is not an INTERLIS identifier"));
        if (!referenceCoverageComplete(snapshot))
            return new RenamePlan(List.of(), List.of(request.symbol()), false, Optional.of("analysis is incomplete"));
        // A collision needs another symbol already named newName, in an overlapping scope, and on
        // the same side of the parameter split: parameters clash only with parameters, and other
        // kinds only with other kinds.
        boolean collision = snapshot.semanticGraph().symbols().stream()
            .filter(symbol -> !symbol.id().equals(resolved.id()))
            .filter(symbol -> symbol.name().value().equals(request.newName()))
            .filter(symbol -> renameScopesOverlap(snapshot, resolved, symbol))
            .filter(symbol -> (symbol.kind() == SymbolKind.PARAMETER) == (resolved.kind() == SymbolKind.PARAMETER))
            .findAny().isPresent();
        if (collision) return new RenamePlan(List.of(), List.of(request.symbol()), false, Optional.of("name collision"));
        // LinkedHashMap keeps sources in the order their first edit arrived, which becomes the
        // order of the document edits in the plan.
        Map<SourceId, List<TextEdit>> edits = new LinkedHashMap<>();
        Map<SourceId, Set<SourceRange>> seen = new LinkedHashMap<>();
        SourceRange declaration = resolved.nameRange().get();
        // The declaration goes in first, so addEdit later drops any reference segment that starts
        // at the same offset.
        addEdit(edits, seen, declaration, request.newName());
        for (NameReference reference : snapshot.semanticGraph().references()) {
            token.throwIfCancellationRequested();
            // Only segments exactly as long as the old name are edited, so a segment range longer
            // or shorter than the bare name is left untouched.
            for (ReferenceSegment segment : reference.segments())
                if (segment.target().filter(request.symbol().symbol()::equals).isPresent()
                    && segment.range().length() == resolved.name().value().length())
                    addEdit(edits, seen, segment.range(), request.newName());
        }
        closingName(snapshot, resolved).ifPresent(range -> addEdit(edits, seen, range, request.newName()));
        List<DocumentEdit> documents = new ArrayList<>();
        for (var entry : edits.entrySet()) {
            // Each edited source needs a snapshot revision equal to the one the request expected;
            // a mismatch yields CONTENT_MODIFIED, meaning the client's text is not the analysed
            // text.
            SourceRevision expected = snapshot.sourceRevisions().get(entry.getKey());
            if (expected == null)
                return new RenamePlan(List.of(), List.of(request.symbol()), false, Optional.of("source revision is missing"));
            if (!expected.equals(request.expectedRevisions().get(entry.getKey())))
                return new RenamePlan(List.of(), List.of(request.symbol()), false, Optional.of("CONTENT_MODIFIED"));
            // Descending start order lets the edits be applied in list order without shifting the
            // offsets of edits still to come.
            List<TextEdit> sorted = entry.getValue().stream().sorted(Comparator.comparingInt((TextEdit e) -> e.range().startOffset()).reversed()).toList();
            Optional<SourceText> source = snapshot.syntaxSnapshot(entry.getKey()).map(SyntaxSnapshot::source);
            // The syntax snapshot's text must also be at the expected revision, since the name
            // check below reads from it.
            if (source.isEmpty() || !source.get().revision().equals(expected))
                return new RenamePlan(List.of(), List.of(request.symbol()), false, Optional.of("source revision is missing"));
            // Walking from the rightmost edit, each edit must end at or before the start of the
            // one processed before it. With edits at 30–34 and 10–14, lastStart becomes 30 and 14
            // ≤ 30 passes; an edit at 28–32 after 30–34 would be rejected.
            int lastStart = Integer.MAX_VALUE;
            for (TextEdit edit : sorted) {
                // The text under every range must still read as the old name; the end bound is
                // tested first so substring is never asked to read past the text.
                if (edit.range().endOffset() > source.get().length() || !source.get().text().substring(edit.range().startOffset(), edit.range().endOffset()).equals(resolved.name().value()))
                    return new RenamePlan(List.of(), List.of(request.symbol()), false, Optional.of("original name does not match the bound rename target"));
                if (edit.range().endOffset() > lastStart)
                    return new RenamePlan(List.of(), List.of(request.symbol()), false, Optional.of("overlapping rename edits"));
                lastStart = edit.range().startOffset();
            }
            // Each document edit carries its expected revision so the client can refuse to apply
            // it to changed text.
            documents.add(new DocumentEdit(entry.getKey(), expected, sorted));
        }
        return new RenamePlan(documents, List.of(request.symbol()), true, Optional.empty());
    }

    private static boolean referenceCoverageComplete(AnalysisSnapshot snapshot) {
        // Coverage counts as complete only with no incomplete coverage entries and no
        // ERROR-severity diagnostic anywhere in the snapshot; warnings do not block.
        return snapshot.coverage().incompleteEntries().isEmpty()
            && snapshot.diagnostics().stream().noneMatch(diagnostic -> diagnostic.severity() == Severity.ERROR);
    }

    private static boolean renameScopesOverlap(AnalysisSnapshot snapshot, Symbol target, Symbol other) {
        // Owners are compared as Optionals, so two symbols that both lack an owner also share a
        // scope.
        if (target.owner().equals(other.owner())) return true;
        Set<SymbolKind> types = DeclarationNamespaces.TYPE_KINDS;
        // Two type-kind symbols also overlap when one owner encloses the other, in either
        // direction.
        if (types.contains(target.kind()) && types.contains(other.kind())
            && (encloses(snapshot, target.owner(), other.owner()) || encloses(snapshot, other.owner(), target.owner())))
            return true;
        // Otherwise, if either owner's known member list holds both symbols, they overlap; an
        // owner whose members are not known contributes an empty list.
        for (Optional<SymbolId> scope : List.of(target.owner(), other.owner())) {
            if (scope.isEmpty()) continue;
            var members = snapshot.queries().membersOf(new SymbolRef(snapshot.snapshotId(), scope.orElseThrow())).known().orElse(List.of());
            boolean containsTarget = members.stream().anyMatch(ref -> ref.symbol().equals(target.id()));
            boolean containsOther = members.stream().anyMatch(ref -> ref.symbol().equals(other.id()));
            if (containsTarget && containsOther) return true;
        }
        return false;
    }
    private static boolean encloses(AnalysisSnapshot snapshot, Optional<SymbolId> outer, Optional<SymbolId> inner) {
        // The walk starts at inner itself, so equal owners count as enclosing; the seen set stops
        // the walk if the owner chain loops, and an empty outer never encloses anything.
        if (outer.isEmpty()) return false;
        HashSet<SymbolId> seen = new HashSet<>();
        while (inner.isPresent() && seen.add(inner.orElseThrow())) {
            if (inner.equals(outer)) return true;
            inner = snapshot.semanticGraph().symbol(inner.orElseThrow()).flatMap(Symbol::owner);
        }
        return false;
    }
    // Skips ranges already recorded or starting at an already edited offset.
    private static void addEdit(Map<SourceId, List<TextEdit>> edits, Map<SourceId, Set<SourceRange>> seen, SourceRange range, String replacement) {
        // Ranges are tracked per source; when two ranges share a start offset the first one added
        // is kept, whatever its length.
        Set<SourceRange> ranges = seen.computeIfAbsent(range.source(), ignored -> new HashSet<>());
        boolean sameStart = ranges.stream().anyMatch(existing -> existing.startOffset() == range.startOffset());
        if (!sameStart && ranges.add(range))
            edits.computeIfAbsent(range.source(), ignored -> new ArrayList<>()).add(new TextEdit(range, replacement));
    }
    private static void validateCursor(AnalysisSnapshot snapshot, SourceRange cursor) {
        Objects.requireNonNull(cursor, "cursor");
        // Rejects a non-empty cursor, a source with no syntax snapshot, or an end offset past the
        // text; the revision must then equal the snapshot's revision for that source.
        if (!cursor.isEmpty() || snapshot.syntaxSnapshot(cursor.source()).map(s -> cursor.endOffset() > s.source().length()).orElse(true))
            throw new IllegalArgumentException("cursor must be an in-bounds empty range");
        var revision = snapshot.sourceRevisions().get(cursor.source());
        if (revision == null || !revision.equals(cursor.revision()))
            throw new IllegalArgumentException("cursor refers to an unknown source revision");
    }
    /**
     * Only the cursor's start offset is tested, and the range end is inclusive, so a cursor just
     * after the last character still counts as inside.
     */
    private static boolean contains(SourceRange range, SourceRange cursor) { return range.source().equals(cursor.source()) && range.revision().equals(cursor.revision()) && cursor.startOffset() >= range.startOffset() && cursor.startOffset() <= range.endOffset(); }

    private static Optional<SourceRange> editableOccurrence(AnalysisSnapshot snapshot, Symbol symbol, SourceRange cursor) {
        // The declaration name is preferred, then a bound reference segment, then the closing END
        // name; the first range containing the cursor is returned.
        Optional<SourceRange> declaration = symbol.nameRange().filter(r -> contains(r, cursor));
        if (declaration.isPresent()) return declaration;
        for (NameReference reference : snapshot.semanticGraph().references()) {
            for (ReferenceSegment segment : reference.segments()) {
                if (segment.target().filter(symbol.id()::equals).isPresent() && contains(segment.range(), cursor)) return Optional.of(segment.range());
            }
        }
        return closingName(snapshot, symbol).filter(r -> contains(r, cursor));
    }
    // Finds the name token in a trailing "END <name>" of the declaration, ignoring comments.
    private static Optional<SourceRange> closingName(AnalysisSnapshot snapshot, Symbol symbol) {
        if (!(symbol.origin() instanceof Origin.DeclaredOrigin origin)) return Optional.empty();
        return snapshot.syntaxSnapshot(origin.range().source()).flatMap(syntax -> {
            // Comment tokens are recognised by sharing a start offset with a trivia item; they and
            // EOF are dropped, leaving only the real tokens inside the declared origin range.
            Set<Integer> comments = syntax.trivia().stream().map(t -> t.range().startOffset()).collect(Collectors.toSet());
            List<SyntaxToken> tokens = syntax.tokens().stream().filter(t -> t.range().startOffset() >= origin.range().startOffset() && t.range().endOffset() <= origin.range().endOffset())
                .filter(t -> t.kind() != TokenKind.EOF && !comments.contains(t.range().startOffset())).toList();
            // The name must be the second-to-last token, preceded by END and followed by exactly
            // one more token; for a token list ending with END, Road and one final token, the Road
            // token's range is returned.
            int size = tokens.size(); if (size < 3 || !"END".equals(tokens.get(size - 3).text()) || !symbol.name().value().equals(tokens.get(size - 2).text())) return Optional.empty();
            return Optional.of(tokens.get(size - 2).range());
        });
    }
    /**
     * A symbol without a name range gets the maximum width, so any symbol with a range is
     * preferred over it.
     */
    private static int width(Symbol symbol) { return symbol.nameRange().map(SourceRange::length).orElse(Integer.MAX_VALUE); }
}
