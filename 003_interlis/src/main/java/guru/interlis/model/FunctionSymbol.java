/*
 * Function symbol holding its parameter list, return type id, whether the return value is
 * mandatory, and explanatory documentation.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;

/** FUNCTION symbol with a parameter list and return type. */
public record FunctionSymbol(
    SymbolHeader header,
    List<FunctionParameter> parameters,
    TypeId returnType,
    boolean returnMandatory,
    Documentation explanation)
    implements Symbol {

  public FunctionSymbol {
    Objects.requireNonNull(header, "header");
    parameters = List.copyOf(Objects.requireNonNull(parameters, "parameters"));
    Objects.requireNonNull(returnType, "returnType");
    Objects.requireNonNull(explanation, "explanation");
    // The header's kind must be FUNCTION; any other kind throws after the fields have been
    // null-checked.
    if (header.kind() != SymbolKind.FUNCTION)
      throw new IllegalArgumentException("FunctionSymbol needs FUNCTION header");
  }
}
