/*
 * Walks the ANTLR parse tree of an INTERLIS definition and records layout facts keyed by token
 * index: indentation ranges, boundaries carrying a line count and an exact flag, tight tokens,
 * header spans, and break points for expression and constraint groups. index drives a pre-order
 * walk and dispatches each rule node to helpers that append to six shared lists. Nothing is
 * merged, sorted or deduplicated, so a token can appear in several entries, in traversal order. A
 * second call to index appends to the same lists again. The getters hand out unmodifiable
 * snapshots.
 */
package guru.interlis.compiler.internal.antlr;

import guru.interlis.execution.CancellationToken;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

/** Durable token-scoped layout facts. */
public final class FormatStructure {
  /**
   * Token range to indent, running from first inclusive to endExclusive exclusive, so the helpers
   * pass last + 1 or a closing token's ordinal.
   */
  public record Indent(int first, int endExclusive) {}

  /**
   * A boundary placed at the token with this ordinal, asking for the given number of lines; exact
   * is true for boundaries placed inside an indented body.
   */
  public record Boundary(int ordinal, int lines, boolean exact) {}

  public record Header(int first, int last) {}

  /**
   * A possible line break at the token with this ordinal; extraIndent is counted in levels
   * relative to the enclosing group, so 0 lines the token up with the group.
   */
  public record Break(int ordinal, int extraIndent) {}

  public record Group(int first, int last, List<Break> breaks) {
    public Group {
      // List.copyOf rejects null elements and freezes the list, so a builder list mutated later
      // cannot change a stored group.
      breaks = List.copyOf(breaks);
    }
  }

  private final List<Indent> indents = new ArrayList<>();
  private final List<Boundary> boundaries = new ArrayList<>();
  private final List<Integer> tight = new ArrayList<>();
  private final List<Header> headers = new ArrayList<>();
  private final List<Group> expressionGroups = new ArrayList<>();
  private final List<Group> constraints = new ArrayList<>();

  /**
   * Each getter copies on every call, so callers get a snapshot that later index calls do not
   * change.
   */
  public List<Indent> indents() {
    return List.copyOf(indents);
  }

  public List<Boundary> boundaries() {
    return List.copyOf(boundaries);
  }

  public List<Integer> tight() {
    return List.copyOf(tight);
  }

  public List<Header> headers() {
    return List.copyOf(headers);
  }

  public List<Group> expressionGroups() {
    return List.copyOf(expressionGroups);
  }

  public List<Group> constraints() {
    return List.copyOf(constraints);
  }

