/*
 * Holds a fixed set of diagnostic definitions keyed by code and checks diagnostic drafts against
 * them. The constructor indexes a list of definitions into an unmodifiable map, rejecting repeated
 * codes, and lookups go through require, which throws, or find, which returns an Optional.
 * validate looks up the draft's code through require and then checks phase, source range and every
 * supplied argument in turn, throwing IllegalStateException on the first mismatch. initial lazily
 * builds one shared catalog from the built-in list, using the def and arg helpers, and returns
 * that same instance on every later call.
 */
package guru.interlis.diagnostics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Versioned catalog of immutable diagnostic definitions. */
public final class DiagnosticCatalog {
  /**
   * Stamped into every built-in definition as its catalogVersion by def, so all definitions from
   * initial carry this same value.
   */
  public static final String VERSION = "interlis-diagnostics/v4";

  /**
   * Unmodifiable after construction; each code maps to exactly one definition because duplicates
   * are rejected in the constructor.
   */
  private final Map<DiagnosticCode, DiagnosticDefinition> definitions;
  /**
   * Cached shared catalog; stays null until the first initial call and is read and written only
   * inside that synchronized method.
   */
  private static DiagnosticCatalog initial;

  /**
   * A null list throws NullPointerException, and an empty list gives a catalog in which require
   * throws for every code and find always returns empty.
   */
  public DiagnosticCatalog(List<DiagnosticDefinition> definitions) {
    Objects.requireNonNull(definitions, "definitions");
    Map<DiagnosticCode, DiagnosticDefinition> map = new LinkedHashMap<>();
    for (DiagnosticDefinition definition : definitions) {
      // put returns the earlier definition when a code repeats, so a second definition with the
      // same code fails the whole construction instead of silently replacing the first; a null
      // element throws NullPointerException as soon as its code is read.
      if (map.put(definition.code(), definition) != null) {
        throw new IllegalArgumentException(
            "duplicate diagnostic code: " + definition.code());
      }
    }
    // Map.copyOf gives an unmodifiable copy, so later changes to the caller's list or to the
    // temporary map cannot alter this catalog.
    this.definitions = Map.copyOf(map);
  }

  /**
   * An unknown code throws IllegalStateException instead of returning null; callers that can
   * handle an unknown code should use find.
   */
  public DiagnosticDefinition require(DiagnosticCode code) {
    DiagnosticDefinition definition = definitions.get(code);
    if (definition == null) {
      throw new IllegalStateException(
          "unknown compiler diagnostic code: " + code);
    }
    return definition;
  }

  /**
   * Each call builds a new unmodifiable list of all definitions, so callers cannot change the
   * catalog through it.
   */
  public List<DiagnosticDefinition> definitions() {
    return List.copyOf(definitions.values());
  }

  /**
   * Non-throwing lookup: an unknown code yields Optional.empty.
   */
  public Optional<DiagnosticDefinition> find(DiagnosticCode code) {
    return Optional.ofNullable(definitions.get(code));
  }

  /** Validates a diagnostic draft against this catalog. */
  public void validate(DiagnosticDraft draft) {
    // An unknown code fails here, before any other check, so a draft with an unregistered code
    // never reaches the phase or argument checks.
    DiagnosticDefinition definition = require(draft.code());
    // For example, ILI-SYN-0002 allows only PARSING, so a draft with that code in phase LEXING
    // throws here.
    if (!definition.allowedPhases().contains(draft.phase())) {
      throw new IllegalStateException(
          "phase " + draft.phase() + " not allowed for " + draft.code());
    }
    // Range checks follow the definition's rule: REQUIRED needs a present primaryRange, FORBIDDEN
    // needs it empty, and OPTIONAL passes either way because neither branch matches it.
    if (definition.positionRule() == DiagnosticDefinition.PositionRule.REQUIRED
        && draft.primaryRange().isEmpty()) {
      throw new IllegalStateException(
          "diagnostic " + draft.code() + " requires a source range");
    }
    // For example, the operational INFO codes such as ILI-RES-0010 are FORBIDDEN, so a draft of
    // that code carrying any source range throws here.
    if (definition.positionRule() == DiagnosticDefinition.PositionRule.FORBIDDEN
        && draft.primaryRange().isPresent()) {
      throw new IllegalStateException(
          "diagnostic " + draft.code() + " forbids a source range");
    }
    // Only arguments present in the draft are checked: a declared argument missing from the draft
    // passes, an empty argument list passes, and a repeated name is checked once per occurrence
    // without being rejected.
    for (DiagnosticArgument argument : draft.arguments()) {
      // Matches by exact name; a name the definition does not declare throws before its kind is
      // looked at.
      ArgumentDefinition expected = definition
          .argument(argument.name())
          .orElseThrow(
              () ->
                  new IllegalStateException(
                      "unknown argument " + argument.name() + " for " + draft.code()));
      // Maps each argument record to its ArgumentKind; the switch covers the sealed interface's
      // permitted records without a default, so adding a new argument record makes this switch
      // fail to compile until a case is added.
      ArgumentKind actual = switch (argument) {
      case DiagnosticArgument.TextArgument ignored -> ArgumentKind.TEXT;
      case DiagnosticArgument.IdentifierArgument ignored -> ArgumentKind.IDENTIFIER;
      case DiagnosticArgument.TokenArgument ignored -> ArgumentKind.TOKEN;
      case DiagnosticArgument.IntegerArgument ignored -> ArgumentKind.INTEGER;
      case DiagnosticArgument.DecimalArgument ignored -> ArgumentKind.DECIMAL;
      case DiagnosticArgument.TypeNameArgument ignored -> ArgumentKind.TYPE_NAME;
      case DiagnosticArgument.IdentifierListArgument ignored ->
          ArgumentKind.IDENTIFIER_LIST;
    };
      // Kind must match exactly: for ILI-INF-0002, an IntegerArgument named limit passes, while a
      // TextArgument named limit throws reporting kind TEXT, expected INTEGER.
      if (expected.kind() != actual) {
        throw new IllegalStateException(
            "argument "
                + argument.name()
                + " of "
                + draft.code()
                + " has kind "
                + actual
                + ", expected "
                + expected.kind());
      }
    }
  }

