/*
 * Turns INTERLIS source text into syntax snapshots by running the generated ANTLR lexer and parser
 * and then a SyntaxTreeBuilder, recording problems as catalogued diagnostics. A whole-document
 * parse detects the version header, checks tokens against the language profile, parses, reports
 * trailing input and builds the tree. It then derives tokens, trivia, coverage flags and a
 * fingerprint from the same filled token stream. Fragment parsing takes the same lexer, profile,
 * parser and builder path for a single expression, path or attribute, and maps fragment offsets
 * back into the enclosing source. Budget overruns during parsing or building become a partial
 * result with a limit diagnostic; in a whole-document parse, overruns raised elsewhere surface as
 * a resource-limit cancellation.
 */
package guru.interlis.compiler.internal.antlr;

import guru.interlis.compiler.AnalysisBudget;
import guru.interlis.compiler.internal.AnalysisBudgetExceededException;
import guru.interlis.compiler.internal.DiagnosticCollector;
import guru.interlis.compiler.internal.Fingerprints;
import guru.interlis.compiler.internal.InterlisStrings;
import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticCatalog;
import guru.interlis.diagnostics.DiagnosticCode;
import guru.interlis.diagnostics.DiagnosticDraft;
import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.diagnostics.DiagnosticIds;
import guru.interlis.diagnostics.Phase;
import guru.interlis.diagnostics.Severity;
import guru.interlis.execution.CancellationReason;
import guru.interlis.execution.CancellationToken;
import guru.interlis.execution.OperationCancelledException;
import guru.interlis.model.LanguageVersion;
import guru.interlis.source.ContentFingerprint;
import guru.interlis.source.SourceRange;
import guru.interlis.source.SourceText;
import guru.interlis.syntax.DetectionState;
import guru.interlis.syntax.DocumentSyntax;
import guru.interlis.syntax.FragmentKind;
import guru.interlis.syntax.FragmentSnapshot;
import guru.interlis.syntax.LanguageDetection;
import guru.interlis.syntax.ParseOptions;
import guru.interlis.syntax.SourceMetadata;
import guru.interlis.syntax.SyntaxCoverage;
import guru.interlis.syntax.SyntaxFingerprint;
import guru.interlis.syntax.SyntaxNode;
import guru.interlis.syntax.SyntaxNodeId;
import guru.interlis.syntax.SyntaxService;
import guru.interlis.syntax.SyntaxSnapshot;
import guru.interlis.syntax.SyntaxToken;
import guru.interlis.syntax.TokenKind;
import guru.interlis.syntax.TokenOrigin;
import guru.interlis.syntax.TriviaKind;
import guru.interlis.syntax.TriviaSpan;
import guru.interlis.syntax.UnsupportedDeclarationSyntax;
import guru.interlis.syntax.UnsupportedExpressionSyntax;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntUnaryOperator;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CodePointCharStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.DefaultErrorStrategy;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

/** Parses ILI 2.3/2.4 text into a concrete syntax snapshot. */
public final class AntlrSyntaxService implements SyntaxService {
    /**
     * One catalog, built once, is shared by every collector this service creates, for whole
     * documents and fragments alike.
     */
    private static final DiagnosticCatalog CATALOG = DiagnosticCatalog.initial();

    /**
     * Plain parse with no formatting structure, so the parse tree is never indexed for formatting.
     */
    @Override
    public SyntaxSnapshot parse(SourceText source, ParseOptions options, CancellationToken token) {
        return parse(source, options, token, null);
    }

    /**
     * Same as parse, but a complete, error-free result also indexes the raw parse tree into the
     * given structure. A null structure fails here, so inside parseDocument a null structure can
     * only mean the caller is not formatting.
     */
    public SyntaxSnapshot parseForFormatting(
            SourceText source,
            ParseOptions options,
            CancellationToken token,
            FormatStructure structure) {
        return parse(source, options, token, Objects.requireNonNull(structure));
    }