  /**
   * Rule nodes go on an explicit stack instead of the call stack, so deep trees cannot overflow
   * it. Terminal children are never pushed.
   */
  void index(
      InterlisParser.Interlis2defContext root,
      AntlrOffsetMap offsets,
      CancellationToken cancellation) {
    ArrayDeque<ParserRuleContext> pending = new ArrayDeque<>();
    pending.push(root);
    while (!pending.isEmpty()) {
      // Cancellation is checked once per rule node, so a cancelled request stops partway and
      // leaves partial facts in the lists.
      cancellation.throwIfCancellationRequested();
      ParserRuleContext node = pending.pop();
      // Children are pushed last-to-first so they pop first-to-last, giving a left-to-right
      // pre-order walk; facts are therefore appended in source order of their nodes.
      for (int i = node.getChildCount() - 1; i >= 0; i--) {
        if (node.getChild(i) instanceof ParserRuleContext child) pending.push(child);
      }
      // Rule indices and token types are those of the generated InterlisParser.
      switch (node.getRuleIndex()) {
        case 1, 2, 9, 10, 23, 90, 109, 123 -> block(node);
        case 6, 7, 15, 25, 57, 69, 79, 80, 122 -> boundary(first(node), 1, false);
        case 26 -> {
          // Every token after the node's first, up to and including its last, is marked tight.
          for (int i = first(node) + 1; i <= last(node); i++) tight.add(i);
        }
        case 27, 55, 70 -> section(node);
        case 28 -> {
          boundary(first(node), 1, false);
          headers.add(new Header(first(node), last(node)));
        }
        case 34 -> {
          // Only a node with more than one child gets its second token and its last token marked
          // tight.
          if (node.getChildCount() > 1) {
            tight.add(first(node) + 1);
            tight.add(last(node));
          }
        }
        case 37 -> enumeration((InterlisParser.EnumerationContext) node, offsets);
        case 44, 103 -> tightToken(node.getToken(181, 0));
        case 45 -> {
          InterlisParser.DecimalLiteralContext literal =
              (InterlisParser.DecimalLiteralContext) node;
          // The magnitude is marked tight only when both a sign and a magnitude were captured.
          if (literal.sign != null && literal.magnitude != null)
            tight.add(literal.magnitude.getTokenIndex());
        }
        case 54, 88, 99, 116 -> arrows(node);
        case 56 -> context((InterlisParser.ContextDefContext) node);
        case 62 -> {
          tight.add(first(node) + 1);
        }
        case 63 -> {
          // Uses the second token of type 173 in this node, not the first, and also marks the
          // token right after it.
          tight.add(ordinal(node.getToken(173, 1)));
          tight.add(ordinal(node.getToken(173, 1)) + 1);
          arrows(node);
        }
        case 71 -> boundary(first(node), 1, false);
        case 75 -> metadataBasket((InterlisParser.MetaDataBasketDefContext) node);
        case 81 -> constraint((InterlisParser.ConstraintDefContext) node);
        case 92 -> {
          if (node.getToken(173, 0) != null)
            tight.add(ordinal(node.getToken(173, 0)));
        }
        case 97 -> {
          if (node.getChildCount() == 2) tight.add(last(node));
        }
        case 101 -> {
          if (node.getToken(169, 0) != null) tight.add(last(node));
          tightToken(node.getToken(181, 0));
        }
        case 106 -> boundary(first(node), 2, false);
        case 125 -> drawingRule((InterlisParser.DrawingRuleContext) node);
        default -> {}
      }
      if (node instanceof InterlisParser.RoleDefContext role) {
        List<TerminalNode> signs = role.getTokens(177);
        if (!signs.isEmpty()) {
          // Keep the token run that directly follows the first sign tight.
          for (int i = 0; i < role.getChildCount() - 1; i++)
            if (role.getChild(i) == signs.getFirst()) {
              for (int j = i + 1; j < role.getChildCount(); j++) {
                // The run ends at the first rule child or at the first token whose type is not in
                // the accepted set.
                if (!(role.getChild(j) instanceof TerminalNode sign)) break;
                int type = sign.getSymbol().getType();
                if (type != 177
                    && type != 171
                    && type != 74
                    && type != 173) break;
                tight.add(ordinal(sign));
              }
              break;
            }
        }
      }
      // These two run for every rule node, whatever its rule index, after the switch.
      callOpening(node);
      expressionGroup(node);
    }
  }

  /**
   * A constraint always gets a one-line boundary at its start, and its break list is chosen by the
   * kind of its first child. An unlisted kind throws, so every constraint alternative the parser
   * can produce must have a branch here.
   */
  private void constraint(InterlisParser.ConstraintDefContext node) {
    int first = first(node);
    int last = last(node);
    boundary(first, 1, false);
    List<Break> breaks =
        switch (node.getChild(0)) {
          case InterlisParser.MandatoryConstraintContext mandatory -> List.of(
              new Break(first(mandatory.expression()), 1));
          case InterlisParser.PlausibilityConstraintContext plausibility -> List.of(
              new Break(first(plausibility.expression()), 1));
          case InterlisParser.ExistenceConstraintContext existence -> existenceBreaks(existence);
          case InterlisParser.UniquenessConstraintContext unique -> uniquenessBreaks(unique);
          case InterlisParser.SetConstraintContext set -> setBreaks(set);
          default -> throw new IllegalStateException("Missing layout role for constraint");
        };
    constraints.add(new Group(first, last, breaks));
  }

  /**
   * Breaks at the first attribute path, at REQUIRED, and at each OR, all one level deeper.
   */
  private static List<Break> existenceBreaks(InterlisParser.ExistenceConstraintContext node) {
    var breaks = new ArrayList<Break>();
    breaks.add(new Break(first(node.attributePath(0)), 1));
    breaks.add(new Break(ordinal(node.REQUIRED()), 1));
    for (TerminalNode alternative : node.OR()) breaks.add(new Break(ordinal(alternative), 1));
    return breaks;
  }

