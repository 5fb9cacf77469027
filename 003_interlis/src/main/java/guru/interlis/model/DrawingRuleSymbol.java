/*
 * Models a drawing rule as a header, an optional signature class, an optional overridden rule and
 * a list of clauses, where each clause pairs an optional condition with parameter assignments.
 * Assigned values form a closed tree: an expression, a meta-object reference, or an ACCORDING
 * selector whose cases each map an enumeration name to a nested Value, so cases can nest further.
 * Every list is copied at construction.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** DRAWING rule with a geometry signature class and a choice of ordered clauses. */
public record DrawingRuleSymbol(
    SymbolHeader header,
    Optional<SymbolId> signatureClass,
    Optional<SymbolId> overrides,
    List<DrawingRuleSymbol.Clause> clauses)
    implements Symbol {

  public DrawingRuleSymbol {
    Objects.requireNonNull(header);
    Objects.requireNonNull(signatureClass);
    Objects.requireNonNull(overrides);
    // A null clause list throws from List.copyOf rather than with a named message.
    clauses = List.copyOf(clauses);
  }

  public record Clause(SourceRange range, Optional<ExpressionId> condition, List<Assignment> assignments) {
    public Clause {
      Objects.requireNonNull(range);
      Objects.requireNonNull(condition);
      assignments = List.copyOf(assignments);
    }
  }

  /**
   * The parameter is optional, so an assignment can exist without a resolved parameter symbol.
   */
  public record Assignment(SourceRange range, Optional<SymbolId> parameter, Value value) {
    public Assignment {
      Objects.requireNonNull(range);
      Objects.requireNonNull(parameter);
      Objects.requireNonNull(value);
    }
  }

  /**
   * Sealed so that code switching over values handles exactly these three forms.
   */
  public sealed interface Value permits ExpressionValue, MetaObjectValue, AccordingValue {}

  public record ExpressionValue(ExpressionId expression) implements Value {
    public ExpressionValue {
      Objects.requireNonNull(expression);
    }
  }

  /**
   * The object is optional, so a meta-object value can exist with no resolved target.
   */
  public record MetaObjectValue(Optional<SymbolId> object) implements Value {
    public MetaObjectValue {
      Objects.requireNonNull(object);
    }
  }

  public record AccordingValue(ExpressionId selector, List<EnumAssignment> cases)
      implements Value {
    public AccordingValue {
      Objects.requireNonNull(selector);
      cases = List.copyOf(cases);
    }
  }

  /**
   * The first name is required; last may be empty, and when present it gives a second name
   * alongside first.
   */
  public record EnumAssignment(
      SourceRange range, String first, Optional<String> last, Value value) {
    public EnumAssignment {
      Objects.requireNonNull(range);
      Objects.requireNonNull(first);
      Objects.requireNonNull(last);
      Objects.requireNonNull(value);
    }
  }
}