    /**
     * Any budget overrun that escapes parseDocument, such as the source-length or token-count
     * check, becomes a cancellation with reason RESOURCE_LIMIT, so callers see one exception type
     * for limits.
     */
    private SyntaxSnapshot parse(
            SourceText source,
            ParseOptions options,
            CancellationToken token,
            FormatStructure structure) {
        try {
            return parseDocument(source, options, token, structure);
        } catch (AnalysisBudgetExceededException exception) {
            throw new OperationCancelledException(CancellationReason.RESOURCE_LIMIT);
        }
    }

    private SyntaxSnapshot parseDocument(
            SourceText source,
            ParseOptions options,
            CancellationToken token,
            FormatStructure structure) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(options, "options");
        Objects.requireNonNull(token, "cancellation");
        // Cancellation is checked before any work and again once the parser returns.
        token.throwIfCancellationRequested();
        AnalysisBudget budget = options.budget();
        // Length is measured in UTF-16 units before lexing starts; with a limit of 1000, a
        // 1001-unit source fails without creating a lexer.
        if (source.length() > budget.maxSourceUtf16Length()) {
            throw new AnalysisBudgetExceededException("maxSourceUtf16Length", budget.maxSourceUtf16Length());
        }
        // Diagnostics are capped at the budget's maxDiagnostics, and every later step emits into
        // this one collector until it is frozen.
        DiagnosticCollector diagnostics = new DiagnosticCollector(CATALOG, budget.maxDiagnostics());
        AntlrOffsetMap offsets = new AntlrOffsetMap(source);
        // The raw detection is kept apart because the diagnostics below judge what the header
        // actually said, while detection may carry an assumed version.
        LanguageDetection detected = new VersionHeaderScanner(source).detect();
        LanguageDetection detection = detected;
        // With no header but an expected version, parsing recovers under that version, marked
        // ASSUMED_FOR_RECOVERY and carrying no header range or raw text.
        if (detected.state() == DetectionState.ABSENT && options.expectedVersion().isPresent()) {
            detection = new LanguageDetection(options.expectedVersion(), Optional.empty(),
                    DetectionState.ASSUMED_FOR_RECOVERY, Optional.empty());
        }
        // An unsupported header version is reported at the header range, or at an empty range at
        // offset 0 when none is known, listing 2.3 and 2.4 as supported.
        if (detected.state() == DetectionState.UNSUPPORTED) {
            diagnostics.emit(DiagnosticDraft.of(
                            new DiagnosticCode("ILI-SYN-0005"), Severity.ERROR, Phase.PARSING,
                            "diagnostic.syntax.version")
                    .at(detected.headerRange().orElseGet(() -> source.range(0, 0)))
                    .argument(new DiagnosticArgument.TextArgument("actual", detected.rawVersion().orElse("<unknown>")))
                    .argument(new DiagnosticArgument.IdentifierListArgument("supported", List.of("2.3", "2.4"))));
        }
        // This fires only when both versions are known and differ. For example, an expected 2.4
        // with a header declaring 2.3 gives one ILI-SYN-0006 error, and parsing still continues
        // under the detected 2.3.
        if (options.expectedVersion().isPresent() && detected.version().isPresent()
                && !options.expectedVersion().get().equals(detected.version().get())) {
            diagnostics.emit(DiagnosticDraft.of(
                            new DiagnosticCode("ILI-SYN-0006"), Severity.ERROR, Phase.PARSING,
                            "diagnostic.syntax.versionConstruct")
                    .at(detected.headerRange().orElseGet(() -> source.range(0, 0)))
                    .argument(new DiagnosticArgument.TextArgument("construct", "language version"))
                    .argument(new DiagnosticArgument.TextArgument("language", detected.rawVersion().orElse("<unknown>"))));
        }
        CodePointCharStream input = CharStreams.fromString(source.text());
        InterlisLexer lexer = new InterlisLexer(input);
        // The default console listener is removed so lexer errors reach the collector only as
        // diagnostics.
        lexer.removeErrorListeners();
        CollectingLexerErrorListener lexerErrors = new CollectingLexerErrorListener(source, offsets, diagnostics);
        lexer.addErrorListener(lexerErrors);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        // fill lexes the whole input up front, so the size check, profile check, token list and
        // trivia all see every token, EOF included.
        tokens.fill();
        // All tokens count, hidden-channel ones and EOF included, so a limit of 10 rejects a
        // source that lexes to 11 tokens.
        if (tokens.size() > budget.maxTokens()) {
            throw new AnalysisBudgetExceededException("maxTokens", budget.maxTokens());
        }
        // Without a known version, the token profile applies ILI23 rules.
        LanguageVersion profileLanguage = detection.version().orElse(LanguageVersion.ILI23);
        // Version-specific tokens are reported before parsing, so they are reported even if the
        // parser later stops on the budget.
        checkTokenProfile(tokens, profileLanguage, offsets, diagnostics);
        InterlisParser parser = new InterlisParser(tokens);
        // The custom strategy changes only single-token deletion; every other recovery step is the
        // ANTLR default.
        parser.setErrorHandler(new DefaultErrorStrategy() {
            @Override
            protected Token singleTokenDeletion(Parser recognizer) {
                // Inside a domain definition, token type 170 is never dropped by single-token deletion.
                if (recognizer.getContext() instanceof InterlisParser.DomainDefContext
                        && recognizer.getCurrentToken().getType() == 170) {
                    return null;
                }
                return super.singleTokenDeletion(recognizer);
            }
        });
        // As with the lexer, syntax errors go only to the collector.
        parser.removeErrorListeners();
        CollectingParserErrorListener parserErrors = new CollectingParserErrorListener(offsets, diagnostics);
        parser.addErrorListener(parserErrors);
        // ParseBudget is registered as both a parse listener and an error listener, so it sees
        // rule progress and syntax errors. An overrun it raises unwinds out of interlis2def and is
        // caught below.
        ParseBudget parseBudget = new ParseBudget(budget, token);
        parser.addParseListener(parseBudget);
        parser.addErrorListener(parseBudget);
        // tree stays null when the budget stopped the parse, and parseBudgetFailure then holds the
        // reason.
        InterlisParser.Interlis2defContext tree = null;
        AnalysisBudgetExceededException parseBudgetFailure = null;
        try {
            tree = parser.interlis2def();
        } catch (AnalysisBudgetExceededException exception) {
            parseBudgetFailure = exception;
        }
        token.throwIfCancellationRequested();
        // Input counts as consumed only when the next unread token is EOF; tokenAt with offset 0
        // looks at LT(1).
        boolean consumed = tokenAt(tokens, 0) == InterlisLexer.EOF;
        // Leftover tokens after a finished parse are reported once, at the first leftover token,
        // with its text shortened by safeTokenText.
        if (!consumed && tree != null) {
            Token current = tokens.LT(1);
            if (current != null && current.getType() != InterlisLexer.EOF) {
                diagnostics.emit(DiagnosticDraft.of(
                                new DiagnosticCode("ILI-SYN-0004"), Severity.ERROR, Phase.PARSING,
                                "diagnostic.syntax.trailing")
                        .at(offsets.tokenRange(current))
                        .argument(new DiagnosticArgument.TokenArgument("actual", safeTokenText(current))));
            }
        }
        // The builder and later version checks use the same ILI23 fallback as the profile check.
        LanguageVersion language = detection.version().orElse(LanguageVersion.ILI23);
        SyntaxTreeBuilder builder = new SyntaxTreeBuilder(source, offsets, tokens, language, options.budget());
        if (parseBudgetFailure != null) {
            // A parse cut short by the budget gets an empty document of zero width at the end of
            // the source instead of a tree.
            DocumentSyntax partialDocument = new DocumentSyntax(new SyntaxNodeId("syntax-0"), source.range(source.length(), source.length()), List.of());
            return snapshotWithBudget(source, options, detection, tokens, offsets, diagnostics,
                    partialDocument, builder, parseBudgetFailure);
        }
        DocumentSyntax document;
        // Building can also exceed the budget, and then takes the same partial path as a
        // parse-time overrun.
        try {
            document = builder.build(tree);
        } catch (AnalysisBudgetExceededException exception) {
            DocumentSyntax partialDocument = new DocumentSyntax(new SyntaxNodeId("syntax-0"), source.range(source.length(), source.length()), List.of());
            return snapshotWithBudget(source, options, detection, tokens, offsets, diagnostics,
                    partialDocument, builder, exception);
        }
        // Version problems found by the builder are emitted after building, after the parse
        // diagnostics.
        collectVersionViolations(builder, language, diagnostics);
        // Metadata is read from the same token stream and may emit its own diagnostics, so it must
        // run before the freeze.
        Map<SourceRange, SourceMetadata> metadata = SourceAnnotations.read(source, tokens, offsets, diagnostics, token);
        // Nothing may be emitted after this freeze, and the completeness flags below are computed
        // from the frozen list.
        List<Diagnostic> frozenDiagnostics = diagnostics.freeze();
        // Lexical completeness means no ILI-SYN-0001 was emitted. Parse completeness also needs a
        // tree and no code beginning with ILI-SYN-0002, 0003 or 0004, the last being the
        // trailing-input error above.
        boolean lexicallyComplete = frozenDiagnostics.stream().noneMatch(diagnostic -> diagnostic.code().value().equals("ILI-SYN-0001"));
        boolean parseComplete = tree != null && frozenDiagnostics.stream().noneMatch(diagnostic ->
                diagnostic.code().value().startsWith("ILI-SYN-0002")
                        || diagnostic.code().value().startsWith("ILI-SYN-0003")
                        || diagnostic.code().value().startsWith("ILI-SYN-0004"));
        // The last two flags are false on this path, while snapshotWithBudget sets the first of
        // them to true.
        SyntaxCoverage coverage = new SyntaxCoverage(
                consumed,
                lexicallyComplete,
                parseComplete,
                builder.recoveredRanges(),
                builder.unsupportedFeatures(),
                false,
                false);
        // Formatting indexing needs a complete parse with no ERROR diagnostic at all, so a version
        // error alone skips it.
        if (structure != null && coverage.parseComplete() && coverage.lexicallyComplete()
                && frozenDiagnostics.stream().noneMatch(diagnostic -> diagnostic.severity() == Severity.ERROR)) {
            structure.index(tree, offsets, token);
        }
        // Tokens and trivia are rebuilt from the same filled stream, and the fingerprint depends
        // on content, mode, version and budget, not on diagnostics.
        return new SyntaxSnapshot(source, options, detection, document,
                buildTokens(source, offsets, tokens),
                buildTrivia(source, offsets, tokens),
                frozenDiagnostics,
                coverage,
                fingerprint(source, options, detection),
                metadata);
    }

    /**
     * Emits the builder's property diagnostics first, then one ILI-SYN-0006 per recorded version
     * violation. versionViolations and versionViolationRanges are read at the same index, so the
     * builder must keep them the same length; for example, violation 2 is reported at range 2 with
     * its feature label and the language literal.
     */
    private static void collectVersionViolations(
            SyntaxTreeBuilder builder,
            LanguageVersion language,
            DiagnosticCollector collector) {
        builder.propertyDiagnostics().forEach(collector::emit);
        for (int index = 0; index < builder.versionViolations().size(); index++) {
            LanguageProfile.Feature feature = builder.versionViolations().get(index);
            collector.emit(DiagnosticDraft.of(
                            new DiagnosticCode("ILI-SYN-0006"), Severity.ERROR, Phase.PARSING,
                            "diagnostic.syntax.versionConstruct")
                    .at(builder.versionViolationRanges().get(index))
                    .argument(new DiagnosticArgument.TextArgument("construct", feature.label()))
                    .argument(new DiagnosticArgument.TextArgument("language", language.literal())));
        }
    }

    /**
     * Returns the type of the token offset positions past the read position, using LT's one-based
     * lookahead, or -1 when LT yields no token.
     */
    private static int tokenAt(CommonTokenStream tokens, int offset) {
        Token current = tokens.LT(offset + 1);
        return current == null ? -1 : current.getType();
    }

    /**
     * Builds the snapshot for a budget overrun. It holds a single ILI-INF-0002 error with no
     * location naming the resource and limit, coverage with all completeness flags false and the
     * sixth flag true, every lexed token and trivia span, and an empty metadata map.
     */
    private SyntaxSnapshot snapshotWithBudget(
            SourceText source,
            ParseOptions options,
            LanguageDetection detection,
            CommonTokenStream tokens,
            AntlrOffsetMap offsets,
            DiagnosticCollector collector,
            DocumentSyntax document,
            SyntaxTreeBuilder builder,
            AnalysisBudgetExceededException exception) {
        DiagnosticId id = DiagnosticIds.create(
                new DiagnosticCode("ILI-INF-0002"), Phase.INFRASTRUCTURE, Optional.empty(),
                "diagnostic.limit",
                List.of(
                        new DiagnosticArgument.TextArgument("resource", exception.resource()),
                        new DiagnosticArgument.IntegerArgument("limit", BigInteger.valueOf(exception.limit()))));
        Diagnostic diagnostic = new Diagnostic(
                id,
                new DiagnosticCode("ILI-INF-0002"),
                Severity.ERROR,
                Phase.INFRASTRUCTURE,
                "diagnostic.limit",
                List.of(
                        new DiagnosticArgument.TextArgument("resource", exception.resource()),
                        new DiagnosticArgument.IntegerArgument("limit", BigInteger.valueOf(exception.limit()))),
                Optional.empty(), List.of(), Optional.empty(), List.of(), Optional.empty(), Optional.empty(), List.of());
        SyntaxCoverage coverage = new SyntaxCoverage(
                false, false, false, builder.recoveredRanges(),
                builder.unsupportedFeatures(), true, false);
        return new SyntaxSnapshot(source, options, detection,
                document, buildTokens(source, offsets, tokens), buildTrivia(source, offsets, tokens),
                List.of(diagnostic), coverage, fingerprint(source, options, detection), Map.of());
    }

    /**
     * Produces one SyntaxToken per ANTLR token in stream order, hidden channels and EOF included,
     * and turns null token text into an empty string.
     */
    private static List<SyntaxToken> buildTokens(SourceText source, AntlrOffsetMap offsets, CommonTokenStream tokens) {
        List<SyntaxToken> result = new ArrayList<>();
        long next = 0;
        for (Token token : tokens.getTokens()) {
            SourceRange range = offsets.tokenRange(token);
            int channel = token.getChannel();
            TokenKind kind = tokenKind(token);
            // The pre-increment makes ids start at token-1, then token-2, and so on.
            result.add(new SyntaxToken(new SyntaxNodeId("token-" + (++next)), kind, range, channel,
                    TokenOrigin.SOURCE, token.getText() == null ? "" : token.getText()));
        }
        return result;
    }

    /**
     * Identifiers, strings and numbers are classified by token type; everything else falls back to
     * the shape of the text. A keyword starts with A–Z and continues with A–Z, digits or
     * underscores, so END and AREA2 qualify. Punctuation uses only ASCII symbols, so -> and :=
     * qualify, and anything else, such as 1A or Abc, is OTHER.
     */
    private static TokenKind tokenKind(Token token) {
        if (token.getType() == Token.EOF) {
            return TokenKind.EOF;
        }
        if (token.getType() == 185) {
            return TokenKind.IDENTIFIER;
        }
        if (token.getType() == 189) {
            return TokenKind.STRING;
        }
        if (token.getType() == 183 || token.getType() == 184) {
            return TokenKind.NUMBER;
        }
        String text = token.getText();
        if (text == null || text.isEmpty()) {
            return TokenKind.OTHER;
        }
        // The first character must be upper case; digits and underscores are accepted only from
        // the second character on.
        boolean keyword = text.charAt(0) >= 'A' && text.charAt(0) <= 'Z';
        boolean punctuation = true;
        // The loop stops early once the text can be neither a keyword nor punctuation.
        for (int index = 0; index < text.length() && (keyword || punctuation); index++) {
            char value = text.charAt(index);
            keyword &= value >= 'A' && value <= 'Z'
                    || index > 0 && (value >= '0' && value <= '9' || value == '_');
            // The four ranges together are the printable ASCII symbols from '!' to '~', excluding
            // digits and letters.
            punctuation &= value >= '!' && value <= '/' || value >= ':' && value <= '@'
                    || value >= '[' && value <= '`' || value >= '{' && value <= '~';
        }
        if (keyword) {
            return TokenKind.KEYWORD;
        }
        if (punctuation) {
            return TokenKind.PUNCTUATION;
        }
        return TokenKind.OTHER;
    }

    /**
     * Walks the tokens in stream order with a cursor at the furthest end offset seen so far. Text
     * that no token covers becomes a WHITESPACE_GAP, and other tokens add no trivia unless they
     * are comments. For example, with tokens at [0,5) and [8,9), the text at [5,8) becomes one
     * gap, and any text after the last token becomes a final gap.
     */
    private static List<TriviaSpan> buildTrivia(SourceText source, AntlrOffsetMap offsets, CommonTokenStream tokens) {
        List<TriviaSpan> result = new ArrayList<>();
        int cursor = 0;
        for (Token token : tokens.getTokens()) {
            SourceRange range = offsets.tokenRange(token);
            if (range.startOffset() > cursor) {
                result.add(new TriviaSpan(TriviaKind.WHITESPACE_GAP, source.range(cursor, range.startOffset()),
                        source.text().substring(cursor, range.startOffset())));
            }
            String text = token.getText();
            if (text != null && token.getChannel() != Token.DEFAULT_CHANNEL
                    && (text.startsWith("!!") || text.startsWith("/*"))) {
                TriviaKind kind = text.startsWith("/**") ? TriviaKind.DOCUMENTATION_COMMENT : TriviaKind.COMMENT;
                result.add(new TriviaSpan(kind, range, text));
            }
            // Taking the max keeps the cursor from moving backwards, so an earlier-ending token
            // cannot make the same text be reported as a gap twice.
            cursor = Math.max(cursor, range.endOffset());
        }
        if (cursor < source.length()) {
            result.add(new TriviaSpan(TriviaKind.WHITESPACE_GAP, source.range(cursor, source.length()),
                    source.text().substring(cursor)));
        }
        return result;
    }

    /**
     * Combines the content fingerprint, parse mode, the version literal or unknown, and the
     * budget's string form. Changing any limit therefore changes the fingerprint even when the
     * text is identical.
     */
    private static SyntaxFingerprint fingerprint(
            SourceText source,
            ParseOptions options,
            LanguageDetection detection) {
        ContentFingerprint content = source.contentFingerprint();
        String configuration = options.budget().toString();
        return new SyntaxFingerprint("SHA-256/syntax-v1", Fingerprints.syntax(
                content.value(),
                options.mode().name(),
                detection.version().map(LanguageVersion::literal).orElse("unknown"),
                configuration));
    }

    /**
     * Parses a slice of the source as a single fragment kind. The range must carry this source's
     * id and revision, or an IllegalArgumentException is thrown. Offsets are shifted by the range
     * start, so offset 5 in a fragment starting at 120 maps to 125.
     */
    @Override
    public FragmentSnapshot parseFragment(
            SourceText source,
            SourceRange range,
            FragmentKind kind,
            LanguageVersion language,
            CancellationToken token) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(range, "fragment");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(language, "languageVersion");
        Objects.requireNonNull(token, "cancellation");
        token.throwIfCancellationRequested();
        if (!source.id().equals(range.source()) || !source.revision().equals(range.revision())) {
            throw new IllegalArgumentException("fragment belongs to another source revision");
        }
        return parseMappedFragment(source, range, kind, language, token, source.slice(range),
                offset -> range.startOffset() + offset);
    }

    /** Parses only a decoded string-literal body while preserving original-offset diagnostics. */
    public FragmentSnapshot parsePathLiteral(
            SourceText source,
            SourceRange literal,
            LanguageVersion language,
            CancellationToken token) {
        // decode works on the raw literal slice, while content drops the first and last character,
        // so the fragment range covers only the body.
        InterlisStrings.Decoded decoded = InterlisStrings.decode(source.slice(literal));
        SourceRange content = source.range(literal.startOffset() + 1, literal.endOffset() - 1);
        // The offset mapping goes through the decoder: in a literal starting at 40, fragment
        // offset n maps to 40 plus decoded.rawOffset(n).
        return parseMappedFragment(source, content, FragmentKind.OBJECT_PATH, language, token,
                decoded.text(), fragmentOffset -> literal.startOffset() + decoded.rawOffset(fragmentOffset));
    }

    /**
     * The shared fragment pipeline lexes, checks the profile, parses the rule for the kind,
     * reports trailing tokens and then builds. It uses the default budget rather than a caller's
     * budget and keeps ANTLR's default error strategy. Budget overruns and unparsed input each
     * become a diagnostic plus an unsupported root node rather than an exception.
     */
    private FragmentSnapshot parseMappedFragment(
            SourceText source,
            SourceRange fragmentRange,
            FragmentKind kind,
            LanguageVersion language,
            CancellationToken token,
            String fragmentText,
            IntUnaryOperator originalOffset) {
        token.throwIfCancellationRequested();
        DiagnosticCollector collector = new DiagnosticCollector(CATALOG, AnalysisBudget.defaults().maxDiagnostics());
        // This offset map translates positions in fragmentText back through originalOffset, so
        // every diagnostic points into the enclosing source.
        AntlrOffsetMap offsets = new AntlrOffsetMap(source, fragmentText, originalOffset);
        CodePointCharStream input = CharStreams.fromString(fragmentText);
        InterlisLexer lexer = new InterlisLexer(input);
        lexer.removeErrorListeners();
        lexer.addErrorListener(new CollectingLexerErrorListener(source, offsets, collector));
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        tokens.fill();
        checkTokenProfile(tokens, language, offsets, collector);
        InterlisParser parser = new InterlisParser(tokens);
        parser.removeErrorListeners();
        parser.addErrorListener(new CollectingParserErrorListener(offsets, collector));
        ParseBudget parseBudget = new ParseBudget(AnalysisBudget.defaults(), token);
        parser.addParseListener(parseBudget);
        parser.addErrorListener(parseBudget);
        ParserRuleContext context = null;
        AnalysisBudgetExceededException budgetFailure = null;
        try {
            // The entry rule follows the kind. This switch and the build switch below both cover
            // every FragmentKind, so a new kind needs a case in each.
            context = switch (kind) {
                case EXPRESSION -> parser.expression();
                case OBJECT_PATH -> parser.objectOrAttributePath();
                case ATTRIBUTE_DECLARATION -> parser.attributeDef();
            };
        } catch (AnalysisBudgetExceededException exception) {
            budgetFailure = exception;
        }
        token.throwIfCancellationRequested();
        // Unlike the document parse, leftover input is reported even when parsing returned no
        // context.
        boolean consumed = tokens.LA(1) == Token.EOF;
        if (!consumed) {
            Token current = tokens.LT(1);
            if (current != null && current.getType() != Token.EOF) {
                collector.emit(DiagnosticDraft.of(
                                new DiagnosticCode("ILI-SYN-0004"), Severity.ERROR, Phase.PARSING,
                                "diagnostic.syntax.trailing")
                        .at(offsets.tokenRange(current))
                        .argument(new DiagnosticArgument.TokenArgument("actual", safeTokenText(current))));
            }
        }
        SyntaxTreeBuilder builder = new SyntaxTreeBuilder(source, offsets, tokens, language,
                AnalysisBudget.defaults());
        SyntaxNode root;
        // A budget-stopped parse yields a RESOURCE_LIMIT placeholder over the whole fragment
        // range, a declaration node for attribute fragments and an expression node otherwise, and
        // forces consumed to false.
        if (budgetFailure != null) {
            collector.emit(DiagnosticDraft.of(
                            new DiagnosticCode("ILI-INF-0002"), Severity.ERROR,
                            Phase.INFRASTRUCTURE, "diagnostic.limit")
                    .argument(new DiagnosticArgument.TextArgument("resource", budgetFailure.resource()))
                    .argument(new DiagnosticArgument.IntegerArgument("limit", BigInteger.valueOf(budgetFailure.limit()))));
            root = kind == FragmentKind.ATTRIBUTE_DECLARATION
                    ? new UnsupportedDeclarationSyntax(new SyntaxNodeId("fragment-root"), fragmentRange,
                            "RESOURCE_LIMIT", budgetFailure.resource())
                    : new UnsupportedExpressionSyntax(new SyntaxNodeId("fragment-root"), fragmentRange,
                            "RESOURCE_LIMIT", budgetFailure.resource());
            consumed = false;
        } else if (context == null) {
            collector.emit(DiagnosticDraft.of(
                            new DiagnosticCode("ILI-SYN-0002"), Severity.ERROR, Phase.PARSING,
                            "diagnostic.syntax.unexpected")
                    .at(fragmentRange)
                    .argument(new DiagnosticArgument.TokenArgument("actual", "<invalid-fragment>"))
                    .argument(new DiagnosticArgument.IdentifierListArgument("expected", List.of(kind.name()))));
            root = switch (kind) {
                case EXPRESSION, OBJECT_PATH -> new UnsupportedExpressionSyntax(new SyntaxNodeId("fragment-root"),
                        fragmentRange, "FRAGMENT", "fragment could not be parsed");
                case ATTRIBUTE_DECLARATION -> new UnsupportedDeclarationSyntax(new SyntaxNodeId("fragment-root"),
                        fragmentRange, "FRAGMENT", "fragment could not be parsed");
            };
        } else {
            try {
                root = switch (kind) {
                    // Each cast matches the entry rule chosen above for the same kind.
                    case EXPRESSION -> builder.buildExpressionFragment((InterlisParser.ExpressionContext) context);
                    case OBJECT_PATH -> builder.buildPathFragment((InterlisParser.ObjectOrAttributePathContext) context);
                    case ATTRIBUTE_DECLARATION -> builder.buildAttributeFragment((InterlisParser.AttributeDefContext) context);
                };
            } catch (AnalysisBudgetExceededException exception) {
                // Builder overruns are handled like parse overruns: a limit diagnostic with no
                // location, a placeholder root, and not consumed.
                collector.emit(DiagnosticDraft.of(
                                new DiagnosticCode("ILI-INF-0002"), Severity.ERROR,
                                Phase.INFRASTRUCTURE, "diagnostic.limit")
                        .argument(new DiagnosticArgument.TextArgument("resource", exception.resource()))
                        .argument(new DiagnosticArgument.IntegerArgument("limit", BigInteger.valueOf(exception.limit()))));
                root = kind == FragmentKind.ATTRIBUTE_DECLARATION
                        ? new UnsupportedDeclarationSyntax(new SyntaxNodeId("fragment-root"),
                                fragmentRange, "RESOURCE_LIMIT", exception.resource())
                        : new UnsupportedExpressionSyntax(new SyntaxNodeId("fragment-root"),
                                fragmentRange, "RESOURCE_LIMIT", exception.resource());
                consumed = false;
            }
        }
        // Version violations recorded by the builder are emitted even after a failure, before the
        // diagnostics are frozen.
        collectVersionViolations(builder, language, collector);
        return new FragmentSnapshot(source, kind, fragmentRange, root, consumed, collector.freeze(), language);
    }

    /**
     * Runs LanguageProfile.classify over the filled stream first, then reports each token whose
     * mapped feature the language does not support as an ILI-SYN-0006 at that token's range. A
     * token with no mapped feature is never reported.
     */
    private static void checkTokenProfile(
            CommonTokenStream tokens,
            LanguageVersion language,
            AntlrOffsetMap offsets,
            DiagnosticCollector collector) {
        LanguageProfile.classify(tokens, language);
        for (Token token : tokens.getTokens()) {
            LanguageProfile.featureForToken(token.getType()).ifPresent(feature -> {
                if (!LanguageProfile.supports(language, feature)) {
                    collector.emit(DiagnosticDraft.of(
                                    new DiagnosticCode("ILI-SYN-0006"), Severity.ERROR,
                                    Phase.PARSING, "diagnostic.syntax.versionConstruct")
                            .at(offsets.tokenRange(token))
                            .argument(new DiagnosticArgument.TextArgument("construct", feature.label()))
                            .argument(new DiagnosticArgument.TextArgument("language", language.literal())));
                }
            });
        }
    }

    /**
     * Text longer than 80 characters is cut to 77 characters plus three dots, so the result is at
     * most 80 long; a 100-character token gives its first 77 characters followed by three dots.
     * Null text becomes <eof>.
     */
    private static String safeTokenText(Token token) {
        String text = token.getText();
        if (text == null) {
            return "<eof>";
        }
        return text.length() > 80 ? text.substring(0, 77) + "..." : text;
    }
}