  /**
   * A WHERE clause adds a leading break and pushes the keys one level deeper. For example, WHERE
   * with local fields a and b gives WHERE at 1, the local part at 2, and a and b at 3. Without
   * WHERE each global key or local field breaks at 1.
   */
  private static List<Break> uniquenessBreaks(InterlisParser.UniquenessConstraintContext node) {
    var breaks = new ArrayList<Break>();
    boolean conditional = node.WHERE() != null;
    if (conditional) breaks.add(new Break(ordinal(node.WHERE()), 1));
    if (node.globalUniqueness() != null) {
      for (var key : node.globalUniqueness().uniqueEl())
        breaks.add(new Break(first(key), conditional ? 2 : 1));
    } else {
      var local = node.localUniqueness();
      if (conditional) breaks.add(new Break(first(local), 2));
      for (Token field : local.fields) breaks.add(new Break(field.getTokenIndex(), conditional ? 3 : 1));
    }
    return breaks;
  }

  private static List<Break> setBreaks(InterlisParser.SetConstraintContext node) {
    if (node.WHERE() == null)
      return List.of(new Break(first(node.expression(0)), 1));
    // The separating colon is the first one after the last token of the WHERE condition. For a
    // condition ending at token 30 with colons at 12 and 31, 31 is chosen and the break lands on
    // token 32. If no colon follows, orElseThrow throws NoSuchElementException.
    int whereEnd = last(node.expression(0));
    int separator = node.COLON().stream()
        .mapToInt(FormatStructure::ordinal)
        .filter(colon -> colon > whereEnd)
        .findFirst()
        .orElseThrow();
    return List.of(
        new Break(ordinal(node.WHERE()), 1), new Break(separator + 1, 1));
  }

  /**
   * Checks run in this order and the first matching node kind wins. Each match adds at most one
   * group spanning the whole node.
   */
  private void expressionGroup(ParserRuleContext node) {
    if (node instanceof InterlisParser.TermContext term) {
      if (term.EQ() != null) addGroup(node, List.of(new Break(ordinal(term.EQ()), 0)));
      return;
    }
    if (node instanceof InterlisParser.Term0Context || node instanceof InterlisParser.Term1Context) {
      var breaks = new ArrayList<Break>();
      // Operators sit at odd child positions between operands. In a + b - c they are children 1
      // and 3. Operators of type 113 or 7 break at indent 0, all others at 1.
      for (int i = 1; i < node.getChildCount(); i += 2)
        if (node.getChild(i) instanceof TerminalNode operator) {
          int type = operator.getSymbol().getType();
          breaks.add(
              new Break(ordinal(operator), type == 113 || type == 7 ? 0 : 1));
        }
      addGroup(node, breaks);
      return;
    }
    if (node instanceof InterlisParser.Term2Context comparison && comparison.relation() != null) {
      addGroup(node, List.of(new Break(first(comparison.relation()), 1)));
      return;
    }
    if (node instanceof InterlisParser.PredicateContext predicate && predicate.expression() != null) {
      // Breaks after the opening parenthesis at one level deeper, and before the closing
      // parenthesis at the group's own level.
      addGroup(node, List.of(new Break(ordinal(predicate.LPAR()) + 1, 1), new Break(ordinal(predicate.RPAR()), 0)));
      return;
    }
    if (node instanceof InterlisParser.FunctionCallContext call) {
      callGroup(node, call.LPAR(), call.RPAR(), call.argument());
      return;
    }
    if (node instanceof InterlisParser.FactorContext factor && factor.INTERLIS() != null
        && factor.LPAR() != null)
      callGroup(node, factor.LPAR(), factor.RPAR(), factor.argument());
  }

  /**
   * For f(x, y, z) the breaks fall on x (the token after the opening parenthesis), y and z at 1,
   * and the closing parenthesis at 0. A call without arguments adds no group.
   */
  private void callGroup(
      ParserRuleContext node,
      TerminalNode open,
      TerminalNode close,
      List<InterlisParser.ArgumentContext> arguments) {
    if (arguments.isEmpty()) return;
    var breaks = new ArrayList<Break>();
    breaks.add(new Break(ordinal(open) + 1, 1));
    for (int i = 1; i < arguments.size(); i++)
      breaks.add(new Break(first(arguments.get(i)), 1));
    breaks.add(new Break(ordinal(close), 0));
    addGroup(node, breaks);
  }

  /**
   * Empty break lists are dropped, so every stored group has at least one break.
   */
  private void addGroup(ParserRuleContext node, List<Break> breaks) {
    if (!breaks.isEmpty()) expressionGroups.add(new Group(first(node), last(node), breaks));
  }

