/*
 * Represents a function declaration: a name with an optional position, parameters each with a
 * name, type and mandatory flag, a return type with its own mandatory flag, and an optional
 * explanation. Parameters are plain records rather than nodes, so children() reaches into them and
 * takes only their types.
 */
package guru.interlis.syntax;

import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Function declaration. */
public record FunctionDeclarationSyntax(
    SyntaxNodeId id,
    SourceRange range,
    String name,
    Optional<SourceRange> nameRange,
    List<FunctionDeclarationSyntax.FunctionParameterSyntax> parameters,
    TypeSyntax returnType,
    boolean returnMandatory,
    Optional<SourceMetadata.Text> explanation)
    implements DeclarationSyntax {
  public FunctionDeclarationSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(name, "name");
    nameRange = Objects.requireNonNull(nameRange, "nameRange");
    parameters = List.copyOf(Objects.requireNonNull(parameters, "parameters"));
    Objects.requireNonNull(returnType, "returnType");
    Objects.requireNonNull(explanation, "explanation");
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.FUNCTION;
  }

  @Override
  public List<SyntaxNode> children() {
    var children = new ArrayList<SyntaxNode>();
    // Types come in parameter order with the return type last, so two parameters give [type1,
    // type2, returnType]. Parameter names and the explanation are not children.
    parameters.forEach(p -> children.add(p.type()));
    children.add(returnType);
    return List.copyOf(children);
  }

  /** A single function parameter declaration. */
  public record FunctionParameterSyntax(String name, TypeSyntax type, boolean mandatory) {
    public FunctionParameterSyntax {
      Objects.requireNonNull(name, "name");
      Objects.requireNonNull(type, "type");
    }
  }
}
