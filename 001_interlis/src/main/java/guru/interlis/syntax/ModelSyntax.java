/*
 * Immutable syntax tree root for one model, carrying its header data (name, kind, version, issuer,
 * language version), optional translation details, imports, members and model options. The
 * constructor freezes imports and members and rejects nulls in the required components. language()
 * reads the language from the options, and children() lists imports followed by members for tree
 * walks.
 */
package guru.interlis.syntax;

import guru.interlis.model.LanguageVersion;
import guru.interlis.model.ModelKind;
import guru.interlis.model.ModelOptions;
import guru.interlis.source.SourceRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Reusable parsed syntax tree for one INTERLIS model. */
public record ModelSyntax(
    SyntaxNodeId id,
    SourceRange range,
    String name,
    ModelKind modelKind,
    boolean contracted,
    String modelVersion,
    String issuer,
    LanguageVersion languageVersion,
    Optional<NameSyntax> translationSource,
    Optional<String> translationVersion,
    Optional<String> endName,
    List<ImportSyntax> imports,
    List<SyntaxNode> members,
    ModelOptions options)
    implements SyntaxNode {
  public ModelSyntax {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(range, "range");
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(modelVersion, "modelVersion");
    Objects.requireNonNull(issuer, "issuer");
    Objects.requireNonNull(languageVersion, "languageVersion");
    translationSource = Objects.requireNonNull(translationSource, "translationSource");
    translationVersion = Objects.requireNonNull(translationVersion, "translationVersion");
    endName = Objects.requireNonNull(endName, "endName");
    // Imports and members are both copied into unmodifiable lists, which also rejects null
    // elements.
    imports = List.copyOf(Objects.requireNonNull(imports, "imports"));
    Objects.requireNonNull(options, "options");
    members = List.copyOf(Objects.requireNonNull(members, "members"));
  }

  /**
   * Empty when the options carry no language; otherwise the wrapped text value of that option.
   */
  public Optional<String> language() {
    return options.language().map(ModelOptions.TextValue::value);
  }

  @Override
  public SyntaxKind kind() {
    return SyntaxKind.MODEL;
  }

  @Override
  public List<SyntaxNode> children() {
    // Imports come first, then members; header values such as the translation source name are not
    // among the returned children.
    var result = new ArrayList<SyntaxNode>(imports);
    result.addAll(members);
    return result;
  }
}