  /**
   * Brace-style blocks get two lines before their start, and a header that runs from the first
   * token to the opening token. A non-empty body is indented between the opening and closing
   * tokens. Model and topic bodies get two-line boundaries on both inner edges. With open 10 and
   * close 11 the body counts as empty, so no indent is added and the close gets one line.
   */
  private void block(ParserRuleContext node) {
    int first = first(node);
    boundary(first, 2, false);
    int open = ordinal(node.getToken(164, 0));
    headers.add(new Header(first, open));
    int close = ordinal(node.getToken(56, 0));
    boolean airy = node instanceof InterlisParser.ModeldefContext || node instanceof InterlisParser.TopicDefContext;
    boolean empty = open + 1 == close;
    if (!empty) {
      indents.add(new Indent(open + 1, close));
      boundary(open + 1, airy ? 2 : 1, true);
    }
    boundary(close, airy && !empty ? 2 : 1, true);
    for (int i = 0; i < node.getChildCount(); i++) {
      ParseTree child = node.getChild(i);
      // Only direct terminal children strictly inside the body are checked; tokens inside nested
      // rules are handled when those rules are visited.
      if (!(child instanceof TerminalNode token) || ordinal(token) <= open || ordinal(token) >= close) continue;
      int kind = token.getSymbol().getType();
      if (kind == 78
          || kind == 49
          || kind == 31
          || kind == 163
          || kind == 46
          || kind == 30) boundary(ordinal(token), 1, false);
    }
    // Section headings among the block's children are indented after the block itself has been
    // laid out.
    sections(node);
  }

  private void metadataBasket(InterlisParser.MetaDataBasketDefContext node) {
    boundary(first(node), 2, false);
    var groups = node.metaObjectGroup();
    if (groups.isEmpty()) return;
    int first = first(groups.getFirst());
    // The indent runs from the first group through the basket's last token, and each group starts
    // on its own line.
    indents.add(new Indent(first, last(node) + 1));
    for (var group : groups) boundary(first(group), 1, true);
  }

  private void drawingRule(InterlisParser.DrawingRuleContext node) {
    boundary(first(node), 1, false);
    // The body starts at the token after the colon and is indented through the rule's last token.
    // Each clause's parenthesized contents get a further indent with one line per assignment.
    int body = ordinal(node.COLON()) + 1;
    indents.add(new Indent(body, last(node) + 1));
    for (var clause : node.condSignParamAssignment()) {
      boundary(first(clause), 1, true);
      int open = ordinal(clause.LPAR());
      int close = ordinal(clause.RPAR());
      indents.add(new Indent(open + 1, close));
      boundary(open + 1, 1, true);
      for (var assignment : clause.signParamAssignment()) boundary(first(assignment), 1, true);
      boundary(close, 1, true);
    }
  }

  private void context(InterlisParser.ContextDefContext node) {
    boundary(first(node), 1, false);
    // Without mappings only the leading boundary is recorded.
    if (node.contextMapping().isEmpty()) return;
    int body = first(node.contextMapping(0));
    indents.add(new Indent(body, last(node) + 1));
    boundary(body, 1, true);
  }

  /**
   * Definitions wrappers are replaced by their first child, so a heading keyword inside a
   * definition is seen at the same level as bare children.
   */
  private void sections(ParserRuleContext node) {
    List<ParseTree> children = new ArrayList<>();
    for (int i = 0; i < node.getChildCount(); i++) {
      ParseTree child = node.getChild(i);
      children.add(child instanceof InterlisParser.DefinitionsContext definition
          ? definition.getChild(0)
          : child);
    }
    for (int i = 0; i < children.size(); i++) {
      if (!(children.get(i) instanceof TerminalNode token)) continue;
      int kind = token.getSymbol().getType();
      String ruleName =
          switch (kind) {
            case 19 -> "attributeDef";
            case 86 -> "lineFormTypeDef";
            case 117 -> "runTimeParameterDef";
            default -> null;
          };
      if (ruleName == null) continue;
      // This heading counts only when the next child is a token of type 66. The heading then spans
      // both tokens and i moves onto the second.
      if (kind == 86) {
        if (i + 1 >= children.size()
            || !(children.get(i + 1) instanceof TerminalNode form)
            || form.getSymbol().getType() != 66) continue;
        i++;
      }
      boundary(ordinal(token), 2, false);
      // children.get(i) is the heading token, or its second token for kind 86, so the indent
      // begins after the whole heading.
      int afterHeading = ordinal((TerminalNode) children.get(i)) + 1;
      int last = afterHeading - 1;
      // Members are collected while consecutive rule children match the heading's rule name, or
      // its extra accepted kind. The first token or non-matching rule ends the section.
      for (int j = i + 1; j < children.size(); j++) {
        if (!(children.get(j) instanceof ParserRuleContext member)) break;
        if (!InterlisParser.ruleNames[member.getRuleIndex()].equals(ruleName)
            && !(kind == 117
                && member instanceof InterlisParser.ParameterDefContext)
            && !(kind == 19
                && member instanceof InterlisParser.ViewAttributeContext)) break;
        last = last(member);
      }
      // A heading followed by no members gets only its two-line boundary. For a heading at token
      // 40 whose members end at 55, tokens 41 through 55 are indented and 41 starts a new line.
      if (last >= afterHeading) {
        indents.add(new Indent(afterHeading, last + 1));
        boundary(afterHeading, 1, true);
      }
    }
  }

