/*
 * Describes a unit symbol that may be abstract, have a base, be derived from another unit, be
 * composed of multiplied and divided units, or carry conversion factors or a conversion function.
 * The constructor copies the lists to immutable ones and requires the Optionals to be non-null. It
 * then rejects any combination that mixes incompatible ways of defining the unit. Components and
 * conversion factors both read as operator chains whose first step must multiply.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record UnitSymbol(SymbolHeader header, String designation, boolean abstractUnit, Optional<SymbolId> base,
                         Optional<SymbolId> derivedFrom, List<Component> components,
                         List<ConversionFactor> conversionFactors,
                         Optional<String> conversionFunction, Optional<String> definition) implements Symbol {
  public UnitSymbol {Objects.requireNonNull(header,"header");Objects.requireNonNull(designation,"designation");
    base=Objects.requireNonNull(base,"base");derivedFrom=Objects.requireNonNull(derivedFrom,"derivedFrom");
    components=List.copyOf(components);conversionFactors=List.copyOf(conversionFactors);
    conversionFunction=Objects.requireNonNull(conversionFunction,"conversionFunction");
    definition=Objects.requireNonNull(definition,"definition");
    // The header must have kind UNIT, so a header built for another symbol kind cannot be wrapped
    // here.
    if(header.kind()!=SymbolKind.UNIT) throw new IllegalArgumentException("UnitSymbol needs UNIT header");
    // The component list reads as a product chain, so its first entry must be MULTIPLY. For
    // example, [MULTIPLY m, DIVIDE s] is accepted, while [DIVIDE s, MULTIPLY m] throws.
    if(!components.isEmpty()&&components.getFirst().operator()!=Operator.MULTIPLY)
      throw new IllegalArgumentException("first unit component must multiply");
    // A unit derived from another unit may not also list components.
    if(derivedFrom.isPresent()&&!components.isEmpty())
      throw new IllegalArgumentException("mixed unit definition");
    if(!conversionFactors.isEmpty()&&conversionFactors.getFirst().operator()!=Operator.MULTIPLY)
      throw new IllegalArgumentException("first conversion factor must multiply");
    // A composed unit may carry neither conversion factors nor a conversion function. Together
    // with the next check, at most one of components, factors or function is present.
    if(!components.isEmpty()&&(!conversionFactors.isEmpty()||conversionFunction.isPresent()))
      throw new IllegalArgumentException("mixed composed and converted unit definition");
    if(!conversionFactors.isEmpty()&&conversionFunction.isPresent())
      throw new IllegalArgumentException("mixed numerical and functional conversion");
  }
  public enum Operator{MULTIPLY,DIVIDE,}
  public enum ConstantKind{DECIMAL,PI,LNBASE}
  public record Component(Operator operator, SymbolId unit){
    public Component{Objects.requireNonNull(operator,"operator");Objects.requireNonNull(unit,"unit");}}
  /**
   * One step in a conversion chain: an operator applied to a constant that is either a decimal
   * literal, PI or LNBASE.
   */
  public record ConversionFactor(Operator operator, ConstantKind kind, Optional<DecimalLiteral> decimal, SourceRange range){
    public ConversionFactor{Objects.requireNonNull(operator,"operator");Objects.requireNonNull(kind,"kind");
      decimal=Objects.requireNonNull(decimal,"decimal");Objects.requireNonNull(range,"range");
      // The decimal value must be present exactly when the kind is DECIMAL. For example,
      // (MULTIPLY, PI, empty) passes, while (MULTIPLY, PI, present) or (MULTIPLY, DECIMAL, empty)
      // throws.
      if((kind==ConstantKind.DECIMAL)!=decimal.isPresent())throw new IllegalArgumentException("only a decimal conversion factor has a decimal value");}}
}
