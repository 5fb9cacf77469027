/*
 * Walks an ANTLR parse tree from InterlisParser and turns it into immutable SyntaxNode records,
 * starting at build and descending through models, topics, classes, domains, types, constraints
 * and expressions. Every node takes an id from nextId, which counts against the AnalysisBudget
 * node limit, and decimal() enforces the digit and exponent limits; all three throw
 * AnalysisBudgetExceededException out of the whole build. Where the parse tree holds no child rule
 * for a detail, helpers scan the raw token stream between token indexes and map character offsets
 * to SourceRanges through AntlrOffsetMap. Side results accumulate in mutable fields during
 * building: unsupported feature codes, parallel version-violation lists and property diagnostics.
 * Callers read them through the accessor methods afterwards. Nothing is ever reset, so a second
 * build on the same instance continues the id numbering and appends to the same collections.
 */
package guru.interlis.compiler.internal.antlr;

import guru.interlis.compiler.AnalysisBudget;
import guru.interlis.compiler.internal.AnalysisBudgetExceededException;
import guru.interlis.compiler.internal.InterlisStrings;
import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticCode;
import guru.interlis.diagnostics.DiagnosticDraft;
import guru.interlis.diagnostics.Phase;
import guru.interlis.diagnostics.Severity;
import guru.interlis.model.AlignmentKind;
import guru.interlis.model.BinaryOperator;
import guru.interlis.model.BlackboxKind;
import guru.interlis.model.Cardinality;
import guru.interlis.model.CardinalityUpper;
import guru.interlis.model.CollectionKind;
import guru.interlis.model.CoordinateType;
import guru.interlis.model.DecimalLiteral;
import guru.interlis.model.GeometryKind;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.LiteralKind;
import guru.interlis.model.MetadataBasketSymbol;
import guru.interlis.model.ModelKind;
import guru.interlis.model.ModelOptions;
import guru.interlis.model.Modifier;
import guru.interlis.model.NumericDirection;
import guru.interlis.model.OidKind;
import guru.interlis.model.Origin;
import guru.interlis.model.PathIndex;
import guru.interlis.model.RoleAggregation;
import guru.interlis.model.TemporalKind;
import guru.interlis.model.TextKind;
import guru.interlis.model.UnaryOperator;
import guru.interlis.model.UnitSymbol;
import guru.interlis.source.SourceRange;
import guru.interlis.source.SourceText;
import guru.interlis.syntax.AlignmentTypeSyntax;
import guru.interlis.syntax.AssociationDeclarationSyntax;
import guru.interlis.syntax.AttributeConstantExpressionSyntax;
import guru.interlis.syntax.AttributeDeclarationSyntax;
import guru.interlis.syntax.AttributePathTypeSyntax;
import guru.interlis.syntax.BinaryExpressionSyntax;
import guru.interlis.syntax.BlackboxTypeSyntax;
import guru.interlis.syntax.BooleanTypeSyntax;
import guru.interlis.syntax.BuiltinFunctionExpressionSyntax;
import guru.interlis.syntax.ClassConstantExpressionSyntax;
import guru.interlis.syntax.ClassDeclarationSyntax;
import guru.interlis.syntax.ClassValueTypeSyntax;
import guru.interlis.syntax.CollectionTypeSyntax;
import guru.interlis.syntax.ConstantExpressionSyntax;
import guru.interlis.syntax.ConstraintDeclarationSyntax;
import guru.interlis.syntax.ConstraintKind;
import guru.interlis.syntax.ContextDeclarationSyntax;
import guru.interlis.syntax.CoordinateTypeSyntax;
import guru.interlis.syntax.DefinedExpressionSyntax;
import guru.interlis.syntax.DocumentSyntax;
import guru.interlis.syntax.DomainDeclarationSyntax;
import guru.interlis.syntax.DomainReferenceSyntax;
import guru.interlis.syntax.EnumArgumentTypeSyntax;
import guru.interlis.syntax.EnumTreeValueSyntax;
import guru.interlis.syntax.EnumerationConstantExpressionSyntax;
import guru.interlis.syntax.EnumerationTypeSyntax;
import guru.interlis.syntax.ExistenceConstraintSyntax;
import guru.interlis.syntax.ExpressionSyntax;
import guru.interlis.syntax.ExternalConstraintSyntax;
import guru.interlis.syntax.FormattedTypeSyntax;
import guru.interlis.syntax.FunctionCallExpressionSyntax;
import guru.interlis.syntax.FunctionDeclarationSyntax;
import guru.interlis.syntax.GenericTypeSyntax;
import guru.interlis.syntax.GraphicDeclarationSyntax;
import guru.interlis.syntax.ImportSyntax;
import guru.interlis.syntax.InspectionExpressionSyntax;
import guru.interlis.syntax.LineFormDeclarationSyntax;
import guru.interlis.syntax.LineTypeSyntax;
import guru.interlis.syntax.LiteralExpressionSyntax;
import guru.interlis.syntax.MetaObjectTypeSyntax;
import guru.interlis.syntax.MetadataBasketDeclarationSyntax;
import guru.interlis.syntax.ModelSyntax;
import guru.interlis.syntax.NameSyntax;
import guru.interlis.syntax.NumericTypeSyntax;
import guru.interlis.syntax.ObjectArgumentTypeSyntax;
import guru.interlis.syntax.ObjectSetExpressionSyntax;
import guru.interlis.syntax.OidRuleSyntax;
import guru.interlis.syntax.OidTypeSyntax;
import guru.interlis.syntax.ParameterDeclarationSyntax;
import guru.interlis.syntax.ParameterExpressionSyntax;
import guru.interlis.syntax.ParenthesizedExpressionSyntax;
import guru.interlis.syntax.PathExpressionSyntax;
import guru.interlis.syntax.RecoveredSyntax;
import guru.interlis.syntax.ReferenceTypeSyntax;
import guru.interlis.syntax.RoleDeclarationSyntax;
import guru.interlis.syntax.SourceMetadata;
import guru.interlis.syntax.StructureDeclarationSyntax;
import guru.interlis.syntax.StructureValueTypeSyntax;
import guru.interlis.syntax.SyntaxNode;
import guru.interlis.syntax.SyntaxNodeId;
import guru.interlis.syntax.TemporalTypeSyntax;
import guru.interlis.syntax.TextTypeSyntax;
import guru.interlis.syntax.TopicSyntax;
import guru.interlis.syntax.TypeSyntax;
import guru.interlis.syntax.UnaryExpressionSyntax;
import guru.interlis.syntax.UndefinedExpressionSyntax;
import guru.interlis.syntax.UnitDeclarationSyntax;
import guru.interlis.syntax.UnsupportedDeclarationSyntax;
import guru.interlis.syntax.UnsupportedExpressionSyntax;
import guru.interlis.syntax.UnsupportedTypeSyntax;
import guru.interlis.syntax.ViewDeclarationSyntax;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.antlr.v4.runtime.tree.Trees;

/**
 * Converts a parse tree into the compiler's shared {@link SyntaxNode} hierarchy.
 */
final class SyntaxTreeBuilder {
    /**
     * Raw text sliced for unit definitions and numeric lexemes; its id and revision also go into
     * the hand-built name ranges of function calls and parameters.
     */
    private final SourceText source;
    /**
     * Converts token character indexes into SourceRanges and supplies the end-of-file range used
     * whenever a context or token is missing.
     */
    private final AntlrOffsetMap offsets;
    /**
     * Gives random access by token index, so the builder can look at tokens the parser rules do
     * not expose as children, such as model headers, END names and join separators.
     */
    private final CommonTokenStream tokenStream;
    /**
     * Decides which constructs count as version violations and chooses defaults, such as the
     * composition role cardinality and the ILI24 collection element form.
     */
    private final LanguageVersion language;
    private final AnalysisBudget budget;
    /**
     * Incremented only by nextId, so ids run "syntax-1", "syntax-2", ... in creation order. Nested
     * builders run before the parent's own nextId call, so a parent usually gets a higher id than
     * its children. For example, in build every model is finished before DocumentSyntax takes its
     * id.
     */
    private long nodeCounter;
    /**
     * Feature codes recorded by the unsupported* helpers and by direct adds. The set form
     * collapses repeats, so a code appears once however often it is hit.
     */
    private final Set<String> unsupportedFeatures = new LinkedHashSet<>();
    private final List<SourceRange> recoveredRanges = new ArrayList<>();
    /**
     * Filled in step with versionViolationRanges: every site that adds a feature here adds its
     * range there right after. Index i in one list therefore describes index i in the other.
     */
    private final List<LanguageProfile.Feature> versionViolations = new ArrayList<>();
    private final List<SourceRange> versionViolationRanges = new ArrayList<>();
    /**
     * Non-fatal findings made while building: redundant modifiers, CONTINUOUS without SUBDIVISION,
     * non-canonical scaled boundaries, separated numeric signs and unparsable decimals. Building
     * continues after each one.
     */
    private final List<DiagnosticDraft> propertyDiagnostics = new ArrayList<>();

    /**
     * Returns a snapshot, so diagnostics added by later building do not show up in a list already
     * handed out.
     */
    List<DiagnosticDraft> propertyDiagnostics() {
        return List.copyOf(propertyDiagnostics);
    }

    /**
     * Set.add returns false when the modifier is already present. The second and every later
     * repetition of the same keyword therefore yields an ILI-SYN-0007 warning located at that
     * repeated token, while the set keeps a single entry. For example, FINAL written twice gives
     * one Modifier.FINAL and one warning at the second FINAL.
     */
    private void addModifier(Set<Modifier> modifiers, Modifier value, Token token) {
        if (!modifiers.add(value)) {
            propertyDiagnostics.add(DiagnosticDraft.of(new DiagnosticCode("ILI-SYN-0007"), Severity.WARNING,
                    Phase.PARSING, "diagnostic.syntax.redundantProperty").at(tokenRange(token))
                    .argument(new DiagnosticArgument.TokenArgument("property", token.getText())));
        }
    }

    /**
     * @param source raw source
     * @param offsets maps token offsets to source ranges
     * @param tokenStream ANTLR token stream
     * @param language target language
     * @param budget analysis limits
     */
    SyntaxTreeBuilder(
            SourceText source,
            AntlrOffsetMap offsets,
            CommonTokenStream tokenStream,
            LanguageVersion language,
            AnalysisBudget budget) {
        // Each dependency is checked for null here with its parameter name as the message, so a
        // missing collaborator fails at construction rather than midway through a build.
        this.source = Objects.requireNonNull(source, "source");
        this.offsets = Objects.requireNonNull(offsets, "offsets");
        this.tokenStream = Objects.requireNonNull(tokenStream, "tokenStream");
        this.language = Objects.requireNonNull(language, "language");
        this.budget = Objects.requireNonNull(budget, "budget");
    }

    /**
     * Returns unsupported features encountered while building.
     *
     * @return immutable feature codes
     */
    Set<String> unsupportedFeatures() {
        // Set.copyOf gives an unmodifiable copy whose iteration order is unspecified, so callers
        // cannot rely on the first-seen order the field keeps.
        return Set.copyOf(unsupportedFeatures);
    }

    /**
     * Returns source ranges represented by recovery nodes.
     *
     * @return immutable source ranges
     */
    List<SourceRange> recoveredRanges() {
        return List.copyOf(recoveredRanges);
    }

    /**
     * Returns detected language-version violations.
     *
     * @return immutable feature list
     */
    List<LanguageProfile.Feature> versionViolations() {
        // Read this together with versionViolationRanges: both copies come from lists that are
        // always appended to in pairs.
        return List.copyOf(versionViolations);
    }

    /**
     * Returns source ranges for detected language-version violations.
     *
     * @return immutable source ranges parallel to {@link #versionViolations()}
     */
    List<SourceRange> versionViolationRanges() {
        return List.copyOf(versionViolationRanges);
    }

    /**
     * Builds a document node from the root parser rule.
     *
     * @param context root parser context
     * @return document node
     */
    DocumentSyntax build(InterlisParser.Interlis2defContext context) {
        // A null root or a root without models yields a document with no models. range(null) then
        // falls back to the end-of-file range. Models are built before the document takes its id,
        // so the document id is the highest one issued.
        List<ModelSyntax> models = new ArrayList<>();
        if (context != null && context.modeldef() != null) {
            for (InterlisParser.ModeldefContext model : context.modeldef()) {
                models.add(buildModel(model));
            }
        }
        return new DocumentSyntax(nextId(), range(context), models);
    }

    private ModelSyntax buildModel(InterlisParser.ModeldefContext context) {
        // Missing pieces get placeholders instead of failures: "<missing-model>" for the name, and
        // an empty string for issuer or version. The first STRING is the issuer and the second is
        // the version. With strings "a" and "b", issuer is a and version is b; with only "a",
        // version is "".
        Token nameToken = context.Name().isEmpty() ? null : context.Name(0).getSymbol();
        String name = nameToken == null ? "<missing-model>" : nameToken.getText();
        String issuer = context.STRING().isEmpty() ? "" : unquote(context.STRING(0).getText());
        String version = context.STRING().size() < 2 ? "" : unquote(context.STRING(1).getText());
        List<ImportSyntax> imports = buildImports(context);
        List<SyntaxNode> members = buildModelMembers(context);
        // Precedence is TYPE, then REFSYSTEM, then SYMBOLOGY, otherwise NORMAL, so only the first
        // keyword present in that order decides the kind.
        ModelKind kind = (context.TYPE() != null) ? ModelKind.TYPE
                : (context.REFSYSTEM() != null) ? ModelKind.REFSYSTEM
                        : (context.SYMBOLOGY() != null) ? ModelKind.SYMBOLOGY
                                : ModelKind.NORMAL;
        // The constructor takes version before issuer, the reverse of the order they were read
        // above. Keep the arguments in this order when editing.
        return new ModelSyntax(
                nextId(),
                range(context),
                name,
                kind,
                context.CONTRACTED() != null,
                version,
                issuer,
                language,
                translationSource(context),
                translationVersion(context),
                endName(context.END(), context),
                imports,
                members,
                modelOptions(context));
    }

    /**
     * The language option exists only when modelLanguage found a name, and modelLanguage already
     * requires both parentheses. So the LPAR and RPAR symbols read inside the map are never null,
     * and the option's range spans both parentheses.
     */
    private ModelOptions modelOptions(InterlisParser.ModeldefContext context) {
        return new ModelOptions(
                modelLanguage(context).map(value -> new ModelOptions.TextValue(value, new Origin.DeclaredOrigin(
                        tokenRange(context.LPAR().getSymbol(), context.RPAR().getSymbol())))),
                Optional.ofNullable(context.NOINCREMENTALTRANSFER())
                        .map(token -> new Origin.DeclaredOrigin(tokenRange(token.getSymbol()))),
                modelTextOption(context, context.CHARSET()),
                modelTextOption(context, context.XMLNS()));
    }

    /**
     * Picks the first STRING whose token index lies after the keyword, because the model's string
     * tokens include issuer and version too. For example, with CHARSET at token 40 and strings at
     * tokens 10, 12 and 42, the value is the string at 42. Its origin range runs from the keyword
     * to that string.
     */
    private Optional<ModelOptions.TextValue> modelTextOption(
            InterlisParser.ModeldefContext context, TerminalNode keyword) {
        if (keyword == null) {
            return Optional.empty();
        }
        return context.STRING().stream()
                .filter(value -> value.getSymbol().getTokenIndex() > keyword.getSymbol().getTokenIndex())
                .findFirst()
                .map(value -> new ModelOptions.TextValue(
                        unquote(value.getText()),
                        new Origin.DeclaredOrigin(tokenRange(keyword.getSymbol(), value.getSymbol()))));
    }

    /**
     * Looks only at tokens strictly between the parentheses and returns the text of the first one
     * of type 185. Parentheses with nothing of that type between them give no language.
     */
    private Optional<String> modelLanguage(InterlisParser.ModeldefContext context) {
        if (context.LPAR() == null || context.RPAR() == null) {
            return Optional.empty();
        }
        int start = context.LPAR().getSymbol().getTokenIndex() + 1;
        int end = context.RPAR().getSymbol().getTokenIndex();
        for (int i = start; i < end; ++i) {
            Token token = tokenStream.get(i);
            if (token.getType() == 185) {
                return Optional.of(token.getText());
            }
        }
        return Optional.empty();
    }

    /**
     * Scans forward from just after TRANSLATION to the first token of type 110, then requires the
     * very next token to be of type 185. If no type-110 token occurs up to the model's stop, i
     * ends past stop and the result is empty without reading beyond the model.
     */
    private Optional<NameSyntax> translationSource(InterlisParser.ModeldefContext context) {
        if (context.TRANSLATION() == null) {
            return Optional.empty();
        }
        int stop = context.getStop().getTokenIndex();
        int i = context.TRANSLATION().getSymbol().getTokenIndex() + 1;
        while (i <= stop && tokenStream.get(i).getType() != 110) {
            ++i;
        }
        i++;
        if (i > stop || tokenStream.get(i).getType() != 185) {
            return Optional.empty();
        }
        Token token = tokenStream.get(i);
        return Optional.of(new NameSyntax(
                nextId(),
                tokenRange(token),
                List.of(new NameSyntax.NameSegmentSyntax(token.getText(), tokenRange(token)))));
    }