  /**
   * Synchronized so that concurrent first calls build the catalog only once and every caller gets
   * the same instance; later calls still take the lock but only return the cached field.
   */
  public static synchronized DiagnosticCatalog initial() {
    if (initial == null) {
      initial = buildInitial();
    }
    return initial;
  }

  /**
   * A code added twice here makes the constructor throw on the first initial call, so every new
   * entry needs a distinct code.
   */
  private static DiagnosticCatalog buildInitial() {
    List<DiagnosticDefinition> list = new ArrayList<>();
    // Each entry gives code, meaning, default severity, allowed phases, message key, position rule
    // and then the declared arguments in order; the argument names are what validate matches draft
    // arguments against.
    list.add(
        def(
            "ILI-SYN-0001",
            "lexically invalid input",
            Severity.ERROR,
            Set.of(Phase.LEXING),
            "diagnostic.syntax.lexical",
            DiagnosticDefinition.PositionRule.REQUIRED,
            arg("token", ArgumentKind.TOKEN)));
    list.add(
        def(
            "ILI-SYN-0002",
            "unexpected token",
            Severity.ERROR,
            Set.of(Phase.PARSING),
            "diagnostic.syntax.unexpected",
            DiagnosticDefinition.PositionRule.REQUIRED,
            arg("actual", ArgumentKind.TOKEN),
            arg("expected", ArgumentKind.IDENTIFIER_LIST)));
    list.add(
        def(
            "ILI-SYN-0003",
            "expected token missing",
            Severity.ERROR,
            Set.of(Phase.PARSING),
            "diagnostic.syntax.missing",
            DiagnosticDefinition.PositionRule.REQUIRED,
            arg("expected", ArgumentKind.IDENTIFIER_LIST)));
    list.add(
        def(
            "ILI-SYN-0004",
            "content after the complete start input",
            Severity.ERROR,
            Set.of(Phase.PARSING),
            "diagnostic.syntax.trailing",
            DiagnosticDefinition.PositionRule.REQUIRED,
            arg("actual", ArgumentKind.TOKEN)));
    list.add(
        def(
            "ILI-SYN-0005",
            "unsupported language version",
            Severity.ERROR,
            Set.of(Phase.PARSING),
            "diagnostic.syntax.version",
            DiagnosticDefinition.PositionRule.REQUIRED,
            arg("actual", ArgumentKind.TEXT),
            arg("supported", ArgumentKind.IDENTIFIER_LIST)));
    // One of the few codes allowed in more than one phase, so validate accepts it from both
    // PARSING and SEMANTIC_CHECKING.
    list.add(
        def(
            "ILI-SYN-0006",
            "construct not allowed in the chosen language version",
            Severity.ERROR,
            Set.of(Phase.PARSING, Phase.SEMANTIC_CHECKING),
            "diagnostic.syntax.versionConstruct",
            DiagnosticDefinition.PositionRule.REQUIRED,
            arg("construct", ArgumentKind.TEXT),
            arg("language", ArgumentKind.TEXT)));
    list.add(
        def(
            "ILI-SYN-0007",
            "redundant repeated property",
            Severity.WARNING,
            Set.of(Phase.PARSING),
            "diagnostic.syntax.redundantProperty",
            DiagnosticDefinition.PositionRule.REQUIRED,
            arg("property", ArgumentKind.TOKEN)));
    // Resolution errors use OPTIONAL positions, so they validate with or without a source range.
    list.add(
        def(
            "ILI-RES-0001",
            "requested or imported model is missing",
            Severity.ERROR,
            Set.of(Phase.SOURCE_RESOLUTION),
            "diagnostic.resolution.missing",
            DiagnosticDefinition.PositionRule.OPTIONAL,
            arg("model", ArgumentKind.IDENTIFIER),
            arg("detail", ArgumentKind.TEXT)));
    list.add(
        def(
            "ILI-RES-0002",
            "ambiguous model resolution",
            Severity.ERROR,
            Set.of(Phase.SOURCE_RESOLUTION),
            "diagnostic.resolution.ambiguous",
            DiagnosticDefinition.PositionRule.OPTIONAL,
            arg("model", ArgumentKind.IDENTIFIER),
            arg("candidates", ArgumentKind.IDENTIFIER_LIST),
            arg("detail", ArgumentKind.TEXT)));
    list.add(
        def(
            "ILI-RES-0003",
            "source could not be provided",
            Severity.ERROR,
            Set.of(Phase.SOURCE_RESOLUTION),
            "diagnostic.resolution.source",
            DiagnosticDefinition.PositionRule.OPTIONAL,
            arg("source", ArgumentKind.TEXT),
            arg("reason", ArgumentKind.TEXT),
            arg("detail", ArgumentKind.TEXT)));
    // Operational INFO entries are FORBIDDEN from carrying a source range.
    list.add(
        def(
            "ILI-RES-0010",
            "operational cache access information",
            Severity.INFO,
            Set.of(Phase.SOURCE_RESOLUTION),
            "diagnostic.resolution.cache",
            DiagnosticDefinition.PositionRule.FORBIDDEN,
            arg("event", ArgumentKind.TEXT),
            arg("source", ArgumentKind.TEXT)));
    list.add(
        def(
            "ILI-RES-0014",
            "repository cache not writable",
            Severity.WARNING,
            Set.of(Phase.SOURCE_RESOLUTION),
            "diagnostic.resolution.cacheUnavailable",
            DiagnosticDefinition.PositionRule.FORBIDDEN));
    list.add(
        def(
            "ILI-RES-0011",
            "operational model lookup information",
            Severity.INFO,
            Set.of(Phase.SOURCE_RESOLUTION),
            "diagnostic.resolution.lookup",
            DiagnosticDefinition.PositionRule.FORBIDDEN,
            arg("model", ArgumentKind.IDENTIFIER),
            arg("repository", ArgumentKind.TEXT)));
    list.add(
        def(
            "ILI-RES-0012",
            "operational model selection information",
            Severity.INFO,
            Set.of(Phase.SOURCE_RESOLUTION),
            "diagnostic.resolution.selected",
            DiagnosticDefinition.PositionRule.FORBIDDEN,
            arg("model", ArgumentKind.IDENTIFIER),
            arg("detail", ArgumentKind.TEXT)));
    // Declares no arguments, so validate rejects a draft of this code that carries any argument at
    // all.
    list.add(
        def(
            "ILI-RES-0013",
            "operational source verification information",
            Severity.INFO,
            Set.of(Phase.SOURCE_RESOLUTION),
            "diagnostic.resolution.verification",
            DiagnosticDefinition.PositionRule.FORBIDDEN));
    list.add(
        def(
            "ILI-RES-0015",
            "operational local model directory search information",
            Severity.INFO,
            Set.of(Phase.SOURCE_RESOLUTION),
            "diagnostic.resolution.localSearch",
            DiagnosticDefinition.PositionRule.FORBIDDEN,
            arg("directory", ArgumentKind.TEXT)));
    list.add(
        def(
            "ILI-RES-0008",
            "repository selection adjustment",
            Severity.WARNING,
            Set.of(Phase.SOURCE_RESOLUTION),
            "diagnostic.resolution.adjustment",
            DiagnosticDefinition.PositionRule.OPTIONAL,
            arg("model", ArgumentKind.IDENTIFIER),
            arg("repository", ArgumentKind.TEXT),
            arg("reason", ArgumentKind.TEXT),
            arg("detail", ArgumentKind.TEXT)));
    list.add(
        def(
            "ILI-RES-0009",
            "repository identity or selection rejected",
            Severity.ERROR,
            Set.of(Phase.SOURCE_RESOLUTION),
            "diagnostic.resolution.rejected",
            DiagnosticDefinition.PositionRule.OPTIONAL,
            arg("model", ArgumentKind.IDENTIFIER),
            arg("reason", ArgumentKind.TEXT),
            arg("detail", ArgumentKind.TEXT)));
    // Accepted in both the SOURCE_RESOLUTION and BINDING phases.
    list.add(
        def(
            "ILI-RES-0004",
            "resolved model identity does not match the source content",
            Severity.ERROR,
            Set.of(Phase.SOURCE_RESOLUTION, Phase.BINDING),
            "diagnostic.resolution.identity",
            DiagnosticDefinition.PositionRule.OPTIONAL,
            arg("expected", ArgumentKind.IDENTIFIER),
            arg("actual", ArgumentKind.IDENTIFIER_LIST)));
    list.add(
        def(
            "ILI-SEM-0001",
            "name unresolved in the required scope",
            Severity.ERROR,
            Set.of(Phase.BINDING, Phase.TYPE_CHECKING),
            "diagnostic.semantics.unresolved",
            DiagnosticDefinition.PositionRule.REQUIRED,
            arg("name", ArgumentKind.IDENTIFIER)));
    list.add(
        def(
            "ILI-SEM-0002",
            "name is ambiguous at this location",
            Severity.ERROR,
            Set.of(Phase.BINDING),
            "diagnostic.semantics.ambiguous",
            DiagnosticDefinition.PositionRule.REQUIRED,
            arg("name", ArgumentKind.IDENTIFIER),
            arg("candidates", ArgumentKind.IDENTIFIER_LIST)));
    list.add(
        def(
            "ILI-SEM-0003",
            "illegal duplicate declaration",
            Severity.ERROR,
            Set.of(Phase.DECLARATION_INDEXING),
            "diagnostic.semantics.duplicate",
            DiagnosticDefinition.PositionRule.REQUIRED,
            arg("name", ArgumentKind.IDENTIFIER)));
    list.add(
        def(
            "ILI-SEM-0004",
            "reference violates visibility or ordering rules",
            Severity.ERROR,
            Set.of(Phase.BINDING),
            "diagnostic.semantics.visibility",
            DiagnosticDefinition.PositionRule.REQUIRED,
            arg("name", ArgumentKind.IDENTIFIER),
            arg("rule", ArgumentKind.TEXT)));
    list.add(
        def(
            "ILI-SEM-0005",
            "type incompatible with the checked operation",
            Severity.ERROR,
            Set.of(Phase.TYPE_CHECKING),
            "diagnostic.semantics.type",
            DiagnosticDefinition.PositionRule.REQUIRED,
            arg("actual", ArgumentKind.TYPE_NAME),
            arg("expected", ArgumentKind.TYPE_NAME)));
    list.add(
        def(
            "ILI-SEM-0006",
            "illegal cycle in this relationship",
            Severity.ERROR,
            Set.of(Phase.SEMANTIC_CHECKING),
            "diagnostic.semantics.cycle",
            DiagnosticDefinition.PositionRule.OPTIONAL,
            arg("relationship", ArgumentKind.TEXT),
            arg("cycle", ArgumentKind.IDENTIFIER_LIST)));
    list.add(
        def(
            "ILI-SEM-0007",
            "invalid numeric range or declared precision",
            Severity.ERROR,
            Set.of(Phase.TYPE_CHECKING),
            "diagnostic.semantics.numeric",
            DiagnosticDefinition.PositionRule.REQUIRED,
            arg("reason", ArgumentKind.TEXT)));
    list.add(
        def(
            "ILI-SEM-0008",
            "invalid object path step",
            Severity.ERROR,
            Set.of(Phase.TYPE_CHECKING),
            "diagnostic.semantics.path",
            DiagnosticDefinition.PositionRule.REQUIRED,
            arg("segment", ArgumentKind.IDENTIFIER),
            arg("reason", ArgumentKind.TEXT)));
    list.add(
        def(
            "ILI-SEM-0010",
            "inheritance or override violates a checked rule",
            Severity.ERROR,
            Set.of(Phase.SEMANTIC_CHECKING),
            "diagnostic.semantics.inheritance",
            DiagnosticDefinition.PositionRule.REQUIRED,
            arg("element", ArgumentKind.IDENTIFIER),
            arg("rule", ArgumentKind.TEXT)));
    list.add(
        def(
            "ILI-RES-0005",
            "configured translation original is missing",
            Severity.ERROR,
            Set.of(Phase.SOURCE_RESOLUTION),
            "diagnostic.resolution.overlay.missing",
            DiagnosticDefinition.PositionRule.OPTIONAL,
            arg("overlay", ArgumentKind.TEXT),
            arg("model", ArgumentKind.IDENTIFIER)));
    list.add(
        def(
            "ILI-RES-0006",
            "configured translation original is ambiguous",
            Severity.ERROR,
            Set.of(Phase.SOURCE_RESOLUTION),
            "diagnostic.resolution.overlay.ambiguous",
            DiagnosticDefinition.PositionRule.OPTIONAL,
            arg("overlay", ArgumentKind.TEXT),
            arg("model", ArgumentKind.IDENTIFIER),
            arg("candidates", ArgumentKind.IDENTIFIER_LIST)));
    list.add(
        def(
            "ILI-RES-0007",
            "translation resolver selection has an invalid identity",
            Severity.ERROR,
            Set.of(Phase.SOURCE_RESOLUTION),
            "diagnostic.resolution.translation.identity",
            DiagnosticDefinition.PositionRule.OPTIONAL,
            arg("reason", ArgumentKind.TEXT)));

    list.add(
        def(
            "ILI-SEM-0011",
            "invalid semantic overlay configuration",
            Severity.ERROR,
            Set.of(Phase.BINDING),
            "diagnostic.semantics.overlay",
            DiagnosticDefinition.PositionRule.OPTIONAL,
            arg("overlay", ArgumentKind.TEXT),
            arg("target", ArgumentKind.TEXT),
            arg("reason", ArgumentKind.TEXT)));
    // Allowed in four phases, more than any other entry, and its range is OPTIONAL, so it can be
    // reported with or without a location.
    list.add(
        def(
            "ILI-IMPL-0001",
            "required language feature is not implemented",
            Severity.ERROR,
            Set.of(
                Phase.PARSING,
                Phase.DECLARATION_INDEXING,
                Phase.TYPE_CHECKING,
                Phase.SEMANTIC_CHECKING),
            "diagnostic.implementation.unsupported",
            DiagnosticDefinition.PositionRule.OPTIONAL,
            arg("feature", ArgumentKind.TEXT),
            arg("construct", ArgumentKind.TEXT)));
    list.add(
        def(
            "ILI-PROJ-0001",
            "consumer does not support a valid model feature",
            Severity.ERROR,
            Set.of(Phase.PROJECTION),
            "diagnostic.projection.unsupported",
            DiagnosticDefinition.PositionRule.OPTIONAL,
            arg("consumer", ArgumentKind.TEXT),
            arg("feature", ArgumentKind.TEXT)));
    // The failure identifier is declared as a TEXT argument named failureId, so a draft must pass
    // it as a TextArgument to validate.
    list.add(
        def(
            "ILI-INF-0001",
            "internal error",
            Severity.ERROR,
            Set.of(Phase.INFRASTRUCTURE),
            "diagnostic.internal",
            DiagnosticDefinition.PositionRule.OPTIONAL,
            arg("failureId", ArgumentKind.TEXT)));
    // limit is the only INTEGER argument in the built-in list, so a draft must supply it as an
    // IntegerArgument.
    list.add(
        def(
            "ILI-INF-0002",
            "explicit resource limit reached",
            Severity.ERROR,
            Set.of(Phase.INFRASTRUCTURE),
            "diagnostic.limit",
            DiagnosticDefinition.PositionRule.OPTIONAL,
            arg("resource", ArgumentKind.TEXT),
            arg("limit", ArgumentKind.INTEGER)));
    // Goes through the public constructor, so the built-in list gets the same duplicate-code check
    // as any other catalog.
    return new DiagnosticCatalog(list);
  }

  /**
   * Wraps the code string in a DiagnosticCode and copies the varargs into an unmodifiable list; a
   * null ArgumentDefinition would make List.of throw.
   */
  private static DiagnosticDefinition def(
      String code,
      String meaning,
      Severity severity,
      Set<Phase> phases,
      String messageKey,
      DiagnosticDefinition.PositionRule positionRule,
      ArgumentDefinition... arguments) {
    // Argument order in the call becomes the definition's argument order, and every built-in
    // definition gets VERSION as its catalogVersion.
    return new DiagnosticDefinition(
        new DiagnosticCode(code),
        meaning,
        severity,
        phases,
        messageKey,
        List.of(arguments),
        positionRule,
        VERSION);
  }

  /**
   * Shorthand for an argument contract; a null name or kind throws in ArgumentDefinition.
   */
  private static ArgumentDefinition arg(String name, ArgumentKind kind) {
    return new ArgumentDefinition(name, kind);
  }
}
