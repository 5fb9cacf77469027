/*
 * Models a graphic declaration and its drawing rules. Each rule holds clauses, each clause holds
 * an optional condition and parameter assignments, and each assigned value is an expression, a
 * meta object name, or a selector with enumeration cases whose own values nest the same way. Only
 * the outer record and Rule are tree nodes. The children() method of each flattens the nested
 * values into one list, and addValue does the recursion.
 */
package guru.interlis.syntax;

import guru.interlis.model.Modifier;
import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Graphic declaration with an optional base graphic, an optional basis, selections and drawing
 * rules.
 */
public record GraphicDeclarationSyntax(
    SyntaxNodeId id,
    SourceRange range,
    String name,
    Optional<SourceRange> nameRange,
    Set<Modifier> modifiers,
    Optional<NameSyntax> baseGraphic,
    Optional<NameSyntax> basis,
    List<ExpressionSyntax> selections,
    List<GraphicDeclarationSyntax.Rule> rules,
    Optional<String> endName)
    implements DeclarationSyntax {
  public GraphicDeclarationSyntax {
    Objects.requireNonNull(id);
    Objects.requireNonNull(range);
    Objects.requireNonNull(name);
    Objects.requireNonNull(nameRange);
    // Set.copyOf and List.copyOf also throw on a null collection or a null element, so these lines
    // double as the null checks.
    modifiers = Set.copyOf(modifiers);
    Objects.requireNonNull(baseGraphic);
    Objects.requireNonNull(basis);
    selections = List.copyOf(selections);
    rules = List.copyOf(rules);
    // endName is only checked for null; it is not compared with name here.
    Objects.requireNonNull(endName);
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.GRAPHIC;
  }

  @Override
  public List<SyntaxNode> children() {
    // The order is base graphic, basis, selections, then rules. Rules are nodes themselves, so
    // their clauses are reached through Rule.children().
    var nodes = new ArrayList<SyntaxNode>();
    baseGraphic.ifPresent(nodes::add);
    basis.ifPresent(nodes::add);
    nodes.addAll(selections);
    nodes.addAll(rules);
    return List.copyOf(nodes);
  }

  /** A drawing rule with an optional signature class and its clauses. */
  public record Rule(
      SyntaxNodeId id,
      SourceRange range,
      String name,
      Optional<SourceRange> nameRange,
      Set<Modifier> modifiers,
      Optional<NameSyntax> signatureClass,
      List<Clause> clauses)
      implements DeclarationSyntax {
    public Rule {
      Objects.requireNonNull(id);
      Objects.requireNonNull(range);
      Objects.requireNonNull(name);
      Objects.requireNonNull(nameRange);
      modifiers = Set.copyOf(modifiers);
      Objects.requireNonNull(signatureClass);
      clauses = List.copyOf(clauses);
    }

    @Override
    public SyntaxKind kind() {
      return SyntaxKind.DRAWING_RULE;
    }

    @Override
    public List<SyntaxNode> children() {
      // Flattens each clause in order: first its condition if present, then, for every assignment,
      // the parameter name followed by the nodes of its value.
      var nodes = new ArrayList<SyntaxNode>();
      signatureClass.ifPresent(nodes::add);
      for (var clause : clauses) {
        clause.condition().ifPresent(nodes::add);
        for (var assignment : clause.assignments()) {
          nodes.add(assignment.parameter());
          addValue(assignment.value(), nodes);
        }
      }
      return List.copyOf(nodes);
    }
  }

  /** An optional condition with the parameter assignments it guards. */
  public record Clause(SourceRange range, Optional<ExpressionSyntax> condition, List<Assignment> assignments) {
    public Clause {
      Objects.requireNonNull(range);
      Objects.requireNonNull(condition);
      assignments = List.copyOf(assignments);
    }
  }

  /** Assigns a value to a drawing parameter. */
  public record Assignment(SourceRange range, NameSyntax parameter, Value value) {
    public Assignment {
      Objects.requireNonNull(range);
      Objects.requireNonNull(parameter);
      Objects.requireNonNull(value);
    }
  }

  /** Value assigned to a drawing parameter. */
  public sealed interface Value permits ExpressionValue, MetaObjectValue, AccordingValue {}

  public record ExpressionValue(ExpressionSyntax expression) implements Value {
    public ExpressionValue {
      Objects.requireNonNull(expression);
    }
  }

  public record MetaObjectValue(NameSyntax object) implements Value {
    public MetaObjectValue {
      Objects.requireNonNull(object);
    }
  }

  /**
   * A value chosen by enumeration cases.
   *
   * @param selector expression selecting the enumeration value
   */
  public record AccordingValue(ExpressionSyntax selector, List<EnumAssignment> cases)
      implements Value {
    public AccordingValue {
      Objects.requireNonNull(selector);
      cases = List.copyOf(cases);
    }
  }

  /** One case, covering a single enumeration value or a range of them. */
  public record EnumAssignment(
      SourceRange range, String first, Optional<String> last, Value value) {
    /**
     * first and last stay plain strings and never become children; only the value of the case is
     * walked.
     */
    public EnumAssignment {
      Objects.requireNonNull(range);
      Objects.requireNonNull(first);
      Objects.requireNonNull(last);
      Objects.requireNonNull(value);
    }
  }

  /**
   * Appends the nodes of one value. Exactly one branch matches, because Value is sealed to these
   * three records. An AccordingValue adds its selector and then recurses into each case, so
   * selector s with cases mapping to expression e and meta object m yields [s, e, m]. Case labels
   * add nothing.
   */
  private static void addValue(Value value, List<SyntaxNode> nodes) {
    if (value instanceof ExpressionValue e) {
      nodes.add(e.expression());
    }
    if (value instanceof MetaObjectValue m) {
      nodes.add(m.object());
    }
    if (value instanceof AccordingValue a) {
      nodes.add(a.selector());
      a.cases().forEach(c -> addValue(c.value(), nodes));
    }
  }
}