    /**
     * Same forward scan as translationSource, but it searches for a type-181 token and accepts the
     * following token only if it has type 189. That token's text is unquoted to give the version.
     */
    private Optional<String> translationVersion(InterlisParser.ModeldefContext context) {
        if (context.TRANSLATION() == null) {
            return Optional.empty();
        }
        int stop = context.getStop().getTokenIndex();
        int i = context.TRANSLATION().getSymbol().getTokenIndex() + 1;
        while (i <= stop && tokenStream.get(i).getType() != 181) {
            ++i;
        }
        ++i;
        if (i <= stop && tokenStream.get(i).getType() == 189) {
            return Optional.of(unquote(tokenStream.get(i).getText()));
        }
        return Optional.empty();
    }

    /**
     * Looks only at the direct children of the context, so OID rules inside nested definitions are
     * not picked up, and keeps them in child order. Basket rules always carry a domain name;
     * object rules carry one only when an oidDomainRef is present.
     */
    private List<OidRuleSyntax> oidRules(ParserRuleContext context) {
        List<OidRuleSyntax> result = new ArrayList<>();
        if (context.children == null) {
            return List.copyOf(result);
        }
        for (ParseTree child : context.children) {
            if (child instanceof InterlisParser.BasketOidRuleContext rule) {
                result.add(new OidRuleSyntax(true, Optional.of(nameFromContext(rule.oidDomainRef())), range(rule)));
            } else if (child instanceof InterlisParser.ObjectOidRuleContext rule) {
                result.add(new OidRuleSyntax(
                        false,
                        rule.oidDomainRef() == null
                                ? Optional.empty()
                                : Optional.of(nameFromContext(rule.oidDomainRef())),
                        range(rule)));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Returns the text of the first type-185 token after END within the context's token span. The
     * result is empty when END is absent or no such token follows it.
     */
    private Optional<String> endName(TerminalNode end, ParserRuleContext context) {
        if (end == null) {
            return Optional.empty();
        }
        int endIndex = end.getSymbol().getTokenIndex();
        for (int i = endIndex + 1; i <= context.getStop().getTokenIndex(); ++i) {
            Token token = tokenStream.get(i);
            if (token.getType() == 185) {
                return Optional.of(token.getText());
            }
        }
        return Optional.empty();
    }

    /**
     * Scans the whole model's token span, not just its header, and starts an import list at every
     * token of type 78. The list runs until a type-170 token. Each type-185 or type-82 token
     * becomes one import. A type-151 token marks only the next import as unqualified, because the
     * flag is reset after each one. For example, 78, 151, A, B, 170 gives A unqualified and B
     * qualified. Setting cursor to index makes the outer ++ skip past the terminator.
     */
    private List<ImportSyntax> buildImports(InterlisParser.ModeldefContext context) {
        List<ImportSyntax> result = new ArrayList<>();
        int start = context.getStart().getTokenIndex();
        int stop = context.getStop().getTokenIndex();
        for (int cursor = start; cursor <= stop; ++cursor) {
            Token token = tokenStream.get(cursor);
            if (token.getType() == 78) {
                boolean unqualified = false;
                int index = cursor + 1;
                for (; index <= stop; ++index) {
                    Token current = tokenStream.get(index);
                    if (current.getType() == 170) break;
                    if (current.getType() == 151) {
                        unqualified = true;
                    }
                    if (current.getType() != 185 && current.getType() != 82) continue;
                    result.add(new ImportSyntax(
                            nextId(), tokenRange(current), current.getText(), unqualified, Optional.empty()));
                    unqualified = false;
                }
                cursor = index;
            }
        }
        return result;
    }

    /**
     * Builds members in grouped loops by kind, then sorts by start token index to restore source
     * order. Node ids therefore follow the kind grouping, not the source order. For example, a
     * class at token 30 and a topic at token 80 get the topic's ids first, yet the list holds the
     * class first. Start indexes of distinct members differ, so ties do not arise.
     */
    private List<SyntaxNode> buildModelMembers(InterlisParser.ModeldefContext context) {
        List<Member> members = new ArrayList<>();
        for (InterlisParser.TopicDefContext topic : context.topicDef()) {
            members.add(new Member(topic.getStart().getTokenIndex(), buildTopic(topic)));
        }
        for (InterlisParser.ClassDefContext clazz : context.classDef()) {
            members.add(new Member(clazz.getStart().getTokenIndex(), buildClass(clazz)));
        }
        for (InterlisParser.StructureDefContext structure : context.structureDef()) {
            members.add(new Member(structure.getStart().getTokenIndex(), buildStructure(structure)));
        }
        for (InterlisParser.DomainSectionContext section : context.domainSection()) {
            for (InterlisParser.DomainDefContext domain : section.domainDef()) {
                members.add(new Member(domain.getStart().getTokenIndex(), buildDomain(domain)));
            }
        }
        for (InterlisParser.UnitSectionContext section : context.unitSection()) {
            for (InterlisParser.UnitDefContext unit : section.unitDef()) {
                members.add(new Member(unit.getStart().getTokenIndex(), buildUnit(unit)));
            }
        }
        for (InterlisParser.FunctionDefContext function : context.functionDef()) {
            members.add(new Member(function.getStart().getTokenIndex(), buildFunction(function)));
        }
        // Runtime parameters take their mandatory flag from the attrTypeDef and carry no
        // modifiers. Only the type part of the TypeResult is kept.
        for (InterlisParser.RunTimeParameterDefContext parameter : context.runTimeParameterDef()) {
            if (parameter.Name() == null || parameter.attrTypeDef() == null) continue;
            members.add(new Member(
                    parameter.getStart().getTokenIndex(),
                    new ParameterDeclarationSyntax(
                            nextId(),
                            range(parameter),
                            parameter.Name().getText(),
                            Optional.of(tokenRange(parameter.Name().getSymbol())),
                            parameter.attrTypeDef().MANDATORY() != null,
                            Set.of(),
                            buildAttrTypeDef(parameter.attrTypeDef()).type())));
        }
        for (InterlisParser.MetaDataBasketDefContext basket : context.metaDataBasketDef()) {
            members.add(new Member(basket.getStart().getTokenIndex(), buildMetadataBasket(basket)));
        }
        for (InterlisParser.ContextSectionContext section : context.contextSection()) {
            for (InterlisParser.ContextDefContext definition : section.contextDef()) {
                members.add(new Member(definition.getStart().getTokenIndex(), buildContext(definition)));
            }
        }
        // Name(0) is the declared line form and Name(1) the name it refers to. The reference is
        // wrapped as a one-segment name.
        for (InterlisParser.LineFormTypeDefContext lineForm : context.lineFormTypeDef()) {
            if (lineForm.Name(1) == null) continue;
            members.add(new Member(
                    lineForm.getStart().getTokenIndex(),
                    new LineFormDeclarationSyntax(
                            nextId(),
                            range(lineForm),
                            lineForm.Name(0).getText(),
                            Optional.of(tokenRange(lineForm.Name(0).getSymbol())),
                            nameSyntax(List.of(lineForm.Name(1).getSymbol())))));
        }
        members.sort(Comparator.comparingInt(Member::index));
        return members.stream().map(Member::node).toList();
    }

    /**
     * In each group, Name(0) names the class shared by every object and Name(1) onward are the
     * object names. So a group A, o1, o2 yields two object declarations, o1 and o2, each pointing
     * at A. A group with only one Name adds nothing.
     */
    private MetadataBasketDeclarationSyntax buildMetadataBasket(InterlisParser.MetaDataBasketDefContext context) {
        List<MetadataBasketDeclarationSyntax.ObjectDeclaration> objects = new ArrayList<>();
        for (InterlisParser.MetaObjectGroupContext group : context.metaObjectGroup()) {
            for (int i = 1; i < group.Name().size(); ++i) {
                Token name = group.Name(i).getSymbol();
                objects.add(new MetadataBasketDeclarationSyntax.ObjectDeclaration(
                        nextId(),
                        tokenRange(name),
                        name.getText(),
                        nameSyntax(List.of(group.Name(0).getSymbol()))));
            }
        }
        // Only FINAL is read as a modifier. The kind is REFSYSTEM when that keyword is present and
        // SIGN otherwise. The optional base basket comes from metaDataBasketRef.
        return new MetadataBasketDeclarationSyntax(
                nextId(),
                range(context),
                context.Name() == null ? "<missing-basket>" : context.Name().getText(),
                context.Name() == null ? Optional.empty() : Optional.of(tokenRange(context.Name().getSymbol())),
                context.FINAL() == null ? Set.of() : Set.of(Modifier.FINAL),
                context.REFSYSTEM() != null ? MetadataBasketSymbol.Kind.REFSYSTEM : MetadataBasketSymbol.Kind.SIGN,
                nameFromContext(context.topicRef()),
                Optional.ofNullable(context.metaDataBasketRef()).map(this::nameFromContext),
                objects);
    }

    /**
     * Each constraint in the block is wrapped with the same target NameSyntax instance, so the
     * wrappers share one node id for the target. The block as a whole becomes a RecoveredSyntax
     * tagged "external-constraints" spanning the entire block.
     */
    private SyntaxNode buildExternalConstraints(InterlisParser.ConstraintsDefContext context) {
        NameSyntax target = nameFromContext(context.classOrAssociationRef());
        List<SyntaxNode> children = new ArrayList<>();
        for (InterlisParser.ConstraintDefContext constraint : context.constraintDef()) {
            ConstraintDeclarationSyntax parsed = buildConstraint(constraint);
            children.add(new ExternalConstraintSyntax(nextId(), range(constraint), target, parsed));
        }
        return new RecoveredSyntax(nextId(), range(context), children, "external-constraints");
    }

    /**
     * Without an explicit alias, the alias is a new NameSyntax built from the target's last
     * segment, reusing that segment and its range. For example, target A.B.C gives alias C. The
     * explicit flag records whether the alias was written, and orNull carries the join's
     * optional-side marker.
     */
    private ViewDeclarationSyntax.Base viewBase(InterlisParser.RenamedViewableRefContext c, boolean orNull) {
        NameSyntax target = nameFromContext(c.viewableRef());
        NameSyntax alias = c.Name() == null
                ? new NameSyntax(
                        nextId(),
                        target.segments().getLast().range(),
                        List.of(target.segments().getLast()))
                : nameFromToken(c.Name().getSymbol());
        return new ViewDeclarationSyntax.Base(alias, target, c.Name() != null, orNull);
    }

    private NameSyntax nameFromToken(Token token) {
        return new NameSyntax(
                nextId(),
                tokenRange(token),
                List.of(new NameSyntax.NameSegmentSyntax(token.getText(), tokenRange(token))));
    }

    /**
     * Starts from the attribute's own keyword modifiers and always adds FINAL. Repeated keywords
     * still raise warnings in directModifiers, but the FINAL added here never does.
     */
    private Set<Modifier> finalViewAttributeModifiers(ParserRuleContext context) {
        HashSet<Modifier> result = new HashSet<>(directModifiers(context));
        result.add(Modifier.FINAL);
        return Set.copyOf(result);
    }

    /**
     * Formation defaults to PROJECTION and changes only when the formation holds a join, union,
     * aggregation or inspection. Without any formationDef, no Formation is attached at all.
     */
    private ViewDeclarationSyntax buildView(InterlisParser.ViewDefContext c) {
        ViewDeclarationSyntax.FormationKind kind = ViewDeclarationSyntax.FormationKind.PROJECTION;
        List<ViewDeclarationSyntax.Base> bases = new ArrayList<>();
        List<PathExpressionSyntax> paths = new ArrayList<>();
        // A formation whose base, or whose inspected path, was not written is left out, as if the
        // view had none.
        InterlisParser.FormationDefContext f = c.formationDef() == null
                || Trees.findAllRuleNodes(c.formationDef(), InterlisParser.RULE_renamedViewableRef).isEmpty()
                || c.formationDef().inspection() != null && c.formationDef().inspection().Name().isEmpty()
                ? null : c.formationDef();
        if (f != null) {
            if (f.projection() != null) {
                bases.add(viewBase(f.projection().renamedViewableRef(), false));
            } else if (f.join() != null) {
                kind = ViewDeclarationSyntax.FormationKind.JOIN;
                List<InterlisParser.RenamedViewableRefContext> refs = f.join().renamedViewableRef();
                // A join base is nullable when a type-106 token appears after its ref and before
                // the next ref starts, or before the join ends for the last ref. For example, refs
                // ending at 10 and starting at 14 mark the first base nullable if tokens 11 to 13
                // include type 106.
                for (int i = 0; i < refs.size(); i++) {
                    int end = i + 1 < refs.size()
                            ? refs.get(i + 1).getStart().getTokenIndex()
                            : f.join().getStop().getTokenIndex() + 1;
                    boolean nullable = false;
                    for (int j = refs.get(i).getStop().getTokenIndex() + 1; j < end; j++) {
                        nullable |= tokenStream.get(j).getType() == 106;
                    }
                    bases.add(viewBase(refs.get(i), nullable));
                }
            } else if (f.union() != null) {
                kind = ViewDeclarationSyntax.FormationKind.UNION;
                f.union().renamedViewableRef().forEach(x -> bases.add(viewBase(x, false)));
            } else if (f.aggregation() != null) {
                kind = ViewDeclarationSyntax.FormationKind.AGGREGATION;
                bases.add(viewBase(f.aggregation().renamedViewableRef(), false));
                // Only keys that turn into a PathExpressionSyntax are kept. A key that
                // pathExpression reports as unsupported is dropped here, though its feature code
                // has already been recorded.
                for (InterlisParser.UniqueElContext key : f.aggregation().uniqueEl()) {
                    ExpressionSyntax expression = pathExpression(key.objectOrAttributePath());
                    if (expression instanceof PathExpressionSyntax path) {
                        paths.add(path);
                    }
                }
            } else if (f.inspection() != null) {
                ViewDeclarationSyntax.Formation inspection = inspectionFormation(f.inspection());
                kind = inspection.kind();
                bases.addAll(inspection.bases());
                paths.addAll(inspection.paths());
            }
        }
        List<ViewDeclarationSyntax.BaseExtension> extensions = new ArrayList<>();
        for (InterlisParser.BaseExtensionDefContext e : c.baseExtensionDef()) {
            if (e.Name() == null) continue;
            extensions.add(new ViewDeclarationSyntax.BaseExtension(
                    nameFromToken(e.Name().getSymbol()),
                    e.renamedViewableRef().stream()
                            .map(x -> viewBase(x, false))
                            .toList()));
        }
        List<ViewDeclarationSyntax.Member> members = new ArrayList<>();
        if (c.viewAttributes() != null) for (InterlisParser.ViewAttributeContext a :
                c.viewAttributes().viewAttribute()) {
            // A view attribute without its name, or an assignment without its expression, is skipped.
            if (a.attributeDef() == null && (a.Name() == null || a.ALL() == null && a.expression() == null)) continue;
            if (a.ALL() != null) {
                members.add(new ViewDeclarationSyntax.AllOf(nameFromToken(a.Name().getSymbol())));
            } else if (a.attributeDef() != null) {
                members.add(new ViewDeclarationSyntax.Attribute(buildAttribute(a.attributeDef())));
            } else {
                members.add(new ViewDeclarationSyntax.Attribute(new AttributeDeclarationSyntax(
                        nextId(),
                        range(a),
                        a.Name().getText(),
                        Optional.of(tokenRange(a.Name().getSymbol())),
                        false,
                        a.TRANSIENT().size() > 0,
                        true,
                        false,
                        false,
                        finalViewAttributeModifiers(a),
                        new GenericTypeSyntax(nextId(), range(a), "INFERRED"),
                        List.of(buildExpression(a.expression())))));
            }
        }
        // The end name is the last Name token when the view has more than one Name. The first Name
        // is the view's own name, or "<missing-view>" when it is absent.
        return new ViewDeclarationSyntax(
                nextId(),
                range(c),
                c.Name(0) == null ? "<missing-view>" : c.Name(0).getText(),
                c.Name(0) == null ? Optional.empty() : Optional.of(tokenRange(c.Name(0).getSymbol())),
                directModifiers(c),
                c.viewRef() == null ? Optional.empty() : Optional.of(nameFromContext(c.viewRef())),
                f == null ? Optional.empty() : Optional.of(new ViewDeclarationSyntax.Formation(kind, bases, paths)),
                extensions,
                c.selection().stream()
                        .map(x -> buildExpression(x.expression()))
                        .toList(),
                members,
                c.constraintDef().stream().map(this::buildConstraint).toList(),
                c.Name().size() > 1
                        ? Optional.of(c.Name(c.Name().size() - 1).getText())
                        : Optional.empty());
    }

    private FunctionDeclarationSyntax buildFunction(InterlisParser.FunctionDefContext context) {
        // The empty-parameter-list check runs first, so a version violation is recorded even if
        // building the function's pieces later exceeds the budget.
        checkFunctionList(
                context.argumentDef().size(),
                context.LPAR(),
                context.RPAR(),
                LanguageProfile.Feature.EMPTY_FUNCTION_PARAMETERS);
        Token nameToken = context.Name().isEmpty() ? null : context.Name(0).getSymbol();
        String name = nameToken == null ? "<missing-function>" : nameToken.getText();
        List<FunctionDeclarationSyntax.FunctionParameterSyntax> parameters = new ArrayList<>();
        for (InterlisParser.ArgumentDefContext argument : context.argumentDef()) {
            String parameterName = argument.Name() == null ? "<missing>" : argument.Name().getText();
            parameters.add(new FunctionDeclarationSyntax.FunctionParameterSyntax(
                    parameterName,
                    argument.argumentType() == null
                            ? unsupportedType(argument, "MISSING_ATTRIBUTE_TYPE", "missing function argument type")
                            : buildArgumentType(argument.argumentType()),
                    mandatoryArgument(argument.argumentType())));
        }

        // Result type precedence: a BOOLEAN keyword, then an argumentType, then a placeholder when
        // there are no Name tokens at all. Otherwise the last Name token becomes a single-segment
        // domain reference.
        TypeSyntax returnType;
        if (context.BOOLEAN() != null) {
            returnType = new BooleanTypeSyntax(nextId(), tokenRange(context.BOOLEAN().getSymbol()));
        } else if (context.argumentType() != null) {
            returnType = buildArgumentType(context.argumentType());
        } else if (context.Name().isEmpty()) {
            returnType = new UnsupportedTypeSyntax(
                    nextId(), range(context), "MISSING_FUNCTION_RETURN_TYPE", "missing function result type");
        } else {
            Token returnName = context.Name().getLast().getSymbol();
            NameSyntax reference = new NameSyntax(
                    nextId(),
                    tokenRange(returnName),
                    List.of(new NameSyntax.NameSegmentSyntax(returnName.getText(), tokenRange(returnName))));
            returnType = new DomainReferenceSyntax(nextId(), reference.range(), reference);
        }

        return new FunctionDeclarationSyntax(
                nextId(),
                range(context),
                name,
                optionalRange(nameToken, context),
                parameters,
                returnType,
                mandatoryArgument(context.argumentType()),
                Optional.ofNullable(context.Explanation()).map(node -> new SourceMetadata.Text(
                        node.getText().substring(2, node.getText().length() - 2)
                                .strip(),
                        tokenRange(node.getSymbol()))));
    }

    /**
     * Null-safe: a missing argument type or attrTypeDef simply counts as not mandatory.
     */
    private boolean mandatoryArgument(InterlisParser.ArgumentTypeContext context) {
        return context != null && context.attrTypeDef() != null && context.attrTypeDef().MANDATORY() != null;
    }

    /**
     * Records a violation only when the list is empty, the language lacks the feature, and both
     * parentheses are present with non-negative token indexes. Tokens that do not come from the
     * stream carry a negative index and so never trigger it. The recorded range spans from the
     * opening to the closing parenthesis.
     */
    private void checkFunctionList(
            int count, TerminalNode opening, TerminalNode closing, LanguageProfile.Feature feature) {
        if (count == 0
                && !LanguageProfile.supports(language, feature)
                && opening != null
                && closing != null
                && opening.getSymbol().getTokenIndex() >= 0
                && closing.getSymbol().getTokenIndex() >= 0) {
            versionViolations.add(feature);
            versionViolationRanges.add(tokenRange(opening.getSymbol(), closing.getSymbol()));
        }
    }

    /**
     * An attrTypeDef wins. Without OBJECT or OBJECTS the argument must be ENUMVAL or ENUMTREEVAL,
     * otherwise it becomes an unsupported placeholder. The enum node records only whether the tree
     * form was used.
     */
    private TypeSyntax buildArgumentType(InterlisParser.ArgumentTypeContext context) {
        if (context.attrTypeDef() != null) {
            return buildAttrTypeDef(context.attrTypeDef()).type();
        }
        if (context.OBJECT() == null && context.OBJECTS() == null) {
            if (context.ENUMVAL() == null && context.ENUMTREEVAL() == null) {
                return unsupportedType(context, "FUNCTION_ARGUMENT_TYPE", "function argument type");
            }
            return new EnumArgumentTypeSyntax(nextId(), range(context), context.ENUMTREEVAL() != null);
        }
        InterlisParser.RestrictedClassOrAssRefContext restricted = context.restrictedClassOrAssRef();
        if (restricted == null) {
            return new ObjectArgumentTypeSyntax(
                    nextId(),
                    range(context),
                    Optional.of(nameFromContext(context.viewRef())),
                    List.of(),
                    context.OBJECTS() != null);
        }
        // With ANYCLASS there is no base and every listed name is a restriction. Otherwise the
        // first name is the base and the rest are restrictions. For example, A, B, C gives base A
        // with [B, C], and ANYCLASS with B, C gives no base with [B, C]. OBJECTS marks the plural
        // form.
        List<InterlisParser.ClassOrAssociationRefContext> names = restricted.classOrAssociationRef();
        boolean anyClass = restricted.ANYCLASS() != null;
        return new ObjectArgumentTypeSyntax(
                nextId(),
                range(context),
                anyClass ? Optional.empty() : Optional.of(nameFromContext(names.getFirst())),
                names.stream()
                        .skip(anyClass ? 0 : 1)
                        .map(this::nameFromContext)
                        .toList(),
                context.OBJECTS() != null);
    }

    private UnitDeclarationSyntax buildUnit(InterlisParser.UnitDefContext context) {
        Token nameToken = context.Name().isEmpty() ? null : context.Name(0).getSymbol();
        String name = nameToken == null ? "<missing-unit>" : nameToken.getText();
        Optional<NameSyntax> base =
                context.unitRef() == null ? Optional.empty() : Optional.of(nameFromContext(context.unitRef()));
        // The definition is the raw source text from the stream token right after EQ to the one
        // right before SEMI. It keeps everything between them exactly as written and stays "" when
        // nothing lies between the two.
        String definition = "";
        if (context.EQ() != null && context.SEMI() != null) {
            int eq = context.EQ().getSymbol().getTokenIndex();
            int semi = context.SEMI().getSymbol().getTokenIndex();
            if (eq + 1 < semi) {
                int start = tokenStream.get(eq + 1).getStartIndex();
                int stop = tokenStream.get(semi - 1).getStopIndex();
                if (start >= 0 && stop >= start) {
                    SourceRange definitionRange = offsets.range(start, stop);
                    definition = source.text()
                            .substring(definitionRange.startOffset(), definitionRange.endOffset());
                }
            }
        }
        // With a bracket, Name(1) is the binding name used as the declaration name and Name(0) is
        // kept as the long name. Without one, both are the same token. For example, names A and B
        // with a bracket bind B and keep A as the long name.
        Token binding = context.LSBR() == null || context.Name(1) == null ? nameToken : context.Name(1).getSymbol();
        ArrayList<UnitDeclarationSyntax.Component> components = new ArrayList<>();
        // Walks the composed unit's children in order. A type-54 token switches the running
        // operator to DIVIDE, a type-97 token switches it to MULTIPLY, and each unit reference
        // takes the operator current at that point. So ref, 54, ref, 97, ref yields MULTIPLY,
        // DIVIDE, MULTIPLY, with the first defaulting to MULTIPLY.
        if (context.composedUnit() != null) {
            UnitSymbol.Operator operator = UnitSymbol.Operator.MULTIPLY;
            for (ParseTree child : context.composedUnit().children) {
                if (child instanceof TerminalNode token && token.getSymbol().getType() == 54) {
                    operator = UnitSymbol.Operator.DIVIDE;
                } else if (child instanceof TerminalNode token
                        && token.getSymbol().getType() == 97) {
                    operator = UnitSymbol.Operator.MULTIPLY;
                } else if (child instanceof InterlisParser.UnitRefContext ref) {
                    components.add(new UnitDeclarationSyntax.Component(operator, nameFromContext(ref)));
                }
            }
        }
        Optional<NameSyntax> derived =
                context.derivedUnit() == null
                        ? Optional.empty()
                        : Optional.of(nameFromContext(context.derivedUnit().unitRef()));
        ArrayList<UnitSymbol.ConversionFactor> factors = new ArrayList<>();
        Optional<String> function = Optional.empty();
        if (context.derivedUnit() != null) {
            InterlisParser.DerivedUnitContext conversion = context.derivedUnit();
            // A FUNCTION conversion keeps only the raw explanation text and no factors. The factor
            // walk below uses the same operator switching as the composed unit.
            if (conversion.FUNCTION() != null) {
                function = Optional.ofNullable(conversion.Explanation()).map(ParseTree::getText);
            } else {
                UnitSymbol.Operator operator = UnitSymbol.Operator.MULTIPLY;
                boolean invalidConstant = false;
                for (ParseTree child : conversion.children) {
                    if (child instanceof TerminalNode token && token.getSymbol().getType() == 54) {
                        operator = UnitSymbol.Operator.DIVIDE;
                    } else if (child instanceof TerminalNode token
                            && token.getSymbol().getType() == 97) {
                        operator = UnitSymbol.Operator.MULTIPLY;
                    } else if (child instanceof InterlisParser.DecConstContext value) {
                        UnitSymbol.ConstantKind kind = value.PI() != null
                                ? UnitSymbol.ConstantKind.PI
                                : value.LNBASE() != null ? UnitSymbol.ConstantKind.LNBASE : UnitSymbol.ConstantKind.DECIMAL;
                        Optional<DecimalLiteral> decimal =
                                kind == UnitSymbol.ConstantKind.DECIMAL
                                        ? decimalLiteral(value.decimalLiteral())
                                        : Optional.empty();
                        // A decimal constant that fails to parse poisons the whole conversion: the
                        // loop skips it and the list is cleared afterwards. For example, three
                        // factors whose second is invalid end as an empty list. decimal() has
                        // already recorded the diagnostic for the bad value.
                        if (kind == UnitSymbol.ConstantKind.DECIMAL && decimal.isEmpty()) {
                            invalidConstant = true;
                            continue;
                        }
                        factors.add(new UnitSymbol.ConversionFactor(operator, kind, decimal, range(value)));
                    }
                }
                if (invalidConstant) {
                    factors.clear();
                }
            }
        }
        return new UnitDeclarationSyntax(
                nextId(),
                range(context),
                binding == null ? name : binding.getText(),
                optionalRange(binding, context),
                name,
                context.ABSTRACT() != null,
                base,
                derived,
                components,
                factors,
                function,
                definition);
    }

    private ContextDeclarationSyntax buildContext(InterlisParser.ContextDefContext context) {
        // In each mapping the first domain reference is the source and all the following ones are
        // its targets. For example, A, B, C maps A to [B, C].
        List<ContextDeclarationSyntax.Mapping> mappings = context.contextMapping().stream()
                .map(m -> new ContextDeclarationSyntax.Mapping(
                        nameFromContext(m.domainRef(0)),
                        m.domainRef().subList(1, m.domainRef().size()).stream()
                                .map(this::nameFromContext)
                                .toList()))
                .toList();
        return new ContextDeclarationSyntax(
                nextId(),
                range(context),
                context.Name().getText(),
                Optional.of(tokenRange(context.Name().getSymbol())),
                mappings);
    }

    private TopicSyntax buildTopic(InterlisParser.TopicDefContext context) {
        Token nameToken = context.Name().isEmpty() ? null : context.Name(0).getSymbol();
        String name = nameToken == null ? "<missing-topic>" : nameToken.getText();
        // directModifiers returns a mutable LinkedHashSet, which is why VIEW can be added here. If
        // the VIEW keyword was already collected, the add changes nothing.
        Set<Modifier> modifiers = directModifiers(context);
        if (context.VIEW() != null) {
            modifiers.add(Modifier.VIEW);
        }
        // When EXTENDS is present, the first topic reference is the base and is skipped when
        // listing dependencies. For example, a base A with dependencies B and C gives base A and
        // dependencies [B, C]. Without DEPENDS the dependency list stays empty even if references
        // exist.
        Optional<NameSyntax> base = Optional.empty();
        if (context.EXTENDS() != null && !context.topicRef().isEmpty()) {
            base = Optional.of(nameFromContext(context.topicRef(0)));
        }
        List<NameSyntax> dependencies = new ArrayList<>();
        if (!context.DEPENDS().isEmpty()) {
            int skip = context.EXTENDS() != null ? 1 : 0;
            for (int i = skip; i < context.topicRef().size(); ++i) {
                dependencies.add(nameFromContext(context.topicRef(i)));
            }
        }
        // Definitions are walked in their parse order, so topic members need no sorting. Domain
        // and unit sections are flattened into their individual declarations rather than kept as
        // one node.
        List<SyntaxNode> members = new ArrayList<>();
        for (InterlisParser.DefinitionsContext definition : context.definitions()) {
            if (definition.domainSection() != null) {
                definition.domainSection().domainDef().stream()
                        .map(this::buildDomain)
                        .forEach(members::add);
            } else if (definition.unitSection() != null) {
                definition.unitSection().unitDef().stream()
                        .map(this::buildUnit)
                        .forEach(members::add);
            } else {
                members.add(buildDefinition(definition));
            }
        }
        return new TopicSyntax(
                nextId(),
                range(context),
                name,
                modifiers,
                endName(context.END(), context),
                base,
                dependencies,
                members,
                oidRules(context),
                context.genericRef().stream().map(this::nameFromContext).toList());
    }

    /**
     * Returns the first kind of declaration present, in the order listed. A definition matching
     * none of them becomes an unsupported declaration tagged DECLARATION.
     */
    private SyntaxNode buildDefinition(InterlisParser.DefinitionsContext context) {
        if (context.classDef() != null) return buildClass(context.classDef());
        if (context.structureDef() != null) return buildStructure(context.structureDef());
        if (context.associationDef() != null) return buildAssociation(context.associationDef());
        if (context.viewDef() != null) return buildView(context.viewDef());
        if (context.graphicDef() != null) return buildGraphic(context.graphicDef());
        if (context.constraintsDef() != null) return buildExternalConstraints(context.constraintsDef());
        if (context.functionDef() != null) return buildFunction(context.functionDef());
        if (context.metaDataBasketDef() != null) return buildMetadataBasket(context.metaDataBasketDef());
        return unsupportedDeclaration(context, "DECLARATION", "unknown declaration");
    }

    private ClassDeclarationSyntax buildClass(InterlisParser.ClassDefContext context) {
        Token nameToken = context.Name().isEmpty() ? null : context.Name(0).getSymbol();
        String name = nameToken == null ? "<missing-class>" : nameToken.getText();
        // A base is taken only when both EXTENDS and the referenced name exist. A reference
        // without EXTENDS is ignored.
        Optional<NameSyntax> base = context.EXTENDS() != null && context.classOrStructureRef() != null
                ? Optional.of(nameFromContext(context.classOrStructureRef()))
                : Optional.empty();
        List<SyntaxNode> members = buildClassMembers(context.classOrStructureDef());
        return new ClassDeclarationSyntax(
                nextId(),
                range(context),
                name,
                optionalRange(nameToken, context),
                modifiers(context),
                base,
                members,
                oidRules(context),
                endName(context.END(), context));
    }

    private StructureDeclarationSyntax buildStructure(InterlisParser.StructureDefContext context) {
        Token nameToken = context.Name().isEmpty() ? null : context.Name(0).getSymbol();
        String name = nameToken == null ? "<missing-structure>" : nameToken.getText();
        Optional<NameSyntax> base = context.EXTENDS() != null && context.structureRef() != null
                ? Optional.of(nameFromContext(context.structureRef()))
                : Optional.empty();
        List<SyntaxNode> members = buildClassMembers(context.classOrStructureDef());
        return new StructureDeclarationSyntax(
                nextId(), range(context), name, optionalRange(nameToken, context), modifiers(context), base, members);
    }

    /**
     * A drawing assignment value is a meta object reference, a factor expression, or a case list
     * keyed by an attribute path. Each case carries an enumeration range whose constants lose
     * their first character. The upper bound exists only when the range names two constants.
     */
    private GraphicDeclarationSyntax buildGraphic(InterlisParser.GraphicDefContext context) {
        List<GraphicDeclarationSyntax.Rule> rules = new ArrayList<>();
        for (InterlisParser.DrawingRuleContext rule : context.drawingRule()) {
            List<GraphicDeclarationSyntax.Clause> clauses = new ArrayList<>();
            for (InterlisParser.CondSignParamAssignmentContext clause : rule.condSignParamAssignment()) {
                List<GraphicDeclarationSyntax.Assignment> assignments = new ArrayList<>();
                for (InterlisParser.SignParamAssignmentContext assignment : clause.signParamAssignment()) {
                    // An assignment or case that error recovery cut short is skipped.
                    if (assignment.Name() == null || assignment.metaObjectRef() == null && assignment.factor() == null
                            && assignment.attributePath() == null) continue;
                    GraphicDeclarationSyntax.Value value;
                    if (assignment.metaObjectRef() != null) {
                        value = new GraphicDeclarationSyntax.MetaObjectValue(nameFromContext(assignment.metaObjectRef()));
                    } else if (assignment.factor() != null) {
                        value = new GraphicDeclarationSyntax.ExpressionValue(buildFactor(assignment.factor()));
                    } else {
                        List<GraphicDeclarationSyntax.EnumAssignment> cases = new ArrayList<>();
                        for (InterlisParser.EnumAssignmentContext entry : assignment.enumAssignment()) {
                            InterlisParser.EnumRangeContext range = entry.enumRange();
                            if (range == null || entry.metaObjectRef() == null && entry.constant() == null
                                    || range.enumerationConst().stream().anyMatch(c -> c.getText().isEmpty())) continue;
                            GraphicDeclarationSyntax.Value v = entry.metaObjectRef() != null
                                    ? new GraphicDeclarationSyntax.MetaObjectValue(nameFromContext(entry.metaObjectRef()))
                                    : new GraphicDeclarationSyntax.ExpressionValue(constantExpression(entry.constant()));
                            cases.add(new GraphicDeclarationSyntax.EnumAssignment(
                                    range(entry),
                                    range.enumerationConst(0).getText().substring(1),
                                    range.enumerationConst().size() > 1
                                            ? Optional.of(range.enumerationConst(1).getText().substring(1))
                                            : Optional.empty(),
                                    v));
                        }
                        value = new GraphicDeclarationSyntax.AccordingValue(
                                pathExpression(assignment.attributePath().objectOrAttributePath()), cases);
                    }
                    assignments.add(new GraphicDeclarationSyntax.Assignment(
                            range(assignment), nameSyntax(List.of(assignment.Name().getSymbol())), value));
                }
                // A clause's condition is optional. A clause without an expression applies its
                // assignments unconditionally as far as this node records.
                clauses.add(new GraphicDeclarationSyntax.Clause(
                        range(clause),
                        Optional.ofNullable(clause.expression()).map(this::buildExpression),
                        assignments));
            }
            rules.add(new GraphicDeclarationSyntax.Rule(
                    nextId(),
                    range(rule),
                    rule.Name().getText(),
                    Optional.of(tokenRange(rule.Name().getSymbol())),
                    modifiers(rule),
                    Optional.ofNullable(rule.classRef()).map(this::nameFromContext),
                    clauses));
        }
        return new GraphicDeclarationSyntax(
                nextId(),
                range(context),
                context.Name(0) == null ? "<missing-graphic>" : context.Name(0).getText(),
                context.Name(0) == null ? Optional.empty() : Optional.of(tokenRange(context.Name(0).getSymbol())),
                modifiers(context),
                Optional.ofNullable(context.graphicRef()).map(this::nameFromContext),
                Optional.ofNullable(context.viewableRef()).map(this::nameFromContext),
                context.selection().stream()
                        .map(x -> buildExpression(x.expression()))
                        .toList(),
                rules,
                endName(context.END(), context));
    }

    /**
     * A null body gives no members. Attributes, constraints and parameters are built in grouped
     * loops and then sorted by start token index back into source order, just like model members.
     */
    private List<SyntaxNode> buildClassMembers(InterlisParser.ClassOrStructureDefContext context) {
        if (context == null) return List.of();
        List<Member> members = new ArrayList<>();
        for (InterlisParser.AttributeDefContext attribute : context.attributeDef()) {
            members.add(new Member(attribute.getStart().getTokenIndex(), buildAttribute(attribute)));
        }
        for (InterlisParser.ConstraintDefContext constraint : context.constraintDef()) {
            members.add(new Member(constraint.getStart().getTokenIndex(), buildConstraint(constraint)));
        }
        for (InterlisParser.ParameterDefContext parameter : context.parameterDef()) {
            // A parameter without an attrTypeDef is typed as a meta object with an optional class
            // reference. Its mandatory flag can then only be false.
            TypeSyntax type = parameter.attrTypeDef() != null
                    ? buildAttrTypeDef(parameter.attrTypeDef()).type()
                    : new MetaObjectTypeSyntax(
                            nextId(), range(parameter), Optional.ofNullable(parameter.classRef()).map(this::nameFromContext));
            members.add(new Member(
                    parameter.getStart().getTokenIndex(),
                    new ParameterDeclarationSyntax(
                            nextId(),
                            range(parameter),
                            parameter.Name().getText(),
                            Optional.of(tokenRange(parameter.Name().getSymbol())),
                            parameter.attrTypeDef() != null
                                    && parameter.attrTypeDef().MANDATORY() != null,
                            modifiers(parameter),
                            type)));
        }
        members.sort(Comparator.comparingInt(Member::index));
        return members.stream().map(Member::node).toList();
    }

    private AttributeDeclarationSyntax buildAttribute(InterlisParser.AttributeDefContext context) {
        // Falls back to the UUIDOID token when there is no Name, and to "<missing-attribute>" with
        // no name range when neither exists.
        Token nameToken = context.Name() != null
                ? context.Name().getSymbol()
                : context.UUIDOID() != null ? context.UUIDOID().getSymbol() : null;
        String name = nameToken == null ? "<missing-attribute>" : nameToken.getText();
        // CONTINUOUS without SUBDIVISION records an error at the attribute name but still builds
        // the attribute with its continuous flag set. Without a name token, no diagnostic is
        // recorded.
        if (context.CONTINUOUS() != null && context.SUBDIVISION() == null && nameToken != null) {
            propertyDiagnostics.add(DiagnosticDraft.of(new DiagnosticCode("ILI-SYN-0002"), Severity.ERROR,
                            Phase.PARSING, "diagnostic.syntax.unexpected").at(tokenRange(nameToken))
                    .argument(new DiagnosticArgument.TokenArgument("actual", name))
                    .argument(new DiagnosticArgument.IdentifierListArgument("expected", List.of("SUBDIVISION"))));
        }
        TypeResult type;
        if (context.attrTypeDef() != null) {
            type = buildAttrTypeDef(context.attrTypeDef());
        } else if (context.lineType() != null) {
            type = new TypeResult(
                    unsupportedType(context.lineType(), "GEOMETRY_LINE", "geometry line type"), false);
        } else {
            type = new TypeResult(
                    new UnsupportedTypeSyntax(
                            nextId(), range(context), "MISSING_ATTRIBUTE_TYPE", "missing attribute type"),
                    false);
            unsupportedFeatures.add("MISSING_ATTRIBUTE_TYPE");
        }
        // TRANSIENT() yields a list here, so any number of TRANSIENT tokens, one or more, makes
        // the attribute transient.
        boolean transientAttribute = context.TRANSIENT() != null && !context.TRANSIENT().isEmpty();
        Set<Modifier> attributeModifiers = directModifiers(context);
        return new AttributeDeclarationSyntax(
                nextId(),
                range(context),
                name,
                optionalRange(nameToken, context),
                type.mandatory,
                transientAttribute,
                context.ASSIGN() != null,
                context.CONTINUOUS() != null,
                context.SUBDIVISION() != null,
                attributeModifiers,
                type.type,
                context.expression().stream()
                        .map(this::buildExpression)
                        .toList());
    }

    private DomainDeclarationSyntax buildDomain(InterlisParser.DomainDefContext context) {
        // Uses the labelled name token from the grammar rule. When it is absent, the domain is
        // named "<missing-domain>" and has no name range.
        Token name = context.name;
        Optional<NameSyntax> base =
                Optional.ofNullable(context.domainRef()).map(this::nameFromContext);
        // Type precedence is an explicit type, then numeric, then enumeration. A bare MANDATORY
        // gives an "INHERITED" generic type located at that keyword. Anything else becomes an
        // unsupported placeholder.
        TypeSyntax type;
        if (context.type() != null) {
            type = buildType(context.type());
        } else if (context.numeric() != null) {
            type = numericType(context.numeric());
        } else if (context.enumeration() != null) {
            type = enumerationType(context.enumeration());
        } else if (context.MANDATORY() != null) {
            type = new GenericTypeSyntax(nextId(), tokenRange(context.MANDATORY().getSymbol()), "INHERITED");
        } else {
            type = unsupportedType(context, "UNSUPPORTED_DOMAIN_TYPE", "unsupported domain type");
        }
        List<ConstraintDeclarationSyntax> constraints = new ArrayList<>();
        for (InterlisParser.DomainConstraintContext constraint : context.domainConstraint()) {
            InterlisParser.ExpressionContext condition = constraint.expression();
            SourceRange constraintRange = range(constraint);
            constraints.add(new ConstraintDeclarationSyntax(
                    nextId(),
                    constraintRange,
                    Optional.ofNullable(constraint.Name()).map(ParseTree::getText),
                    ConstraintKind.DOMAIN,
                    Optional.ofNullable(condition).map(this::buildExpression),
                    List.of(),
                    Optional.empty(),
                    Optional.empty(),
                    false,
                    Optional.empty(),
                    Optional.empty()));
            // The version check runs once per domain constraint, so a domain with two constraints
            // in an unsupporting language records two violations, each with its own range.
            if (!LanguageProfile.supports(language, LanguageProfile.Feature.DOMAIN_CONSTRAINT)) {
                versionViolations.add(LanguageProfile.Feature.DOMAIN_CONSTRAINT);
                versionViolationRanges.add(constraintRange);
            }
        }
        return new DomainDeclarationSyntax(
                nextId(),
                range(context),
                name == null ? "<missing-domain>" : name.getText(),
                optionalRange(name, context),
                directModifiers(context),
                base,
                type,
                constraints);
    }

    private AssociationDeclarationSyntax buildAssociation(InterlisParser.AssociationDefContext context) {
        Token nameToken = associationNameToken(context);
        String name = nameToken == null ? "<anonymous-association>" : nameToken.getText();
        Optional<SourceRange> nameRange = nameToken == null ? Optional.empty() : Optional.of(tokenRange(nameToken));
        List<RoleDeclarationSyntax> roles = new ArrayList<>();
        List<AttributeDeclarationSyntax> attributes = new ArrayList<>();
        for (InterlisParser.RoleDefContext role : context.roleDef()) {
            // A role definition containing a colon is treated as an association attribute rather
            // than a role. Role-style and attribute-style entries are therefore split here by that
            // token alone.
            if (role.children == null) continue;
            if (role.COLON() != null) {
                attributes.add(buildAssociationAttribute(role));
            } else {
                roles.add(buildRole(role));
            }
        }
        for (InterlisParser.AttributeDefContext attribute : context.attributeDef()) {
            attributes.add(buildAttribute(attribute));
        }
        List<ConstraintDeclarationSyntax> constraints = new ArrayList<>();
        for (InterlisParser.ConstraintDefContext constraint : context.constraintDef()) {
            constraints.add(buildConstraint(constraint));
        }
        Optional<String> endName = Optional.empty();
        // Finds the END name with the same forward scan that endName performs: the first type-185
        // token after END within the association's tokens.
        if (context.END() != null) {
            int endIndex = context.END().getSymbol().getTokenIndex();
            for (int i = endIndex + 1; i <= context.getStop().getTokenIndex(); ++i) {
                Token token = tokenStream.get(i);
                if (token.getType() != 185) continue;
                endName = Optional.of(token.getText());
                break;
            }
        }
        Optional<NameSyntax> baseAssociation = context.associationRef() == null
                ? Optional.empty()
                : Optional.of(nameFromContext(context.associationRef()));
        Set<Modifier> associationModifiers = modifiers(context);
        // Modifier.OID is removed whenever the object OID rule contains NO, whatever put it into
        // the set.
        if (context.objectOidRule() != null && context.objectOidRule().NO() != null) {
            associationModifiers.remove(Modifier.OID);
        }
        return new AssociationDeclarationSyntax(
                nextId(),
                range(context),
                name,
                nameRange,
                endName,
                baseAssociation,
                associationModifiers,
                roles,
                attributes,
                constraints,
                oidRules(context),
                context.cardinality() == null || context.cardinality().children == null
                        ? Optional.empty()
                        : Optional.of(cardinality(context.cardinality())),
                context.renamedViewableRef() == null
                        ? Optional.empty()
                        : Optional.of(viewBase(context.renamedViewableRef(), false)));
    }

    /**
     * Mandatory if either the role-level MANDATORY keyword or the type definition says so. These
     * attributes are never transient, continuous or subdivided, and carry no expressions.
     */
    private AttributeDeclarationSyntax buildAssociationAttribute(InterlisParser.RoleDefContext context) {
        Token nameToken = context.Name() == null ? null : context.Name().getSymbol();
        String name = nameToken == null ? "<missing-attribute>" : nameToken.getText();
        TypeResult type;
        if (context.attrTypeDef() != null) {
            type = buildAttrTypeDef(context.attrTypeDef());
        } else if (context.enumeration() != null) {
            type = new TypeResult(enumerationType(context.enumeration()), false);
        } else if (context.numeric() != null) {
            type = new TypeResult(numericType(context.numeric()), false);
        } else {
            type = new TypeResult(
                    new UnsupportedTypeSyntax(
                            nextId(), range(context), "MISSING_ATTRIBUTE_TYPE", "missing association attribute type"),
                    false);
            unsupportedFeatures.add("MISSING_ATTRIBUTE_TYPE");
        }
        return new AttributeDeclarationSyntax(
                nextId(),
                range(context),
                name,
                optionalRange(nameToken, context),
                context.MANDATORY() != null || type.mandatory,
                false,
                context.ASSIGN() != null,
                false,
                false,
                directModifiers(context),
                type.type,
                List.of());
    }

    /**
     * The first Name counts as the association's name only if it comes before the first role.
     * Later Name tokens belong to roles or the END clause. For example, a first Name at token 12
     * with the first role starting at token 10 makes the association anonymous.
     */
    private Token associationNameToken(InterlisParser.AssociationDefContext context) {
        if (context.Name().isEmpty()) {
            return null;
        }
        Token candidate = context.Name(0).getSymbol();
        int firstRole =
                context.roleDef().isEmpty() ? Integer.MAX_VALUE : context.roleDef(0).getStart().getTokenIndex();
        return candidate.getTokenIndex() < firstRole ? candidate : null;
    }

    private RoleDeclarationSyntax buildRole(InterlisParser.RoleDefContext context) {
        Token nameToken = context.Name() == null ? null : context.Name().getSymbol();
        String name = nameToken == null ? "<missing-role>" : nameToken.getText();
        // HASH takes precedence over LT. Only a role with neither is a plain NONE aggregation.
        RoleAggregation aggregation = context.HASH() != null
                ? RoleAggregation.COMPOSITION
                : context.LT() != null ? RoleAggregation.AGGREGATION : RoleAggregation.NONE;
        if (context.COLON() != null) {
            unsupportedFeatures.add("ATTRIBUTE_STYLE_ROLE");
            NameSyntax target = syntheticName("UNSUPPORTED_ROLE", range(context));
            return new RoleDeclarationSyntax(
                    nextId(),
                    range(context),
                    name,
                    optionalRange(nameToken, context),
                    Cardinality.unboundedFrom(0L),
                    List.of(new RoleDeclarationSyntax.Target(target, List.of())),
                    modifiers(context),
                    aggregation,
                    false,
                    Optional.empty());
        }
        // Without an explicit cardinality, a composition role defaults to 0..1 under ILI23 and
        // 1..1 otherwise, and every other role to an open range from 0. explicitCardinality is
        // passed on so later stages can tell defaulted values from written ones.
        boolean explicitCardinality = context.cardinality() != null;
        Cardinality cardinality;
        if (explicitCardinality) {
            cardinality = cardinality(context.cardinality());
        } else if (aggregation == RoleAggregation.COMPOSITION) {
            cardinality = language == LanguageVersion.ILI23
                    ? new Cardinality(BigInteger.ZERO, CardinalityUpper.finite(1L))
                    : new Cardinality(BigInteger.ONE, CardinalityUpper.finite(1L));
        } else {
            cardinality = Cardinality.unboundedFrom(0L);
        }
        // Each target follows the base-plus-restrictions scheme. ANYCLASS becomes a synthetic
        // "ANYCLASS" name at its token with every listed name as a restriction. A role with no
        // target gets a synthetic placeholder target and the MISSING_ROLE_TARGET code.
        List<RoleDeclarationSyntax.Target> targets = new ArrayList<>();
        for (InterlisParser.RestrictedClassOrAssRefContext target : context.restrictedClassOrAssRef()) {
            List<InterlisParser.ClassOrAssociationRefContext> names = target.classOrAssociationRef();
            boolean any = target.ANYCLASS() != null;
            if (!any && names.isEmpty()) continue;
            NameSyntax base = any
                    ? syntheticName("ANYCLASS", tokenRange(target.ANYCLASS().getSymbol()))
                    : nameFromContext(names.getFirst());
            targets.add(new RoleDeclarationSyntax.Target(
                    base,
                    names.stream()
                            .skip(any ? 0 : 1)
                            .map(this::nameFromContext)
                            .toList()));
        }
        if (targets.isEmpty()) {
            targets.add(new RoleDeclarationSyntax.Target(syntheticName("UNRESOLVED_ROLE_TARGET", range(context)), List.of()));
            unsupportedFeatures.add("MISSING_ROLE_TARGET");
        }
        return new RoleDeclarationSyntax(
                nextId(),
                range(context),
                name,
                optionalRange(nameToken, context),
                cardinality,
                targets,
                modifiers(context),
                aggregation,
                explicitCardinality,
                context.factor() == null ? Optional.empty() : Optional.of(buildFactor(context.factor())));
    }

    private ConstraintDeclarationSyntax buildConstraint(InterlisParser.ConstraintDefContext context) {
        if (context.mandatoryConstraint() != null) {
            InterlisParser.MandatoryConstraintContext mandatory = context.mandatoryConstraint();
            // Under ILI23 a named mandatory constraint is a version violation located at the inner
            // constraint. The returned node still uses the outer constraintDef range.
            if (language == LanguageVersion.ILI23 && mandatory.Name() != null) {
                versionViolations.add(LanguageProfile.Feature.NAMED_OR_BASKET_CONSTRAINT);
                versionViolationRanges.add(range(mandatory));
            }
            Optional<String> name =
                    mandatory.Name() == null ? Optional.empty() : Optional.of(mandatory.Name().getText());
            Optional<ExpressionSyntax> expression = mandatory.expression() == null
                    ? Optional.empty()
                    : Optional.of(buildExpression(mandatory.expression()));
            return new ConstraintDeclarationSyntax(
                    nextId(),
                    range(context),
                    name,
                    ConstraintKind.MANDATORY,
                    expression,
                    List.of(),
                    Optional.empty(),
                    Optional.empty(),
                    false,
                    Optional.empty(),
                    Optional.empty());
        }
        if (context.uniquenessConstraint() != null) {
            InterlisParser.UniquenessConstraintContext unique = context.uniquenessConstraint();
            Optional<String> name =
                    unique.Name() == null ? Optional.empty() : Optional.of(unique.Name().getText());
            Optional<ExpressionSyntax> where = unique.expression() == null
                    ? Optional.empty()
                    : Optional.of(buildExpression(unique.expression()));
            List<ExpressionSyntax> uniqueKeys = new ArrayList<>();
            Optional<PathExpressionSyntax> prefix = Optional.empty();
            // Global uniqueness turns each key into a path expression. Local uniqueness uses the
            // grammar's labelled token lists: prefix becomes one multi-segment path and each field
            // becomes its own single-token path.
            if (unique.globalUniqueness() != null) {
                for (InterlisParser.UniqueElContext key : unique.globalUniqueness().uniqueEl()) {
                    uniqueKeys.add(pathExpression(key.objectOrAttributePath()));
                }
            } else if (unique.localUniqueness() != null && !unique.localUniqueness().prefix.isEmpty()) {
                InterlisParser.LocalUniquenessContext local = unique.localUniqueness();
                prefix = Optional.of(tokenPath(local.prefix));
                for (Token field : local.fields) {
                    uniqueKeys.add(tokenPath(List.of(field)));
                }
            }
            if (language == LanguageVersion.ILI23 && (unique.Name() != null || unique.BASKET() != null)) {
                versionViolations.add(LanguageProfile.Feature.NAMED_OR_BASKET_CONSTRAINT);
                versionViolationRanges.add(range(unique));
            }
            return new ConstraintDeclarationSyntax(
                    nextId(),
                    range(context),
                    name,
                    ConstraintKind.UNIQUENESS,
                    where,
                    uniqueKeys,
                    Optional.empty(),
                    prefix,
                    unique.BASKET() != null,
                    Optional.empty(),
                    Optional.empty());
        }
        if (context.plausibilityConstraint() != null) {
            InterlisParser.PlausibilityConstraintContext plausibility = context.plausibilityConstraint();
            if (language == LanguageVersion.ILI23 && plausibility.Name() != null) {
                versionViolations.add(LanguageProfile.Feature.NAMED_OR_BASKET_CONSTRAINT);
                versionViolationRanges.add(range(plausibility));
            }
            Optional<String> name =
                    plausibility.Name() == null ? Optional.empty() : Optional.of(plausibility.Name().getText());
            Optional<ExpressionSyntax> expression = plausibility.expression() == null
                    ? Optional.empty()
                    : Optional.of(buildExpression(plausibility.expression()));
            return new ConstraintDeclarationSyntax(
                    nextId(),
                    range(context),
                    name,
                    ConstraintKind.PLAUSIBILITY,
                    expression,
                    List.of(),
                    Optional.empty(),
                    Optional.empty(),
                    false,
                    plausibility.percentage == null
                            ? Optional.empty()
                            : decimalLiteral(plausibility.percentage)
                                    .map(value -> new ConstraintDeclarationSyntax.Plausibility(
                                            value,
                                            plausibility.GTEQ() != null ? BinaryOperator.GTE : BinaryOperator.LTE,
                                            range(plausibility.percentage))),
                    Optional.empty());
        }
        if (context.existenceConstraint() != null && context.existenceConstraint().attributePath().size()
                > context.existenceConstraint().viewableRef().size()) {
            InterlisParser.ExistenceConstraintContext existence = context.existenceConstraint();
            // Path 0 is the constrained attribute. Viewable ref i pairs with path i + 1, so n
            // viewable refs consume paths 1 through n. The existence node gets its own id but
            // reuses the outer constraint range.
            ExpressionSyntax source = pathExpression(existence.attributePath(0).objectOrAttributePath());
            List<ExistenceConstraintSyntax.ExistenceTargetSyntax> targets = new ArrayList<>();
            for (int i = 0; i < existence.viewableRef().size(); ++i) {
                NameSyntax viewable = nameFromContext(existence.viewableRef(i));
                ExpressionSyntax path =
                        pathExpression(existence.attributePath(i + 1).objectOrAttributePath());
                targets.add(new ExistenceConstraintSyntax.ExistenceTargetSyntax(viewable, path));
            }
            if (language == LanguageVersion.ILI23 && existence.Name() != null) {
                versionViolations.add(LanguageProfile.Feature.NAMED_OR_BASKET_CONSTRAINT);
                versionViolationRanges.add(range(existence));
            }
            return new ConstraintDeclarationSyntax(
                    nextId(),
                    range(context),
                    Optional.ofNullable(existence.Name()).map(ParseTree::getText),
                    ConstraintKind.EXISTENCE,
                    Optional.empty(),
                    List.of(),
                    Optional.of(new ExistenceConstraintSyntax(nextId(), range(context), source, targets)),
                    Optional.empty(),
                    false,
                    Optional.empty(),
                    Optional.empty());
        }
        if (context.setConstraint() != null) {
            InterlisParser.SetConstraintContext set = context.setConstraint();
            if (language == LanguageVersion.ILI23 && (set.Name() != null || set.BASKET() != null)) {
                versionViolations.add(LanguageProfile.Feature.NAMED_OR_BASKET_CONSTRAINT);
                versionViolationRanges.add(range(set));
            }
            Optional<String> name = set.Name() == null ? Optional.empty() : Optional.of(set.Name().getText());
            // The last expression is always the condition. The first one becomes the filter only
            // when WHERE is present and there are at least two expressions. For example, two
            // expressions give filter 0 and condition 1, while a single one is only the condition.
            Optional<ExpressionSyntax> condition = set.expression().isEmpty()
                    ? Optional.empty()
                    : Optional.of(buildExpression(set.expression(set.expression().size() - 1)));
            return new ConstraintDeclarationSyntax(
                    nextId(),
                    range(context),
                    name,
                    ConstraintKind.SET,
                    condition,
                    List.of(),
                    Optional.empty(),
                    Optional.empty(),
                    set.BASKET() != null,
                    Optional.empty(),
                    set.WHERE() != null && set.expression().size() > 1
                            ? Optional.of(buildExpression(set.expression(0)))
                            : Optional.empty());
        }
        // Any other constraint form becomes a MANDATORY-kind node with no expression, and
        // CONSTRAINT_UNKNOWN is recorded so the gap is visible downstream.
        unsupportedFeatures.add("CONSTRAINT_UNKNOWN");
        return new ConstraintDeclarationSyntax(
                nextId(),
                range(context),
                Optional.empty(),
                ConstraintKind.MANDATORY,
                Optional.empty(),
                List.of(),
                Optional.empty(),
                Optional.empty(),
                false,
                Optional.empty(),
                Optional.empty());
    }

    /**
     * Checks the type alternatives in order, and each result carries the MANDATORY flag alongside
     * the type. A bare MANDATORY with no type gives an "INHERITED" placeholder marked mandatory.
     * No type at all gives MISSING_ATTRIBUTE_TYPE.
     */
    private TypeResult buildAttrTypeDef(InterlisParser.AttrTypeDefContext context) {
        boolean mandatory = context.MANDATORY() != null;
        if (context.attrType() != null) {
            return new TypeResult(buildAttrType(context.attrType()), mandatory);
        }
        if (context.enumeration() != null) {
            return new TypeResult(enumerationType(context.enumeration()), mandatory);
        }
        if (context.numeric() != null) {
            return new TypeResult(numericType(context.numeric()), mandatory);
        }
        if (context.NUMERIC() != null) {
            return new TypeResult(numericTypeUnbounded(context), mandatory);
        }
        if (context.BAG() != null || context.LIST() != null) {
            return new TypeResult(collectionType(context), mandatory);
        }
        if (mandatory) {
            return new TypeResult(new GenericTypeSyntax(nextId(), range(context), "INHERITED"), true);
        }
        UnsupportedTypeSyntax unsupported = new UnsupportedTypeSyntax(
                nextId(), range(context), "MISSING_ATTRIBUTE_TYPE", "missing attribute type");
        unsupportedFeatures.add("MISSING_ATTRIBUTE_TYPE");
        return new TypeResult(unsupported, mandatory);
    }

    /**
     * The first class name is the target and the rest are restrictions. With ANYCLASS, a synthetic
     * "ANYCLASS" target sits at that keyword and every listed name is a restriction. EXTERNAL sets
     * the external flag.
     */
    private ReferenceTypeSyntax referenceType(InterlisParser.ReferenceAttrContext context) {
        InterlisParser.RestrictedClassOrAssRefContext restricted = context.restrictedClassOrAssRef();
        if (restricted == null) {
            return new ReferenceTypeSyntax(nextId(), range(context), nameFromContext(context), List.of(), context.EXTERNAL() != null);
        }
        List<InterlisParser.ClassOrAssociationRefContext> names = restricted.classOrAssociationRef();
        boolean any = restricted.ANYCLASS() != null;
        NameSyntax target = any
                ? syntheticName("ANYCLASS", tokenRange(restricted.ANYCLASS().getSymbol()))
                : nameFromContext(names.getFirst());
        return new ReferenceTypeSyntax(
                nextId(),
                range(context),
                target,
                names.stream()
                        .skip(any ? 0 : 1)
                        .map(this::nameFromContext)
                        .toList(),
                context.EXTERNAL() != null);
    }

    private TypeSyntax buildAttrType(InterlisParser.AttrTypeContext context) {
        if (context.type() != null) return buildType(context.type());
        if (context.domainRef() != null)
            return new DomainReferenceSyntax(nextId(), range(context), nameFromContext(context.domainRef()));
        if (context.referenceAttr() != null) return referenceType(context.referenceAttr());
        if (context.restrictedStructureRef() != null) {
            InterlisParser.RestrictedStructureRefContext restricted = context.restrictedStructureRef();
            if (restricted.type() != null) {
                TypeSyntax type = buildType(restricted.type());
                // When the inner type is a class value and structure refs follow, those refs are
                // appended to its restrictions. The new node reuses the inner node's id and takes
                // the wider range. For example, inner restrictions [A] plus ref B give [A, B].
                if (type instanceof ClassValueTypeSyntax value && !restricted.structureRef().isEmpty()) {
                    ArrayList<NameSyntax> restrictions = new ArrayList<>(value.restrictions());
                    restricted.structureRef().stream()
                            .map(this::nameFromContext)
                            .forEach(restrictions::add);
                    return new ClassValueTypeSyntax(value.id(), range(restricted), value.structureValue(), restrictions);
                }
                return type;
            }
            // Later alternatives apply only when no inner type exists. If nothing matches, the
            // code falls through to the generic UNSUPPORTED_ATTRIBUTE_TYPE placeholder below.
            if (restricted.ANYSTRUCTURE() != null || !restricted.structureRef().isEmpty())
                return structureValueType(restricted);
            if (restricted.numeric() != null) return numericType(restricted.numeric());
            if (restricted.enumeration() != null) return enumerationType(restricted.enumeration());
            if (restricted.referenceAttr() != null) return referenceType(restricted.referenceAttr());
        }
        UnsupportedTypeSyntax unsupported = new UnsupportedTypeSyntax(
                nextId(), range(context), "UNSUPPORTED_ATTRIBUTE_TYPE", "unsupported attribute type");
        unsupportedFeatures.add("UNSUPPORTED_ATTRIBUTE_TYPE");
        return unsupported;
    }

    private TypeSyntax buildType(InterlisParser.TypeContext context) {
        if (context.baseType() != null) return buildBaseType(context.baseType());
        if (context.lineType() != null) return lineType(context.lineType());
        // A type written as two strings becomes a formatted type that has only a minimum and a
        // maximum: no base, no parts, and no inheritance flag.
        if (context.STRING() != null && context.STRING().size() >= 2)
            return new FormattedTypeSyntax(
                    nextId(),
                    range(context),
                    Optional.empty(),
                    false,
                    false,
                    List.of(),
                    Optional.of(unquote(context.STRING(0).getText())),
                    Optional.of(unquote(context.STRING(1).getText())));
        unsupportedFeatures.add("UNSUPPORTED_TYPE");
        return unsupportedType(context, "UNSUPPORTED_TYPE", "unsupported type");
    }

    private TextTypeSyntax textType(InterlisParser.TextTypeContext text) {
        // Precedence is MTEXT, TEXT, NAME, otherwise URI. A length that is missing or beyond int
        // range is left out (see positiveInt).
        TextKind kind = text.MTEXT() != null
                ? TextKind.MTEXT
                : text.TEXT() != null ? TextKind.TEXT : text.NAME() != null ? TextKind.NAME : TextKind.URI;
        return new TextTypeSyntax(nextId(), range(text), kind, positiveInt(text.PosNumber()));
    }

    private TypeSyntax buildBaseType(InterlisParser.BaseTypeContext context) {
        if (context.textType() != null) return textType(context.textType());
        if (context.booleanType() != null) return new BooleanTypeSyntax(nextId(), range(context));
        if (context.numericType() != null) {
            InterlisParser.NumericTypeContext numericType = context.numericType();
            if (numericType.numeric() != null) return numericType(numericType.numeric());
            return numericTypeUnbounded(context.numericType());
        }
        if (context.coordinateType() != null) return coordinateType(context.coordinateType());
        if (context.oIDType() != null) {
            InterlisParser.OIDTypeContext oid = context.oIDType();
            // A UUIDOID is represented as a domain reference named from the OID context. Otherwise
            // the kind is ANY, or NUMERIC when a NUMERIC keyword or numeric range is present, or
            // else TEXT.
            if (oid.UUIDOID() != null) {
                return new DomainReferenceSyntax(nextId(), range(oid), nameFromContext(oid));
            }
            OidKind kind = oid.ANY() != null
                    ? OidKind.ANY
                    : (oid.NUMERIC() != null || oid.numeric() != null) ? OidKind.NUMERIC : OidKind.TEXT;
            // The carrier type prefers an explicit numeric range, then a text type, then an
            // unbounded numeric for a bare NUMERIC. ANY has no carrier.
            Optional<TypeSyntax> carrier = oid.numeric() != null
                    ? Optional.of(numericType(oid.numeric()))
                    : oid.textType() != null
                            ? Optional.of(textType(oid.textType()))
                            : oid.NUMERIC() != null
                                    ? Optional.of(new NumericTypeSyntax(
                                            nextId(), range(oid), Optional.empty(), Optional.empty(), false,
                                            NumericDirection.NONE, Optional.empty(), Optional.empty()))
                                    : Optional.empty();
            return new OidTypeSyntax(nextId(), range(oid), kind, carrier);
        }
        if (context.blackboxType() != null) {
            InterlisParser.BlackboxTypeContext blackbox = context.blackboxType();
            return new BlackboxTypeSyntax(
                    nextId(),
                    range(blackbox),
                    blackbox.BINARY() != null ? BlackboxKind.BINARY : BlackboxKind.XML);
        }
        if (context.alignmentType() != null) {
            InterlisParser.AlignmentTypeContext alignment = context.alignmentType();
            return new AlignmentTypeSyntax(
                    nextId(),
                    range(alignment),
                    alignment.HALIGNMENT() != null ? AlignmentKind.HORIZONTAL : AlignmentKind.VERTICAL);
        }
        if (context.classType() != null) {
            InterlisParser.ClassTypeContext classType = context.classType();
            List<NameSyntax> restrictions = new ArrayList<>();
            for (InterlisParser.ViewableRefContext restriction : classType.viewableRef()) {
                restrictions.add(nameFromContext(restriction));
            }
            for (InterlisParser.ClassOrStructureRefContext restriction : classType.classOrStructureRef()) {
                restrictions.add(nameFromContext(restriction));
            }
            return new ClassValueTypeSyntax(
                    nextId(), range(classType), classType.STRUCTURE() != null, restrictions);
        }
        if (context.formattedType() != null) {
            InterlisParser.FormattedTypeContext formatted = context.formattedType();
            // The base is a structure reference, else a domain reference, else the name made of the
            // INTERLIS token and the following Name, as far as they were written.
            NameSyntax base = formatted.structureRef() != null
                    ? nameFromContext(formatted.structureRef())
                    : formatted.domainRef() != null
                            ? nameFromContext(formatted.domainRef())
                            : nameFromContext(formatted);
            List<FormattedTypeSyntax.Part> parts = new ArrayList<>();
            if (formatted.formatDef() != null && formatted.formatDef().children != null) {
                // Walks the format definition's children in order. Type-189 terminals become
                // literal parts with their text unquoted. Attribute references become parts with
                // an optional digit count and an optional domain and an empty literal. Other
                // children are skipped.
                for (ParseTree child : formatted.formatDef().children) {
                    if (child instanceof TerminalNode literal
                            && literal.getSymbol().getType() == 189) {
                        parts.add(new FormattedTypeSyntax.Part(Optional.empty(), Optional.empty(), Optional.empty(),
                                unquote(literal.getText()), tokenRange(literal.getSymbol())));
                    } else if (child instanceof InterlisParser.BaseAttrRefContext attribute) {
                        parts.add(new FormattedTypeSyntax.Part(
                                Optional.of(
                                        nameSyntax(List.of(attribute.Name().getSymbol()))),
                                attribute.PosNumber() == null ? Optional.empty()
                                        : Optional.of(new BigInteger(attribute.PosNumber().getText())),
                                attribute.domainRef() == null ? Optional.empty()
                                        : Optional.of(nameFromContext(attribute.domainRef())),
                                "",
                                range(attribute)));
                    }
                }
            }
            return new FormattedTypeSyntax(
                    nextId(),
                    range(formatted),
                    Optional.of(base),
                    formatted.structureRef() != null,
                    formatted.formatDef() != null && formatted.formatDef().INHERITANCE() != null,
                    parts,
                    formatted.STRING().isEmpty()
                            ? Optional.empty()
                            : Optional.of(unquote(formatted.STRING(0).getText())),
                    formatted.STRING().size() < 2
                            ? Optional.empty()
                            : Optional.of(unquote(formatted.STRING(1).getText())));
        }
        if (context.dateTimeType() != null) {
            InterlisParser.DateTimeTypeContext temporal = context.dateTimeType();
            TemporalKind kind = temporal.DATE() != null
                    ? TemporalKind.DATE
                    : temporal.TIMEOFDAY() != null ? TemporalKind.TIMEOFDAY : TemporalKind.DATETIME;
            return new TemporalTypeSyntax(nextId(), range(temporal), kind);
        }
        if (context.attributeType() != null) {
            InterlisParser.AttributeTypeContext attribute = context.attributeType();
            return new AttributePathTypeSyntax(
                    nextId(),
                    range(attribute),
                    attribute.attributePath() == null
                            ? Optional.empty()
                            : Optional.of(pathExpression(attribute.attributePath().objectOrAttributePath())),
                    attribute.Name() == null ? Optional.empty() : Optional.of(nameFromToken(attribute.Name().getSymbol())),
                    attribute.attrTypeDef().stream()
                            .map(t -> buildAttrTypeDef(t).type())
                            .toList());
        }
        if (context.enumTreeValueType() != null) {
            return new EnumTreeValueSyntax(
                    nextId(), range(context), nameFromContext(context.enumTreeValueType().domainRef()));
        }
        // Records a feature code and returns a placeholder for any base type no branch above
        // handled.
        String feature = context.alignmentType() != null
                ? "ALIGNMENT"
                : context.classType() != null
                        ? "CLASS_VALUE"
                        : context.attributeType() != null ? "ATTRIBUTE_TYPE" : "UNSUPPORTED_BASE_TYPE";
        unsupportedFeatures.add(feature);
        return unsupportedType(context, feature, "unsupported base type");
    }

    private LineTypeSyntax lineType(InterlisParser.LineTypeContext context) {
        // The keyword chain falls through to MULTIAREA when none of the other geometry keywords is
        // present.
        GeometryKind kind = context.POLYLINE() != null
                ? GeometryKind.POLYLINE
                : context.SURFACE() != null
                        ? GeometryKind.SURFACE
                        : context.AREA() != null
                                ? GeometryKind.AREA
                                : context.MULTIPOLYLINE() != null
                                        ? GeometryKind.MULTIPOLYLINE
                                        : context.MULTISURFACE() != null
                                                ? GeometryKind.MULTISURFACE
                                                : GeometryKind.MULTIAREA;
        List<NameSyntax> lineForms = new ArrayList<>();
        if (context.lineForm() != null) {
            for (InterlisParser.LineFormTypeContext form : context.lineForm().lineFormType()) {
                // A line form with no Name tokens is named after its first token, so nameSyntax
                // never receives an empty list here.
                List<Token> names =
                        form.Name().stream().map(TerminalNode::getSymbol).toList();
                lineForms.add(nameSyntax(names.isEmpty() ? List.of(form.getStart()) : names));
            }
        }
        Optional<NameSyntax> vertexDomain = Optional.empty();
        if (context.controlPoints() != null && context.controlPoints().domainRef() != null) {
            vertexDomain = Optional.of(nameFromContext(context.controlPoints().domainRef()));
        }
        Optional<NameSyntax> lineAttributes = context.LINE() != null && context.Name() != null
                ? Optional.of(nameSyntax(List.of(context.Name().getSymbol())))
                : Optional.empty();
        // The overlap keeps only the lexeme of the intersection's decimal. If that literal fails
        // to parse, the overlap is empty while the intersection flag passed last stays true.
        Optional<String> overlap = Optional.ofNullable(context.intersectionDef())
                .map(InterlisParser.IntersectionDefContext::decimalLiteral)
                .flatMap(this::decimalLiteral)
                .map(DecimalLiteral::lexeme);
        return new LineTypeSyntax(
                nextId(),
                range(context),
                kind,
                lineForms,
                vertexDomain,
                lineAttributes,
                overlap,
                context.DIRECTED() != null,
                context.intersectionDef() != null);
    }

    private CoordinateTypeSyntax coordinateType(InterlisParser.CoordinateTypeContext context) {
        boolean multi = context.MULTICOORD() != null;
        List<NumericTypeSyntax> axes = new ArrayList<>();
        // Only direct children are considered as axes, in source order. A numericType child with
        // no range becomes an unbounded axis.
        for (ParseTree child : context.children) {
            if (child instanceof InterlisParser.NumericContext numeric) {
                axes.add(numericType(numeric));
            } else if (child instanceof InterlisParser.NumericTypeContext numeric) {
                axes.add(numeric.numeric() == null
                        ? numericTypeUnbounded(numeric)
                        : numericType(numeric.numeric()));
            }
        }
        // A coordinate with no axes gets one unbounded axis and COORDINATE_WITHOUT_AXES. More than
        // three axes records COORDINATE_TOO_MANY_AXES and keeps the first three, so the dimension
        // passed is the kept count. For example, four axes give dimension 3.
        if (axes.isEmpty()) {
            unsupportedFeatures.add("COORDINATE_WITHOUT_AXES");
            axes.add(numericTypeUnbounded(context));
        }
        if (axes.size() > 3) {
            unsupportedFeatures.add("COORDINATE_TOO_MANY_AXES");
        }
        List<NumericTypeSyntax> limited = axes.size() > 3 ? axes.subList(0, 3) : axes;
        Optional<String> referenceSystem =
                context.REFSYS() != null && context.STRING() != null ? Optional.of(unquote(context.STRING().getText()))
                        : Optional.empty();
        return new CoordinateTypeSyntax(
                nextId(),
                range(context),
                limited.size(),
                limited,
                multi,
                referenceSystem,
                Optional.ofNullable(context.rotationDef()).flatMap(this::rotation));
    }

    /** Empty when either axis number is missing or beyond int range. */
    private Optional<CoordinateType.Rotation> rotation(InterlisParser.RotationDefContext rotation) {
        OptionalInt from = positiveInt(rotation.PosNumber(0));
        OptionalInt to = positiveInt(rotation.PosNumber(1));
        return from.isPresent() && to.isPresent()
                ? Optional.of(new CoordinateType.Rotation(from.getAsInt(), to.getAsInt()))
                : Optional.empty();
    }

    /**
     * Empty for a number that is absent or was conjured by error recovery (negative token index),
     * both already reported by the parser; a number beyond int range is reported here like an
     * unparsable decimal.
     */
    private OptionalInt positiveInt(TerminalNode number) {
        if (number == null || number.getSymbol().getTokenIndex() < 0) return OptionalInt.empty();
        try {
            return OptionalInt.of(Integer.parseInt(number.getText()));
        } catch (NumberFormatException tooLarge) {
            propertyDiagnostics.add(unparsableNumber(number.getText(), tokenRange(number.getSymbol()), "integer"));
            return OptionalInt.empty();
        }
    }

    private DiagnosticDraft unparsableNumber(String lexeme, SourceRange range, String expected) {
        return DiagnosticDraft.of(new DiagnosticCode("ILI-SYN-0002"), Severity.ERROR,
                        Phase.PARSING, "diagnostic.syntax.unexpected").at(range)
                .argument(new DiagnosticArgument.TokenArgument("actual", lexeme))
                .argument(new DiagnosticArgument.IdentifierListArgument("expected", List.of(expected)));
    }

    private NumericTypeSyntax numericType(InterlisParser.NumericContext context) {
        Optional<DecimalLiteral> minimum = numericBoundary(context.decimalLiteral(0));
        Optional<DecimalLiteral> maximum = numericBoundary(context.decimalLiteral(1));
        Optional<NameSyntax> unit =
                context.unitRef() == null ? Optional.empty() : Optional.of(nameFromContext(context.unitRef()));
        return new NumericTypeSyntax(
                nextId(),
                range(context),
                minimum,
                maximum,
                context.CIRCULAR() != null,
                context.CLOCKWISE() != null
                        ? NumericDirection.CLOCKWISE
                        : context.COUNTERCLOCKWISE() != null
                                ? NumericDirection.COUNTERCLOCKWISE
                                : NumericDirection.NONE,
                unit,
                referenceSystem(context.refSys()));
    }

    /**
     * Only literals with an exponent are checked. After an optional sign, the mantissa must be
     * "0." followed by at least one character, and if that character is '0' every mantissa digit
     * must be '0'. For example, 0.5e3 and 0.00e3 pass, while 0.05e3, 1.5e3 and 0.e3 each record an
     * error. The parsed value is returned even when the check fails.
     */
    private Optional<DecimalLiteral> numericBoundary(InterlisParser.DecimalLiteralContext literal) {
        Optional<DecimalLiteral> value = decimalLiteral(literal);
        if (value.isEmpty()) return value;
        String text = value.orElseThrow().lexeme();
        int exponent = Math.max(text.indexOf('e'), text.indexOf('E'));
        if (exponent >= 0) {
            int start = text.startsWith("+") || text.startsWith("-") ? 1 : 0;
            boolean canonical = exponent > start + 2 && text.charAt(start) == '0' && text.charAt(start + 1) == '.';
            if (canonical && text.charAt(start + 2) == '0') {
                for (int i = start + 2; i < exponent; i++) {
                    if (text.charAt(i) != '0') {
                        canonical = false;
                        break;
                    }
                }
            }
            if (!canonical) {
                propertyDiagnostics.add(DiagnosticDraft.of(new DiagnosticCode("ILI-SYN-0002"), Severity.ERROR,
                                Phase.PARSING, "diagnostic.syntax.unexpected").at(range(literal))
                        .argument(new DiagnosticArgument.TokenArgument("actual", text))
                        .argument(new DiagnosticArgument.IdentifierListArgument("expected",
                                List.of("scaled boundary with 0.nonzero-digits or 0.zeros mantissa"))));
            }
        }
        return value;
    }

    /**
     * Accepts any rule so coordinates and collection contexts can reuse it. Only a
     * NumericTypeContext contributes circular, direction, unit and reference system; any other
     * context yields a plain unbounded number.
     */
    private NumericTypeSyntax numericTypeUnbounded(ParserRuleContext context) {
        InterlisParser.NumericTypeContext numeric = context instanceof InterlisParser.NumericTypeContext n ? n : null;
        return new NumericTypeSyntax(
                nextId(),
                range(context),
                Optional.empty(),
                Optional.empty(),
                numeric != null && numeric.CIRCULAR() != null,
                numeric != null && numeric.CLOCKWISE() != null
                        ? NumericDirection.CLOCKWISE
                        : numeric != null && numeric.COUNTERCLOCKWISE() != null
                                ? NumericDirection.COUNTERCLOCKWISE
                                : NumericDirection.NONE,
                numeric == null ? Optional.empty() : Optional.ofNullable(numeric.unitRef()).map(this::nameFromContext),
                numeric == null ? Optional.empty() : referenceSystem(numeric.refSys()));
    }

    private Optional<NumericTypeSyntax.ReferenceSystem> referenceSystem(InterlisParser.RefSysContext context) {
        if (context == null) return Optional.empty();
        // A domain reference is preferred over a meta object reference, and the boolean records
        // which one was used. The axis number is optional.
        return Optional.of(new NumericTypeSyntax.ReferenceSystem(
                nameFromContext(context.domainRef() != null ? context.domainRef() : context.metaObjectRef()),
                context.domainRef() != null,
                positiveInt(context.PosNumber())));
    }

    /**
     * Needs a magnitude token that came from the stream, otherwise the result is empty. The lexeme
     * is the source text of the whole literal range. A sign must touch its digits: "-5" yields
     * "-5", while a sign followed by whitespace and then 5 records an error and yields empty.
     */
    private Optional<String> numericLexeme(InterlisParser.DecimalLiteralContext literal) {
        if (literal == null || literal.magnitude == null || literal.magnitude.getTokenIndex() < 0) return Optional.empty();
        SourceRange literalRange = range(literal);
        String text = source.slice(literalRange);
        if (literal.sign != null && tokenRange(literal.sign).endOffset()
                != tokenRange(literal.magnitude).startOffset()) {
            propertyDiagnostics.add(DiagnosticDraft.of(new DiagnosticCode("ILI-SYN-0002"), Severity.ERROR,
                            Phase.PARSING, "diagnostic.syntax.unexpected").at(literalRange)
                    .argument(new DiagnosticArgument.TokenArgument("actual", text))
                    .argument(new DiagnosticArgument.IdentifierListArgument("expected",
                            List.of("adjacent numeric sign and digits"))));
            return Optional.empty();
        }
        return Optional.of(text);
    }

    private Optional<DecimalLiteral> decimalLiteral(InterlisParser.DecimalLiteralContext literal) {
        return numericLexeme(literal).flatMap(text -> decimal(text, range(literal)));
    }

    private EnumerationTypeSyntax enumerationType(InterlisParser.EnumerationContext context) {
        List<EnumerationTypeSyntax.EnumerationValueSyntax> values = new ArrayList<>();
        // Values are flattened depth-first across all elements, and FINAL markers are collected
        // separately by path.
        for (InterlisParser.EnumElementContext element : context.enumElement()) {
            collectEnumValues(element, "", values);
        }
        Set<String> finals = new LinkedHashSet<>();
        collectEnumFinals(context, "", finals);
        return new EnumerationTypeSyntax(
                nextId(),
                range(context),
                values,
                context.ORDERED() != null,
                context.CIRCULAR() != null, finals);
    }

    /**
     * Records the dotted path of every enumeration that carries FINAL, with "" standing for the
     * top level. For example, FINAL inside element a's sub-enumeration under b adds "a.b".
     */
    private void collectEnumFinals(InterlisParser.EnumerationContext context, String parent, Set<String> finals) {
        if (context.FINAL() != null) {
            finals.add(parent);
        }
        for (InterlisParser.EnumElementContext element : context.enumElement()) {
            String name = element.Name().stream()
                    .map(ParseTree::getText)
                    .collect(Collectors.joining("."));
            String path = parent.isEmpty() ? name : parent + "." + name;
            if (element.enumeration() != null) {
                collectEnumFinals(element.enumeration(), path, finals);
            }
        }
    }

    private void collectEnumValues(
            InterlisParser.EnumElementContext context,
            String prefix,
            List<EnumerationTypeSyntax.EnumerationValueSyntax> values) {
        // An element without Name tokens contributes nothing and its sub-elements are skipped too.
        List<Token> names = new ArrayList<>();
        for (TerminalNode node : context.Name()) {
            names.add(node.getSymbol());
        }
        if (names.isEmpty()) {
            return;
        }
        Token first = names.getFirst();
        String ownPath = names.stream().map(Token::getText).collect(Collectors.joining("."));
        String path = prefix.isEmpty() ? ownPath : prefix + "." + ownPath;
        // A value counts as nested only when its sub-enumeration has elements or a FINAL. An empty
        // sub-enumeration does not. A value written with several Name tokens is flagged as such
        // and joined with dots.
        boolean nested = context.enumeration() != null
                && (!context.enumeration().enumElement().isEmpty()
                        || context.enumeration().FINAL() != null);
        // Parents are added before their children, in pre-order. For example, a with children b
        // and c yields "a" (nested), "a.b", "a.c".
        values.add(new EnumerationTypeSyntax.EnumerationValueSyntax(
                path, tokenRange(first), nested, names.size() > 1));
        if (context.enumeration() != null) {
            for (InterlisParser.EnumElementContext child : context.enumeration().enumElement()) {
                collectEnumValues(child, path, values);
            }
        }
    }

    /**
     * ANYSTRUCTURE gives no base and every listed name as a restriction. Otherwise the first
     * structure is the base and the rest restrict it.
     */
    private StructureValueTypeSyntax structureValueType(InterlisParser.RestrictedStructureRefContext context) {
        boolean any = context.ANYSTRUCTURE() != null;
        List<InterlisParser.StructureRefContext> names = context.structureRef();
        return new StructureValueTypeSyntax(
                nextId(),
                range(context),
                any ? Optional.empty() : Optional.of(nameFromContext(names.getFirst())),
                names.stream()
                        .skip(any ? 0 : 1)
                        .map(this::nameFromContext)
                        .toList());
    }

    private CollectionTypeSyntax collectionType(InterlisParser.AttrTypeDefContext context) {
        CollectionKind kind = context.BAG() != null ? CollectionKind.BAG : CollectionKind.LIST;
        // A collection without a cardinality defaults to an open range from 0.
        Cardinality cardinality = context.cardinality() == null
                ? Cardinality.unboundedFrom(0L)
                : cardinality(context.cardinality());
        InterlisParser.RestrictedStructureRefContext restricted = context.restrictedStructureRef();
        TypeSyntax element;
        if (context.enumeration() != null) {
            element = enumerationType(context.enumeration());
        } else if (restricted == null) {
            element = new UnsupportedTypeSyntax(
                    nextId(), range(context), "MISSING_COLLECTION_ELEMENT", "missing collection element type");
            unsupportedFeatures.add("MISSING_COLLECTION_ELEMENT");
        } else if (restricted.type() != null) {
            element = buildType(restricted.type());
        } else if (language == LanguageVersion.ILI24
                && restricted.ANYSTRUCTURE() == null
                && restricted.RESTRICTION() == null
                && restricted.structureRef().size() == 1) {
            element = new DomainReferenceSyntax(nextId(), range(restricted), nameFromContext(restricted.structureRef(0)));
        } else if (restricted.ANYSTRUCTURE() != null || !restricted.structureRef().isEmpty()) {
            element = structureValueType(restricted);
        } else if (restricted.referenceAttr() != null) {
            element = referenceType(restricted.referenceAttr());
        } else if (restricted.numeric() != null) {
            element = numericType(restricted.numeric());
        } else if (restricted.enumeration() != null) {
            // An inline enumeration as a collection element is still built when the language lacks
            // the feature, but the violation is recorded at the enumeration's range.
            if (!LanguageProfile.supports(
                    language, LanguageProfile.Feature.INLINE_ENUM_COLLECTION)) {
                versionViolations.add(LanguageProfile.Feature.INLINE_ENUM_COLLECTION);
                versionViolationRanges.add(range(restricted.enumeration()));
            }
            element = enumerationType(restricted.enumeration());
        } else {
            element = new UnsupportedTypeSyntax(
                    nextId(), range(restricted), "ANYSTRUCTURE", "ANYSTRUCTURE element");
        }
        return new CollectionTypeSyntax(nextId(), range(context), kind, cardinality, element);
    }

    /**
     * Collects the type-183 terminals among the direct children as the bounds, held as BigInteger
     * so large counts do not overflow. One number with DOTDOT or MUL gives n..unbounded, one
     * number alone gives n..n, and two give the written range. For example, {3} gives 3..3, {1..*}
     * gives 1..unbounded, and {2..5} gives 2..5.
     */
    private Cardinality cardinality(InterlisParser.CardinalityContext context) {
        List<Token> numbers = new ArrayList<>();
        for (ParseTree child : context.children) {
            if (child instanceof TerminalNode terminal
                    && terminal.getSymbol().getType() == 183) {
                numbers.add(terminal.getSymbol());
            }
        }
        boolean unbounded = context.MUL() != null;
        // With no numbers, both branches set lower 0 and an unbounded upper, whether or not MUL is
        // present.
        if (numbers.isEmpty()) {
            return unbounded
                    ? Cardinality.unboundedFrom(0L)
                    : new Cardinality(BigInteger.ZERO, CardinalityUpper.unbounded());
        }
        BigInteger lower = new BigInteger(numbers.getFirst().getText());
        if (numbers.size() == 1 && context.DOTDOT() != null) {
            return unboundedCardinality(lower);
        }
        if (numbers.size() == 1 && unbounded) {
            return unboundedCardinality(lower);
        }
        BigInteger upper = numbers.size() > 1 ? new BigInteger(numbers.get(1).getText()) : lower;
        return new Cardinality(lower, new CardinalityUpper.Finite(upper));
    }

    private static Cardinality unboundedCardinality(BigInteger lower) {
        return new Cardinality(lower, CardinalityUpper.unbounded());
    }

    /**
     * Entry point for building an expression outside a full document. It shares the id counter and
     * the side collections with build.
     */
    ExpressionSyntax buildExpressionFragment(InterlisParser.ExpressionContext context) {
        return buildExpression(context);
    }

    ExpressionSyntax buildPathFragment(InterlisParser.ObjectOrAttributePathContext context) {
        return pathExpression(context);
    }

    AttributeDeclarationSyntax buildAttributeFragment(InterlisParser.AttributeDefContext context) {
        return buildAttribute(context);
    }

    private ExpressionSyntax buildExpression(InterlisParser.ExpressionContext context) {
        return buildTerm(context.term());
    }

    /**
     * Adds the feature and its range as a pair, keeping the two violation lists parallel.
     */
    private void expressionFeature(LanguageProfile.Feature feature, SourceRange range) {
        if (!LanguageProfile.supports(language, feature)) {
            versionViolations.add(feature);
            versionViolationRanges.add(range);
        }
    }

    /**
     * Implication takes exactly two operands and is not chained. The violation range spans from
     * the EQ token to the GT token.
     */
    private ExpressionSyntax buildTerm(InterlisParser.TermContext context) {
        if (context.term0().size() == 2) {
            expressionFeature(
                    LanguageProfile.Feature.IMPLICATION,
                    tokenRange(
                            context.EQ().getSymbol(),
                            context.GT().getSymbol()));
            return new BinaryExpressionSyntax(
                    nextId(),
                    range(context),
                    BinaryOperator.IMPLIES,
                    buildTerm0(context.term0(0)),
                    buildTerm0(context.term0(1)));
        }
        return buildTerm0(context.term0(0));
    }

    /**
     * Operands and operators are gathered in child order and folded left, so a - b + c becomes (a
     * - b) + c. Terminals of other types are ignored. The loop bound stops at the shorter list
     * when counts do not match. Every operator except the type-113 OR counts as arithmetic for the
     * version check.
     */
    private ExpressionSyntax buildTerm0(InterlisParser.Term0Context context) {
        List<ExpressionSyntax> operands = new ArrayList<>();
        List<BinaryOperator> operators = new ArrayList<>();
        for (ParseTree child : context.children) {
            if (child instanceof InterlisParser.Term1Context term1) {
                operands.add(buildTerm1(term1));
            } else if (child instanceof TerminalNode terminal) {
                BinaryOperator operator = switch (terminal.getSymbol().getType()) {
                    case 113 -> BinaryOperator.OR;
                    case 177 -> BinaryOperator.MINUS;
                    case 178 -> BinaryOperator.PLUS;
                    default -> null;
                };
                if (operator != null) {
                    operators.add(operator);
                    if (operator != BinaryOperator.OR) {
                        expressionFeature(
                                LanguageProfile.Feature.ARITHMETIC,
                                tokenRange(terminal.getSymbol()));
                    }
                }
            }
        }
        if (operands.isEmpty()) {
            return unsupportedExpression(context, "EMPTY_EXPRESSION", "empty expression");
        }
        ExpressionSyntax result = operands.getFirst();
        for (int i = 0; i < operators.size() && i + 1 < operands.size(); ++i) {
            result = new BinaryExpressionSyntax(
                    nextId(), range(context), operators.get(i), result, operands.get(i + 1));
        }
        return result;
    }

    /**
     * Term1 nodes are the operands of term0, so AND, DIV and MUL bind tighter than OR, PLUS and
     * MINUS. For example, a OR b AND c becomes a OR (b AND c).
     */
    private ExpressionSyntax buildTerm1(InterlisParser.Term1Context context) {
        List<ExpressionSyntax> operands = new ArrayList<>();
        List<BinaryOperator> operators = new ArrayList<>();
        for (ParseTree child : context.children) {
            if (child instanceof InterlisParser.Term2Context term2) {
                operands.add(buildTerm2(term2));
            } else if (child instanceof TerminalNode terminal) {
                BinaryOperator operator = switch (terminal.getSymbol().getType()) {
                    case 7 -> BinaryOperator.AND;
                    case 54 -> BinaryOperator.DIV;
                    case 97 -> BinaryOperator.MUL;
                    default -> null;
                };
                if (operator != null) {
                    operators.add(operator);
                    if (operator != BinaryOperator.AND) {
                        expressionFeature(
                                LanguageProfile.Feature.ARITHMETIC,
                                tokenRange(terminal.getSymbol()));
                    }
                }
            }
        }
        if (operands.isEmpty()) {
            return unsupportedExpression(context, "EMPTY_EXPRESSION", "empty expression");
        }
        ExpressionSyntax result = operands.getFirst();
        for (int i = 0; i < operators.size() && i + 1 < operands.size(); ++i) {
            result = new BinaryExpressionSyntax(
                    nextId(), range(context), operators.get(i), result, operands.get(i + 1));
        }
        return result;
    }

    private ExpressionSyntax buildTerm2(InterlisParser.Term2Context context) {
        if (context.relation() != null && context.predicate().size() >= 2) {
            // A relation holding both LT and GT maps to NEQ. Otherwise the operator comes from its
            // first token's type, and an unknown type falls back to EQ. Only the first two
            // predicates are used.
            BinaryOperator operator = context.relation().LT() != null && context.relation().GT() != null
                    ? BinaryOperator.NEQ
                    : relationOperator(context.relation().getStart().getType());
            return new BinaryExpressionSyntax(
                    nextId(),
                    range(context),
                    operator,
                    buildPredicate(context.predicate(0)),
                    buildPredicate(context.predicate(1)));
        }
        if (context.predicate().isEmpty()) {
            return unsupportedExpression(context, "EMPTY_EXPRESSION", "empty expression");
        }
        return buildPredicate(context.predicate(0));
    }

    private BinaryOperator relationOperator(int tokenType) {
        return switch (tokenType) {
            case 164 -> BinaryOperator.EQ;
            case 165 -> BinaryOperator.NEQ;
            case 171 -> BinaryOperator.LT;
            case 172 -> BinaryOperator.LTE;
            case 173 -> BinaryOperator.GT;
            case 174 -> BinaryOperator.GTE;
            default -> BinaryOperator.EQ;
        };
    }

    private ExpressionSyntax buildPredicate(InterlisParser.PredicateContext context) {
        if (context.DEFINED() != null && context.factor() != null) {
            return new DefinedExpressionSyntax(nextId(), range(context), buildFactor(context.factor()));
        }
        if (context.expression() != null) {
            ExpressionSyntax inner = buildExpression(context.expression());
            // NOT wraps the inner expression directly. A negated parenthesis therefore yields a
            // UnaryExpressionSyntax without a ParenthesizedExpressionSyntax in between.
            if (context.NOT() != null)
                return new UnaryExpressionSyntax(nextId(), range(context), UnaryOperator.NOT, inner);
            return new ParenthesizedExpressionSyntax(nextId(), range(context), inner);
        }
        if (context.factor() != null) {
            ExpressionSyntax factor = buildFactor(context.factor());
            if (context.NOT() != null)
                return new UnaryExpressionSyntax(nextId(), range(context), UnaryOperator.NOT, factor);
            return factor;
        }
        return unsupportedExpression(context, "UNSUPPORTED_PREDICATE", "unsupported predicate");
    }

    private ViewDeclarationSyntax.Formation inspectionFormation(InterlisParser.InspectionContext context) {
        // Each Name becomes a plain path segment with no association flag, no bracketed qualifier
        // and no index.
        PathExpressionSyntax path = new PathExpressionSyntax(
                nextId(),
                range(context),
                context.Name().stream()
                        .map(n -> new PathExpressionSyntax.Segment(
                                nameFromToken(n.getSymbol()),
                                false,
                                Optional.empty(),
                                Optional.empty(),
                                tokenRange(n.getSymbol())))
                        .toList());
        return new ViewDeclarationSyntax.Formation(
                context.AREA() == null
                        ? ViewDeclarationSyntax.FormationKind.INSPECTION
                        : ViewDeclarationSyntax.FormationKind.AREA_INSPECTION,
                List.of(viewBase(context.renamedViewableRef(), false)),
                List.of(path));
    }

    /**
     * Alternatives are tried in this order, and an earlier match hides any later one. An
     * inspection wins even when an object path is also present.
     */
    private ExpressionSyntax buildFactor(InterlisParser.FactorContext context) {
        if (context.inspection() != null || context.INSPECTION() != null) {
            // An inspection that error recovery left without its view, or without its basis and
            // path, becomes the unsupported expression that ends this method.
            InterlisParser.InspectionContext inspection = context.inspection();
            if (context.viewableRef() == null && (inspection == null
                    || inspection.renamedViewableRef() == null || inspection.Name().isEmpty())) {
                return unsupportedExpression(context, "UNSUPPORTED_EXPRESSION", "unsupported expression");
            }
            return new InspectionExpressionSyntax(
                    nextId(),
                    range(context),
                    Optional.ofNullable(context.viewableRef()).map(this::nameFromContext),
                    Optional.ofNullable(context.inspection()).map(this::inspectionFormation),
                    Optional.ofNullable(context.objectOrAttributePath()).map(this::pathExpression));
        }
        if (context.ALL() != null && context.objectOrAttributePath() != null) {
            return unsupportedExpression(context, "ALL_OF_PATH", "ALL OF path requires view semantics");
        }
        if (context.objectOrAttributePath() != null) return pathExpression(context.objectOrAttributePath());
        if (context.constant() != null) return constantExpression(context.constant());
        if (context.functionCall() != null) {
            InterlisParser.FunctionCallContext call = context.functionCall();
            checkFunctionList(
                    call.argument().size(),
                    call.LPAR(),
                    call.RPAR(),
                    LanguageProfile.Feature.EMPTY_FUNCTION_ARGUMENTS);
            List<ExpressionSyntax> arguments = new ArrayList<>();
            for (InterlisParser.ArgumentContext argument : call.argument()) arguments.add(buildArgument(argument));
            List<NameSyntax.NameSegmentSyntax> segments = call.Name().stream()
                    .map(n -> new NameSyntax.NameSegmentSyntax(n.getText(), tokenRange(n.getSymbol())))
                    .toList();
            // The function name's range is assembled from the first segment's start to the last
            // segment's end, using the source's id and revision.
            SourceRange nameRange = new SourceRange(
                    source.id(),
                    source.revision(),
                    segments.getFirst().range().startOffset(),
                    segments.getLast().range().endOffset());
            NameSyntax name = new NameSyntax(nextId(), nameRange, segments);
            return new FunctionCallExpressionSyntax(nextId(), range(context), name, arguments);
        }
        if (context.ALL() != null) {
            if (context.objectOrAttributePath() != null) {
                return unsupportedExpression(context, "ALL_OF_PATH", "ALL OF path requires view semantics");
            }
            return new ObjectSetExpressionSyntax(nextId(), range(context), Optional.empty());
        }
        if (context.INTERLIS() != null) {
            checkFunctionList(
                    context.argument().size(),
                    context.LPAR(),
                    context.RPAR(),
                    LanguageProfile.Feature.EMPTY_FUNCTION_ARGUMENTS);
            List<ExpressionSyntax> arguments = new ArrayList<>();
            for (InterlisParser.ArgumentContext argument : context.argument()) arguments.add(buildArgument(argument));
            // The built-in name is INTERLIS plus the last Name, or plus the URI token, or plus
            // INTERLIS itself when neither exists.
            Token nameToken = context.Name().isEmpty()
                    ? context.URI() != null ? context.URI().getSymbol() : context.INTERLIS().getSymbol()
                    : context.Name(context.Name().size() - 1).getSymbol();
            NameSyntax name =
                    nameSyntax(List.of(context.INTERLIS().getSymbol(), nameToken));
            return new BuiltinFunctionExpressionSyntax(nextId(), range(context), name, arguments);
        }
        if (context.PARAMETER() != null && !context.Name().isEmpty()) {
            List<NameSyntax.NameSegmentSyntax> segments = context.Name().stream()
                    .map(n -> new NameSyntax.NameSegmentSyntax(n.getText(), tokenRange(n.getSymbol())))
                    .toList();
            SourceRange nameRange = new SourceRange(
                    source.id(),
                    source.revision(),
                    segments.getFirst().range().startOffset(),
                    segments.getLast().range().endOffset());
            return new ParameterExpressionSyntax(
                    nextId(), range(context), new NameSyntax(nextId(), nameRange, segments));
        }
        unsupportedFeatures.add("UNSUPPORTED_EXPRESSION");
        return unsupportedExpression(context, "UNSUPPORTED_EXPRESSION", "unsupported expression");
    }

    private ExpressionSyntax buildArgument(InterlisParser.ArgumentContext context) {
        // Without ALL the argument is an ordinary expression. With ALL it becomes an object set,
        // optionally restricted by class names using the base-plus-restrictions scheme, or by a
        // viewable reference.
        if (context.ALL() == null) {
            return context.expression() == null
                    ? unsupportedExpression(context, "EMPTY_EXPRESSION", "empty expression")
                    : buildExpression(context.expression());
        }
        Optional<ObjectArgumentTypeSyntax> selection = Optional.empty();
        if (context.restrictedClassOrAssRef() != null) {
            InterlisParser.RestrictedClassOrAssRefContext restricted = context.restrictedClassOrAssRef();
            List<InterlisParser.ClassOrAssociationRefContext> names = restricted.classOrAssociationRef();
            boolean any = restricted.ANYCLASS() != null;
            selection = Optional.of(new ObjectArgumentTypeSyntax(
                    nextId(),
                    range(restricted),
                    any ? Optional.empty() : Optional.of(nameFromContext(names.getFirst())),
                    names.stream()
                            .skip(any ? 0 : 1)
                            .map(this::nameFromContext)
                            .toList(),
                    true));
        } else if (context.viewableRef() != null) {
            selection = Optional.of(new ObjectArgumentTypeSyntax(
                    nextId(),
                    range(context.viewableRef()),
                    Optional.of(nameFromContext(context.viewableRef())),
                    List.of(),
                    true));
        }
        return new ObjectSetExpressionSyntax(nextId(), range(context), selection);
    }

    private ExpressionSyntax constantExpression(InterlisParser.ConstantContext context) {
        if (context.UNDEFINED() != null) {
            return new UndefinedExpressionSyntax(nextId(), range(context));
        }
        if (context.textConst() != null) {
            // Text constants keep their lexeme exactly as written, quotes included, rather than
            // being decoded by unquote.
            String lexeme = context.textConst().getText();
            return new LiteralExpressionSyntax(
                    nextId(), range(context), LiteralKind.TEXT, lexeme, Optional.empty(), Optional.empty());
        }
        if (context.numericConst() != null) {
            InterlisParser.NumericConstContext numeric = context.numericConst();
            Optional<NameSyntax> unit =
                    Optional.ofNullable(numeric.unitRef()).map(this::nameFromContext);
            InterlisParser.DecConstContext constant = numeric.decConst();
            // PI and LNBASE keep their raw text. Decimal constants keep the source lexeme, and
            // when decimal() fails the literal is still returned with an empty value after a
            // diagnostic has been recorded. Only a missing or separated-sign lexeme gives an
            // unsupported NUMERIC_CONSTANT.
            if (constant.PI() != null || constant.LNBASE() != null) {
                return new ConstantExpressionSyntax(nextId(), range(context), constant.getText(), unit);
            }
            InterlisParser.DecimalLiteralContext literal = constant.decimalLiteral();
            Optional<String> lexeme = numericLexeme(literal);
            if (lexeme.isPresent()) {
                return new LiteralExpressionSyntax(nextId(), range(context), LiteralKind.NUMBER,
                        lexeme.get(), decimal(lexeme.get(), range(literal)), unit);
            }
            unsupportedFeatures.add("NUMERIC_CONSTANT");
            return unsupportedExpression(context, "NUMERIC_CONSTANT", "numeric constant");
        }
        if (context.classConst() != null) {
            return new ClassConstantExpressionSyntax(
                    nextId(), range(context), nameFromContext(context.classConst().viewableRef()));
        }
        if (context.attributePathConst() != null) {
            InterlisParser.AttributePathConstContext constant = context.attributePathConst();
            return new AttributeConstantExpressionSyntax(
                    nextId(),
                    range(context),
                    constant.viewableRef() == null
                            ? Optional.empty()
                            : Optional.of(nameFromContext(constant.viewableRef())),
                    constant.Name() == null
                            ? syntheticName("<missing-name>", range(constant))
                            : nameFromToken(constant.Name().getSymbol()));
        }
        if (context.enumerationConst() != null) {
            return new EnumerationConstantExpressionSyntax(
                    nextId(), range(context), context.enumerationConst().getText());
        }
        unsupportedFeatures.add("CONSTANT_KIND");
        return unsupportedExpression(context, "CONSTANT_KIND", "unsupported constant");
    }

    private boolean containsToken(ParserRuleContext context, int tokenType) {
        for (int i = context.getStart().getTokenIndex(); i <= context.getStop().getTokenIndex(); ++i) {
            if (tokenStream.get(i).getType() == tokenType) return true;
        }
        return false;
    }

    /**
     * Expects a non-empty list, because the path range is taken from its first and last tokens.
     * Each token becomes one plain segment.
     */
    private PathExpressionSyntax tokenPath(List<Token> tokens) {
        List<PathExpressionSyntax.Segment> segments = new ArrayList<>();
        for (Token token : tokens) {
            NameSyntax name = new NameSyntax(
                    nextId(), tokenRange(token),
                    List.of(new NameSyntax.NameSegmentSyntax(token.getText(), tokenRange(token))));
            segments.add(new PathExpressionSyntax.Segment(name, false, Optional.empty(), Optional.empty(), name.range()));
        }
        return new PathExpressionSyntax(
                nextId(), tokenRange(tokens.getFirst(), tokens.getLast()), segments);
    }

    private ExpressionSyntax pathExpression(InterlisParser.ObjectOrAttributePathContext context) {
        List<PathExpressionSyntax.Segment> segments = new ArrayList<>();
        for (InterlisParser.PathElContext element : context.pathEl()) {
            // A single element with a colon or EQ turns the whole path into an unsupported
            // INSPECTION_PATH expression, discarding any segments built so far.
            if (element.COLON() != null || !element.EQ().isEmpty()) {
                return unsupportedExpression(context, "INSPECTION_PATH", "inspection context is not yet represented");
            }
            Token token = firstMeaningfulToken(element);
            if (token == null) continue;
            Optional<PathIndex> selection = Optional.empty();
            // An index selection is FIRST, LAST or else POSITION, with an optional position
            // number. It is read only when the attribute reference has a bracket.
            if (element.attributeRef() != null && element.attributeRef().LSBR() != null) {
                InterlisParser.AttributeRefContext attribute = element.attributeRef();
                PathIndex.Kind kind = attribute.FIRST() != null
                        ? PathIndex.Kind.FIRST
                        : attribute.LAST() != null ? PathIndex.Kind.LAST : PathIndex.Kind.POSITION;
                selection = Optional.of(new PathIndex(
                        kind,
                        attribute.PosNumber() == null
                                ? Optional.empty()
                                : Optional.of(new BigInteger(attribute.PosNumber().getText()))));
            }
            segments.add(new PathExpressionSyntax.Segment(
                    new NameSyntax(
                            nextId(), tokenRange(token),
                            List.of(new NameSyntax.NameSegmentSyntax(token.getText(), tokenRange(token)))),
                    element.associationPath() != null
                            && element.associationPath().BACKSLASH() != null,
                    element.LSBR() == null || element.Name(1) == null
                            ? Optional.empty()
                            : Optional.of(new NameSyntax(
                                    nextId(),
                                    tokenRange(element.Name(1).getSymbol()),
                                    List.of(new NameSyntax.NameSegmentSyntax(
                                            element.Name(1).getText(),
                                            tokenRange(element.Name(1).getSymbol()))))),
                    selection,
                    range(element)));
        }
        if (segments.isEmpty()) {
            unsupportedFeatures.add("EMPTY_PATH");
            return unsupportedExpression(context, "EMPTY_PATH", "empty object path");
        }
        return new PathExpressionSyntax(nextId(), range(context), segments);
    }

    /**
     * Returns the first token in the element whose type is in the fixed list. If none matches it
     * falls back to the start token, and it returns null only when the context has no start or
     * stop.
     */
    private Token firstMeaningfulToken(ParserRuleContext context) {
        if (context.getStart() == null || context.getStop() == null) return null;
        for (int i = context.getStart().getTokenIndex();
                i <= context.getStop().getTokenIndex();
                ++i) {
            Token token = tokenStream.get(i);
            if (token.getType() == 185
                    || token.getType() == 137
                    || token.getType() == 118
                    || token.getType() == 138
                    || token.getType() == 136
                    || token.getType() == 4) return token;
        }
        return context.getStart();
    }

    /**
     * Collects name-like tokens in tree order. When there are none, it returns a synthetic
     * "<missing-name>" spanning the context, which keeps nameSyntax away from an empty list.
     */
    private NameSyntax nameFromContext(ParserRuleContext context) {
        List<Token> names = new ArrayList<>();
        collectNameTokens(context, names);
        return names.isEmpty() ? syntheticName("<missing-name>", range(context)) : nameSyntax(names);
    }

    private void collectNameTokens(ParseTree tree, List<Token> target) {
        if (tree instanceof TerminalNode terminal) {
            int type = terminal.getSymbol().getType();
            // Only tokens of these fixed types count as name parts. Punctuation and all other
            // tokens in the subtree are skipped.
            if (type == 185
                    || type == 82
                    || type == 152
                    || type == 102
                    || type == 28
                    || type == 153
                    || type == 11
                    || type == 73
                    || type == 154
                    || type == 124
                    || type == 129
                    || type == 93) {
                target.add(terminal.getSymbol());
            }
        } else if (tree instanceof ParserRuleContext rule && rule.children != null) {
            for (ParseTree child : rule.children) {
                collectNameTokens(child, target);
            }
        }
    }

    /**
     * The tokens are sorted by stream index, so callers may pass them in any order. The name's
     * range spans from the first token to the last. The list must not be empty, since getFirst
     * would throw.
     */
    private NameSyntax nameSyntax(List<Token> tokens) {
        List<Token> sorted = new ArrayList<>(tokens);
        sorted.sort(Comparator.comparingInt(Token::getTokenIndex));
        List<NameSyntax.NameSegmentSyntax> segments = sorted.stream()
                .map(t -> new NameSyntax.NameSegmentSyntax(t.getText(), tokenRange(t)))
                .toList();
        Token first = sorted.getFirst();
        Token last = sorted.getLast();
        return new NameSyntax(nextId(), tokenRange(first, last), segments);
    }

    /**
     * Uses the same range for the name and its only segment, so a placeholder points at the
     * construct it stands for.
     */
    private NameSyntax syntheticName(String text, SourceRange range) {
        return new NameSyntax(
                nextId(), range, List.of(new NameSyntax.NameSegmentSyntax(text, range)));
    }

    private Set<Modifier> modifiers(ParserRuleContext context) {
        return directModifiers(context);
    }

    /**
     * Looks only at terminal children directly under the context, so keywords inside nested rules
     * are not collected. The returned set is mutable and keeps source order, which is why callers
     * may add or remove entries.
     */
    private Set<Modifier> directModifiers(ParserRuleContext context) {
        Set<Modifier> result = new LinkedHashSet<>();
        for (ParseTree child : context.children) {
            if (child instanceof TerminalNode terminal) {
                switch (terminal.getSymbol().getType()) {
                    case 2 -> addModifier(result, Modifier.ABSTRACT, terminal.getSymbol());
                    case 50 -> addModifier(result, Modifier.DERIVED, terminal.getSymbol());
                    case 61 -> addModifier(result, Modifier.EXTENDED, terminal.getSymbol());
                    case 63 -> addModifier(result, Modifier.EXTERNAL, terminal.getSymbol());
                    case 64 -> addModifier(result, Modifier.FINAL, terminal.getSymbol());
                    case 70 -> addModifier(result, Modifier.GENERIC, terminal.getSymbol());
                    case 75 -> addModifier(result, Modifier.HIDING, terminal.getSymbol());
                    case 92 -> addModifier(result, Modifier.MANDATORY, terminal.getSymbol());
                    case 111 -> addModifier(result, Modifier.OID, terminal.getSymbol());
                    case 114 -> addModifier(result, Modifier.ORDERED, terminal.getSymbol());
                    case 144 -> addModifier(result, Modifier.TRANSIENT, terminal.getSymbol());
                    case 157 -> addModifier(result, Modifier.VIEW, terminal.getSymbol());
                    default -> {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Each helper records the feature code and returns a placeholder carrying the same code, so
     * the set and the tree always agree on what was unsupported.
     */
    private UnsupportedDeclarationSyntax unsupportedDeclaration(
            ParserRuleContext context, String feature, String construct) {
        unsupportedFeatures.add(feature);
        return new UnsupportedDeclarationSyntax(nextId(), range(context), feature, construct);
    }

    private UnsupportedDeclarationSyntax unsupportedToken(Token token, String feature, String construct) {
        unsupportedFeatures.add(feature);
        return new UnsupportedDeclarationSyntax(nextId(), tokenRange(token), feature, construct);
    }

    private UnsupportedTypeSyntax unsupportedType(
            ParserRuleContext context, String feature, String construct) {
        unsupportedFeatures.add(feature);
        return new UnsupportedTypeSyntax(nextId(), range(context), feature, construct);
    }

    private UnsupportedExpressionSyntax unsupportedExpression(
            ParserRuleContext context, String feature, String construct) {
        unsupportedFeatures.add(feature);
        return new UnsupportedExpressionSyntax(nextId(), range(context), feature, construct);
    }

    /**
     * Counts every digit character in the lexeme, exponent digits included, against the budget.
     * For example, with a limit of 5, "123.45e2" has 7 digits and throws. The exponent's digits
     * after an optional sign are accumulated and checked after each step. Budget exceptions
     * propagate out of the build, while parse failures only record a diagnostic and return empty.
     */
    private Optional<DecimalLiteral> decimal(String lexeme, SourceRange numericRange) {
        int digits = 0;
        for (int i = 0; i < lexeme.length(); ++i) {
            if (lexeme.charAt(i) >= '0' && lexeme.charAt(i) <= '9') {
                digits++;
                if (digits > budget.maxNumericLiteralDigits()) {
                    throw new AnalysisBudgetExceededException(
                            "maxNumericLiteralDigits", budget.maxNumericLiteralDigits());
                }
            }
        }
        int e = Math.max(lexeme.indexOf('e'), lexeme.indexOf('E'));
        if (e >= 0) {
            long exponent = 0L;
            int start = e + 1;
            if (start < lexeme.length()
                    && (lexeme.charAt(start) == '+' || lexeme.charAt(start) == '-')) start++;
            for (int i = start; i < lexeme.length(); ++i) {
                char c = lexeme.charAt(i);
                if (c < '0' || c > '9') break;
                exponent = exponent * 10L + (c - '0');
                if (exponent > budget.maxAbsoluteDecimalExponent()) {
                    throw new AnalysisBudgetExceededException(
                            "maxAbsoluteDecimalExponent", budget.maxAbsoluteDecimalExponent());
                }
            }
        }
        try {
            return Optional.of(DecimalLiteral.parse(lexeme));
        } catch (NumberFormatException | ArithmeticException invalid) {
            propertyDiagnostics.add(unparsableNumber(lexeme, numericRange, "decimal literal"));
            return Optional.empty();
        }
    }

    private String unquote(String text) {
        return InterlisStrings.decode(text).text();
    }

    /**
     * Empty when the token is null. The range comes from the token alone.
     */
    private Optional<SourceRange> optionalRange(Token token, ParserRuleContext context) {
        return token == null ? Optional.empty() : Optional.of(tokenRange(token));
    }

    /**
     * Increments before checking, so with a limit of 3 the fourth call throws. The first id issued
     * is "syntax-1".
     */
    private SyntaxNodeId nextId() {
        nodeCounter++;
        if (nodeCounter > budget.maxSyntaxNodes()) {
            throw new AnalysisBudgetExceededException("maxSyntaxNodes", budget.maxSyntaxNodes());
        }
        return new SyntaxNodeId("syntax-" + nodeCounter);
    }

    /**
     * A null context, or one without a start token, falls back to the end-of-file range.
     */
    private SourceRange range(ParserRuleContext context) {
        if (context == null || context.getStart() == null) {
            return offsets.eofRange();
        }
        return tokenRange(context.getStart(), context.getStop());
    }

    private SourceRange tokenRange(Token token) {
        return offsets.tokenRange(token);
    }

    /**
     * Falls back to the single start token when the stop is missing, lies before the start in the
     * stream, or ends before it in characters. The last case covers rules that matched nothing. A
     * negative start index is clamped to 0.
     */
    private SourceRange tokenRange(Token start, Token stopInclusive) {
        if (start == null) return offsets.eofRange();
        if (stopInclusive == null || stopInclusive.getTokenIndex() < start.getTokenIndex()) {
            return tokenRange(start);
        }
        int startCp = Math.max(0, start.getStartIndex());
        int stopCp = stopInclusive.getStopIndex();
        if (stopCp < startCp) return tokenRange(start);
        return offsets.range(startCp, stopCp);
    }

    /**
     * Pairs a built node with its start token index so grouped member lists can be sorted back
     * into source order.
     */
    private record Member(int index, SyntaxNode node) {
    }

    /**
     * Carries MANDATORY next to the type, because the keyword belongs to the type definition while
     * the flag belongs to the attribute that uses it.
     */
    private record TypeResult(TypeSyntax type, boolean mandatory) {
    }
}