  private void section(ParserRuleContext node) {
    int heading = first(node);
    boundary(heading, 2, false);
    // A single-token node has no body to indent.
    if (last(node) <= heading) return;
    boundary(heading + 1, 1, true);
    indents.add(new Indent(heading + 1, last(node) + 1));
  }

  private void enumeration(InterlisParser.EnumerationContext node, AntlrOffsetMap offsets) {
    String text = offsets.source().text();
    int start = offsets.tokenRange(node.getStart()).startOffset();
    int end = offsets.tokenRange(node.getStop()).endOffset();
    boolean multiline = false;
    // Scans the source text from the first token's start to the last token's end for CR or LF.
    // This uses the original spacing, so an enumeration already written across lines keeps one
    // element per line.
    for (int offset = start; offset < end; offset++) {
      char character = text.charAt(offset);
      if (character == '\n' || character == '\r') {
        multiline = true;
        break;
      }
    }
    // Nesting in either direction forces the one-element-per-line layout even for a single-line
    // enumeration.
    boolean nested = node.enumElement().stream().anyMatch(element -> element.enumeration() != null)
        || node.getParent() instanceof InterlisParser.EnumElementContext;
    if (!multiline && !nested) return;
    int open = ordinal(node.LPAR());
    int close = ordinal(node.RPAR());
    indents.add(new Indent(open + 1, close));
    boundary(open + 1, 1, true);
    for (var element : node.enumElement()) boundary(first(element), 1, true);
    boundary(close, 1, true);
  }

  private void callOpening(ParserRuleContext node) {
    // The first token of type 166 is marked tight only for the listed node kinds, and for three of
    // them only when a further token type is present in the node.
    TerminalNode opening = node.getToken(166, 0);
    if (opening != null
        && (node instanceof InterlisParser.FunctionCallContext
            || node instanceof InterlisParser.FunctionDefContext
            || (node instanceof InterlisParser.PredicateContext
                && node.getToken(47, 0) != null)
            || (node instanceof InterlisParser.FactorContext
                && node.getToken(82, 0) != null)
            || (node instanceof InterlisParser.ArgumentContext
                && node.getToken(6, 0) != null))) {
      tight.add(ordinal(opening));
    }
    // Class, structure and view-attribute bodies are not block rules, so their section headings
    // are collected here.
    if (node instanceof InterlisParser.ClassOrStructureDefContext
        || node instanceof InterlisParser.ViewAttributesContext) sections(node);
  }

  private void arrows(ParserRuleContext node) {
    // Each adjacent pair of a type-177 token followed by a type-173 token marks both tokens and
    // the one after the pair. Overlapping pairs in one node add repeated ordinals.
    for (int i = 0; i + 1 < node.getChildCount(); i++)
      if (node.getChild(i) instanceof TerminalNode left
          && left.getSymbol().getType() == 177
          && node.getChild(i + 1) instanceof TerminalNode right
          && right.getSymbol().getType() == 173) {
        tight.add(ordinal(left));
        tight.add(ordinal(right));
        tight.add(ordinal(right) + 1);
      }
  }

  private void tightToken(TerminalNode token) {
    if (token != null) tight.add(ordinal(token));
  }

  private void boundary(int ordinal, int lines, boolean exact) {
    boundaries.add(new Boundary(ordinal, lines, exact));
  }

  /**
   * Token indices come from the shared token stream, so ordinals from different nodes can be
   * compared directly.
   */
  private static int first(ParserRuleContext node) {
    return node.getStart().getTokenIndex();
  }

  private static int last(ParserRuleContext node) {
    return node.getStop().getTokenIndex();
  }

  private static int ordinal(TerminalNode node) {
    return node.getSymbol().getTokenIndex();
  }
}
